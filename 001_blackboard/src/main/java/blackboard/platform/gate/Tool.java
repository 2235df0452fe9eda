package blackboard.platform.gate;

import blackboard.persist.Id;

import java.net.URI;

/**
 * A Tool provides a method of extending the UI with additional features using configurable
 * plugins. An instance of a Tool represents a single content area in a course that is powered by the
 * Tool's functionality. All Tools belong to an Plugin, which deploys the physical functionality as
 * a J2EE war-based web application.
 * 
 * One example of Tool functionality is allowing a course designer to configure the Tool to be
 * accessible by users of a course. In this scenario when the designer wants to add the Tool content
 * area to a course the ToolManager is used to add the Tool to the course. This replaces the current
 * tab selection technique by allowing a plugin model.
 * 
 * Note that changing the name of a Tool causes the new name to be displayed using existing Tool
 * instances. This replaces the older "text module" methods of changing text appearing in the UI by
 * allowing plugin documentation to provide a description, which is displayed using the ToolManager
 * Interface.
 * 
 */
public interface Tool {
  /**
   * Returns a string identifier for this Tool that can be used to identify each Tool uniquely.
   * 
   * @return the unique string identifier for this Tool.
   */
  public String getIdentifier();

  /**
   * Retrieve the display properties of the Tool.
   * 
   * @see ToolDisplayProfile
   * 
   * @return a ToolDisplayProfile object or null if none is associated with the tool.
   */
  public ToolDisplayProfile getDisplayProfile();

  /**
   * Retrieves the mechanism this Tool provides to supply information about how that tool may be
   * used as a participating item on the activity section.
   * 
   * @see ToolActivityProfile
   * 
   * @return the ToolActivityProfile object if one is associated with the tool or null if there is
   *         none.
   */
  public ToolActivityProfile getActivityProfile();

  /**
   * Retrieves the ToolAdmininstrativeProfile that defines administrative actions supported for this
   * tool. Can be null if the tool does not support administrative functions.
   * 
   * @see ToolAdministrativeProfile
   * 
   * @return the administrative profile for this tool, or null if not supported.
   */
  public ToolAdministrativeProfile getAdministrativeProfile();

  /**
   * Method determines whether this Tool instance should appear in the context of the user specified
   * by the given User Id.
   * 
   * This method can be used to customize this Tool to be visible for only certain users. This means
   * that a company wishing to roll some feature out to only some of its users can do so by enabling
   * a Tool to be accessible for only certain users. An alternative to this might be to enable the
   * security feature of a Plugin.
   * 
   * @param userId The given user Id to see if this Tool is available in the UI.
   */
  public boolean isAvailableForUser(Id userId);

  /** Sets whether this tool is enabled. Corresponds to isEnabled method. */
  public void setEnabled(boolean enabled);

  /** Returns false if the tool has been disabled. Tools are enabled by default. */
  public boolean isEnabled();

  /**
   * Retrieve the URI of the Tool.
   * 
   * @return URI of the tool for rendering content.
   */
  public URI getToolURI();

  /**
   * Get the number of activities associated with this tool. An activity is specific to the tool and
   * may represent items such as assignments, threads, forums, etc.
   * 
   * @return int count of the number of activities.
   */
  public int getActivityCount(Id userId);
}
