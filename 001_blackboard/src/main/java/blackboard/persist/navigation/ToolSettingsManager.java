package blackboard.persist.navigation;

import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.CourseToolSettings.CourseToolType;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.data.navigation.ToolSettings.Type;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Loads and saves tool settings at system and course level.
 */
@PublicAPI(visibility=Visibility.Undocumented, volatility=Volatility.Evolving,
    rationale="This API is still under development, but will be available in a future release")
public interface ToolSettingsManager
{
    /**
     * Loads all the tool settings. Include options to load inactive tools.
     * @param includeInactive Specifies whether inactive tools should be loaded.
     * @return The map of ToolSettings type-to-list of tools.
     * @throws PersistenceException if a persistence error occurs while loading
     */
    Map<Type,List<ToolSettings>> loadAllToolSettings(boolean includeInactive) throws PersistenceException;
    
    /**
     * Loads all the tool settings for a given ToolSettings type. Include option to include inactive tools.
     * @param type The ToolSettings type.
     * @param includeInactive Specifies whether inactive tools should be loaded.
     * @return The list of tools.
     * @throws PersistenceException if a persistence error occurs while loading
     * @see #loadToolSettings(Type, String)
     */
    List<ToolSettings> loadAllToolSettings(Type type, boolean includeInactive) throws PersistenceException;
    
    /**
     * Loads a tool's settings for a given ToolSettings type and tool identifier.
     * @param type The ToolSettings type.
     * @param toolIdentifier The tool identifier.
     * @return The tool settings.
     * @throws PersistenceException if a persistence error occurs while loading
     * @throws ToolSettingsException if no ToolSettings with the provided type and identifier exist
     * @see #loadAllToolSettings(Type, boolean)
     */
    ToolSettings loadToolSettings(Type type, String toolIdentifier) throws PersistenceException, ToolSettingsException;
    
    /**
     * Loads the registered tool settings available for a Plugin.
     * @param pluginPk The Plugin ID.
     * @return The list of tools for the Plugin.
     * @throws PersistenceException if a persistence error occurs while loading
     */
    List<ToolSettings> loadAllPluginToolSettings(Id pluginPk) throws PersistenceException;

    /**
     * Saves the system settings for a tool identified by toolIdentifier.
     * @param toolIdentifier The tool identifier for which to save settings.
     * @param isAvailable Specifies whether tool is available.
     * @param isVisible Specifies whether tool is visible. 
     * @param isEnabled Specifies whether tool is enabled. 
     * @throws PersistenceException if a persistence error occurs while saving
     */
    @Transaction
    void saveSystemToolSettings(String toolIdentifier, Boolean isAvailable, Boolean isVisible, Boolean isEnabled) throws PersistenceException;

    /**
     * Saves settings for the tool identified by type and tool identifier. 
     * @param type The ToolSettings type
     * @param toolIdentifier The Tool identifier
     * @param externalRole The external role for the tool
     * @param isVisible True if the Tool is visible
     * @param isEnabled True if the Tool is enabled
     * @throws PersistenceException if a persistence error occurs while saving
     * @throws ToolSettingsException if an invalid tool identifier was provided or an invalid combination of values was provided.
     */
    @Transaction
    void saveToolSettings(Type type, String toolIdentifier, Availability externalRole, Boolean isVisible, Boolean isEnabled) throws PersistenceException,
        ToolSettingsException;
    
    /**
     * Loads all tool settings for the Course identified by courseId. Include options to load inactive tools and to load locked instances of tools.
     * @param courseId The Id of the Course
     * @param includeInactive Specifies whether inactive tools should be loaded.
     * @param loadLockedSettings Specifies whether to load tools that are locked.
     * @return The map of ToolSettings type-to-list of tools for the Course.
     * @throws PersistenceException if a persistence error occurs while loading
     */
    Map<Type,List<ToolSettings>> loadAllToolSettings(Id courseId, boolean includeInactive, boolean loadLockedSettings) throws PersistenceException;
    
    /**
     * Loads all tool settings for the Course identified by courseId and settings type. Include option to include inactive tools and to load locked instances of tools.
     * @param courseId The Id of the Course.
     * @param type The ToolSettings type
     * @param includeInactive Specifies whether inactive tools should be loaded.
     * @param loadLockedSettings Specifies whether to load tools that are locked.
     * @return The list of tools for the Course.
     * @throws PersistenceException if a persistence error occurs while loading.
     * @see #loadToolSettings(Id, Type, String)
     */
    List<ToolSettings> loadAllToolSettings(Id courseId, Type type, boolean includeInactive, boolean loadLockedSettings) throws PersistenceException;
    
