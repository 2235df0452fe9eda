package blackboard.platform.modulepage.integration;

/**
 * XML definition for course module page export elements.
 */
public interface CourseModulePageXmlDef
{
}
