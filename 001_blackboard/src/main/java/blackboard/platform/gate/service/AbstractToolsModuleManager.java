package blackboard.platform.gate.service;

/**
 * Base of the tools module managers: no opinion on any tool (null) and no tool of its own;
 * subclasses override what they decide.
 */
public abstract class AbstractToolsModuleManager implements ToolsModuleManager
{
  @Override
  public Boolean shouldExcludeFromMyBbToolsSection( String id )
  {
    // null leaves the decision to others, unlike Boolean.FALSE, which answers "do not exclude".
    return null;
  }

  @Override
  public Boolean shouldExcludeFromMyInstitutionToolsModule( String id )
  {
    return null;
  }

  @Override
  public RegisteredToolsModuleTool getRegisteredToolsModuleTool()
  {
    // null means no tool; RegisteredToolsModuleTools skips such managers.
    return null;
  }
}
