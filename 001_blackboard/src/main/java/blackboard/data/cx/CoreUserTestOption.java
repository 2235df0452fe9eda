package blackboard.data.cx;

/**
 * This is a marker interface which has to be implemented by all content types aligned to this
 * framework.
 *
 */
public interface CoreUserTestOption
{

}
