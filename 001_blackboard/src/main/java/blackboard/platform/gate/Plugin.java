package blackboard.platform.gate;

import java.util.Collection;

/**
 * Plugin is an extension point that allows for creation of plugins to add features to coursews.
 * 
 */
public interface Plugin {
  /**
   * Extension point name under which plugins are registered.
   */
  public final static String EXTENSION_POINT = "blackboard.platform.gatePlugin";

  /**
   * @return identifier for the Plugin.
   */
  public String getIdentifier();

  /**
   * @return true if this Plugin is enabled.
   */
  public boolean isEnabled();

  /**
   * Returns all Tools that belong to the Plugin.
   * This functionality is called in the administrative context.
   * 
   * @return Collection of Tool objects.
   */
  public Collection<Tool> getTools();

  /**
   * Returns the Tool associated with the Tool identifier
   * 
   * @param toolId ID of the Tool
   * @return Tool
   */
  public Tool getTool(String toolId);

  /**
   * Returns all OverviewModules that belong to the Plugin.
   * 
   * @return collection of OverviewModule objects.
   */
  public Collection<OverviewModule> getOverviewModules();

  /**
   * Returns the OverviewModule defined by the identifier.
   * 
   * @return OverviewModule
   */
  public OverviewModule getOverviewModule(String moduleId);
}
