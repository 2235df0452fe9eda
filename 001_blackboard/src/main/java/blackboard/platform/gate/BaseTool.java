package blackboard.platform.gate;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.Id;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Plain Tool whose availability and activity count ignore the user; the three profiles stay null
 * until their setters are called.
 */
public class BaseTool implements Tool {
   protected final String _identifier;
   protected final String _pluginIdentifier;
   protected URI _toolUri = null;
   protected boolean _enabled = false;

   protected ToolDisplayProfile _displayInfo;
   protected ToolActivityProfile _activityInfo;
   protected ToolAdministrativeProfile _adminInfo;

   protected int _activityCount = 0;

   /**
    * Basic tool implementation.
    * 
    * @param pluginIdentifier parent plugin identifier.
    * @param identifier unique identifier for the tool.
    * @param toolUri the tool "uri", typically a jsp path. Must be a valid URI.
    * @param enabled this Tool Module should be available to users upon
    *        initialization.
    */
   public BaseTool(String pluginIdentifier, String identifier, String toolUri, boolean enabled) {
      _identifier = identifier;
      _pluginIdentifier = pluginIdentifier;

      try {
         // An unparsable tool URI fails construction with an unchecked exception, so no BaseTool
         // exists with a bad URI.
         _toolUri = new URI(toolUri);
      } catch (URISyntaxException e) {
         throw new NestedRuntimeException("Error building BaseTool URI: " + toolUri, e);
      }

      _enabled = enabled;
   }

   public String getIdentifier() {
      return _identifier;
   }

   public URI getToolURI() {
      return _toolUri;
   }

   /**
    * The user id is ignored; every user sees the same enabled flag.
    */
   public boolean isAvailableForUser(Id userId) {
      return _enabled;
   }

   public ToolDisplayProfile getDisplayProfile() {
      return _displayInfo;
   }

   public ToolActivityProfile getActivityProfile() {
      return _activityInfo;
   }

   public ToolAdministrativeProfile getAdministrativeProfile() {
      return _adminInfo;
   }

   /**
    * Returns the last value given to setActivityCount, 0 if never set, for every user.
    */
   public int getActivityCount(Id userId) {
      return _activityCount;
   }

   /**
    * Set the display properties of the tool.
    * 
    * @param toolDisplayInfo ToolDisplayProfile.
    */
   public void setToolDisplayProfile(ToolDisplayProfile toolDisplayInfo) {
      _displayInfo = toolDisplayInfo;
   }

   /**
    * Make this Tool activity aware.
    * 
    * @param activityInfo Set the object which will provide additional
    *        activitiy-related information about this Tool.
    */
   public void setToolActivityProfile(ToolActivityProfile activityInfo) {
      _activityInfo = activityInfo;
   }

   /**
    * Create an ToolAdministrativeProfile, which will describe this tool during
    * administration.
    * 
    * @param adminInfo ToolAdministrativeProfile
    */
   public void setAdministrativeProfile(ToolAdministrativeProfile adminInfo) {
      _adminInfo = adminInfo;
   }

   /**
    * Set the number of activities the user has related to the tool.
    * 
    * @param count an integer count of this tool's activity
    */
   public void setActivityCount(int count) {
      // No range check here; a negative count is kept as given.
      _activityCount = count;
   }

   public void setEnabled(boolean enabled) {
      _enabled = enabled;
   }

   public boolean isEnabled() {
      return _enabled;
   }
}