    /**
     * Loads tool settings for the tool identified by type and tool identifier.
     * @param courseId The Id of the Course.
     * @param type The ToolSettings type
     * @param toolIdentifier The tool identifier of the tool for which settings should be loaded.
     * @return ToolSettings for the tool that is appropriate for a Course.
     * @throws PersistenceException if a persistence error occurs while loading
     * @throws ToolSettingsException if no ToolSetting exists for the Course and tool identifier
     * @see #loadAllToolSettings(Id, Type, boolean, boolean)
     */
    ToolSettings loadToolSettings(Id courseId, Type type, String toolIdentifier)
        throws PersistenceException, ToolSettingsException;
    
    /**
     * Saves settings for the tool identified by type and tool identifier if they aren't locked.
     * @param courseId The Course Id for which to save tool settings
     * @param type The ToolSettings type
     * @param toolIdentifier The Tool identifier
     * @param externalRole The external role for the tool. A value of null is ignored
     * @param isVisible True if the Tool is visible. A value of null is ignored
     * @param isEnabled True if the Tool is enabled. A value of null is ignored
     * @throws PersistenceException if a persistence error occurs while saving
     * @throws ToolSettingsException if an invalid tool identifier is provided or an invalid combination of values was provided.
     * @see #loadToolSettings(Id, Type, String)
     */
    @Transaction
    void saveToolSettings(Id courseId, Type type, String toolIdentifier, Availability externalRole,
        Boolean isVisible, Boolean isEnabled) throws PersistenceException, ToolSettingsException;
    
    /**
     * Saves settings for the tool identified by type and tool identifier. A locked instance is overriden if
     * overrideLock is true.
     * @param courseId The Course Id for which to save tool settings
     * @param type The ToolSettings type
     * @param toolIdentifier The Tool identifier
     * @param externalRole The external role for the tool. A value of null is ignored
     * @param isVisible True if the Tool is visible. A value of null is ignored
     * @param isEnabled True if the Tool is enabled. A value of null is ignored
     * @param overrideLock Set to true if locked instances should be overriden
     * @throws PersistenceException if a persistence error occurs while saving
     * @throws ToolSettingsException if an invalid tool identifier is provided or an invalid combination of values was provided.
     * @see #loadToolSettings(Id, Type, String)
     */
    @Transaction
    void saveToolSettings(Id courseId, Type type, String toolIdentifier, Availability externalRole,
        Boolean isVisible, Boolean isEnabled, boolean overrideLock) throws PersistenceException, ToolSettingsException;
    
    /**
     * Clears the lock overrides set on nodes related to the given course for the given type and toolId.
     * 
     * @param courseId The course Id for which we calculate the parents and children to clear the lock override.
     * @param type The tool settings type
     * @param toolId The tool identifier
     * @param forcePropagateLock True if we need to re-propagate lock settings
     * @param includeChildren Set whether to include node children
     * @param includeSiblings Set whether to include node siblings
     * @throws PersistenceException if a persistence error occurs
     * @throws ToolSettingsException if the operation cannot be completed
     */
    @Transaction
    void clearToolSettingNodeLockOverride(Id courseId, Type type, String toolId,
        boolean forcePropagateLock, boolean includeChildren, boolean includeSiblings) throws PersistenceException, ToolSettingsException;
    
    /**
     * Clears the lock overrides set on node identified by nodeId and all its children and ancestors.
     * 
     * @param nodeId The node Id for which we clear the lock override of the node, its children and ancestors
     * @throws PersistenceException if a persistence error occurs
     * @throws ToolSettingsException if the operation cannot be completed
     */
    @Transaction
    void clearNodeLockOverridesInNodeHierarchy(Id nodeId) throws ToolSettingsException, PersistenceException;

    /**
     * Loads all course tool settings for the Course identified by courseId. Include option to include inactive course tools.
     * @param courseId The Id of the Course
     * @param toolType The course tool type
     * @param includeInactive Specifies whether inactive tools should be loaded
     * @return the list of CourseToolSettings for the Course identified by courseId
     * @throws PersistenceException if a persistence error occurs while loading
     * @see #loadCourseToolSettings(Id, String, CourseToolType)
     */
    List<CourseToolSettings> loadAllCourseToolSettings(Id courseId, CourseToolType toolType, boolean includeInactive)
        throws PersistenceException;
    
