package blackboard.data.cx;

/**
 * This is a marker interface which must be implemented by all assessment creation settings.
 *
 */
public interface CoreAssessmentCreationSettings
{

}