    /**
     * Loads course tool settings for the Course identified by courseId and tool identifier.
     * @param courseId The Id of the Course
     * @param toolIdentifier The tool identfier.
     * @param toolType The course tool type
     * @return The CourseToolSettings for the Course and tool identifer.
     * @throws PersistenceException if a persistence error occurs while loading
     * @throws ToolSettingsException if no CourseToolSettings exists for the Course and tool identifier
     */
    CourseToolSettings loadCourseToolSettings(Id courseId, String toolIdentifier, CourseToolType toolType)
        throws PersistenceException, ToolSettingsException;
    
    /**
     * Save CourseApplication Settings for tool identified by courseId and tool identifier.
     * @param courseId The Id of the Course
     * @param toolIdentifier The Tool identifier
     * @param available True if the Tool is available in the Course
     * @param visible True if the Tool is visible in the Course
     * @param enabled True if the Tool is enabled in the Course
     * @param allowGuests True if the Tool allows guest access
     * @throws PersistenceException if a persistence error occurs while saving
     * @throws ToolSettingsException if no CourseToolSettings exists for the Course and tool identifier
     */
    @Transaction
    void saveCourseApplicationSettings(Id courseId, String toolIdentifier, Boolean available, Boolean visible,
        Boolean enabled, Boolean allowGuests) throws PersistenceException, ToolSettingsException;

    /**
     * Save ContentHandler server settings for tool identified by courseId and tool identifier.
     * @param courseId The Id of the Course
     * @param toolIdentifier The Tool identifier
     * @param available True if the Tool is available in the Course
     * @throws PersistenceException if a persistence error occurs while saving
     * @throws ToolSettingsException if no CourseToolSettings exists for the Course and tool identifier
     */
    @Transaction
    void saveCourseContentHandlerSettings(Id courseId, String toolIdentifier, boolean available)
        throws PersistenceException, ToolSettingsException;
    
    /**
     * Updates the settings of multiple CourseToolSettings in the system. Only the available 
     * flag will be updated for each course tool setting.
     * @param toolSettings The list of tool settings to save
     * @throws PersistenceException if a persistence error occurs
     */
    @Transaction
    void updateCourseToolSettingsAvailability(List<SimpleToolSettings> toolSettings)
        throws PersistenceException;
    
    /**
     * Updates the settings of multiple CourseToolSettings in a specific course. Only the available 
     * flag will be updated for each course tool setting.
     * @param courseId The course Id which contains the tool settings
     * @param toolSettings The list of tool settings to save
     * @throws PersistenceException if a persistence error occurs
     */
    @Transaction
    void updateCourseToolSettingsAvailability(Id courseId, List<SimpleToolSettings> toolSettings)
        throws PersistenceException, ToolSettingsException;
    
    /**
     * A simple pojo holding a tool's type, identifier and availability, so that lists of them can be
     * passed to the updater at once.
     */
    public class SimpleToolSettings implements Serializable
    {
        /**
         * Changing this value makes previously serialized instances unreadable, since Java
         * serialization checks it against the stream.
         */
        private static final long serialVersionUID = 4799216031448620726L;

        // ToolSettings.Type
        private final Type _type;
        // ToolSettings toolIdentifier
        private final String _toolIdentifier;
        // boolean isAvailable
        private final boolean _isAvailable;

        /**
         * 
         * @param type
         *            The type of tool.
         * @param toolIdentifier
         *            The unique tool identifier.
         * @param isAvailable
         *            True if the tool is available.
         */
        public SimpleToolSettings(Type type, String toolIdentifier, boolean isAvailable)
        {
            // Fields are final and set only here, so an instance never changes after construction;
            // type and identifier are not checked for null.
            _type = type;
            _toolIdentifier = toolIdentifier;
            _isAvailable = isAvailable;
        }

        /**
         * @return The type of tool.
         */
        public Type getType()
        {
            return _type;
        }

        /**
         * @return The unique tool identifier.
         */
        public String getToolIdentifier()
        {
            return _toolIdentifier;
        }

        /**
         * @return True if the tool is available.
         */
        public boolean isAvailable()
        {
            return _isAvailable;
        }

        /**
         * Used for logging only; the output format is not meant to be parsed.
         */
        @Override
        public String toString()
        {
            // Prints each field by name, for example SimpleToolSettings{type=...,
            // toolIdentifier=..., isAvailable=true}.
            return MoreObjects.toStringHelper(this).add("type", _type).add("toolIdentifier", _toolIdentifier)
                .add("isAvailable", _isAvailable).toString();
        }
    }
}
