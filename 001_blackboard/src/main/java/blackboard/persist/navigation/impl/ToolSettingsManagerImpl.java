package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.CourseToolSettings.CourseToolType;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.data.navigation.ToolSettings.SettingsAttribute;
import blackboard.data.navigation.ToolSettings.Type;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.persist.navigation.ToolSettingsManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerDbPersister;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tool settings at system and course level. The system settings of an application tool are the
 * masks and enabled states of its navigation_application row (system, course and organization
 * level); those of a content handler are its enabled state. A course keeps its own settings in
 * course_navigation_application rows (content handlers under their handle), which count unless the
 * system setting is locked. A tool is inactive when its setting is off. Node lock overrides are the
 * node_lock_override_pk1 of the tools' contexts (mi_node_affiliate_context; affiliate group: the settings
 * type's name, affiliate: the tool identifier) on the hierarchy nodes;
 * clearing one lets the node's own setting count again, and propagating sets it to the nearest
 * ancestor context that locks the tool.
 */
public class ToolSettingsManagerImpl implements ToolSettingsManager, CorePlatformService, SingletonService
{
  /**
   * Positions in the application's enabled mask. setMask changes one position and keeps all the
   * others.
   */
  private static final int COURSE_POS = 1;
  private static final int ORG_POS = 2;
  private static final int SYSTEM_POS = 3;

  /**
   * CLEAR_NODE_OVERRIDES clears every tool's override on a node. CLEAR_TOOL_OVERRIDE adds the
   * group and affiliate filter, so parameter 2 is the type name and parameter 3 is the tool
   * identifier.
   */
  private static final String CLEAR_NODE_OVERRIDES =
      "UPDATE mi_node_affiliate_context SET node_lock_override_pk1 = NULL WHERE node_pk1 = ?";
  private static final String CLEAR_TOOL_OVERRIDE = CLEAR_NODE_OVERRIDES
                                                    + " AND affiliate_group_id = ? AND affiliate_id = ?";
  /**
   * Gives the pk1 of the node's context that locks the tool. The parameters are node, type name
   * and tool identifier.
   */
  private static final String LOCKING_CONTEXT = "SELECT pk1 FROM mi_node_affiliate_context WHERE node_pk1 = ?"
                                                + " AND affiliate_group_id = ? AND affiliate_id = ?"
                                                + " AND node_locked_ind = 'Y'";
  /**
   * Parameter 1 is the locking context's pk1. The node, type name and tool identifier follow it,
   * so the order differs from CLEAR_TOOL_OVERRIDE.
   */
  private static final String SET_TOOL_OVERRIDE =
      "UPDATE mi_node_affiliate_context SET node_lock_override_pk1 = ? WHERE node_pk1 = ?"
      + " AND affiliate_group_id = ? AND affiliate_id = ?";

  // ------------------------------------------------------------------ system level

  @Override
  public Map<Type, List<ToolSettings>> loadAllToolSettings(boolean includeInactive) throws PersistenceException
  {
    // The EnumMap holds one entry for every Type, in declaration order, even when a list is empty.
    Map<Type, List<ToolSettings>> result = new EnumMap<Type, List<ToolSettings>>(Type.class);
    for (Type type : Type.values())
    {
      result.put(type, loadAllToolSettings(type, includeInactive));
    }
    return result;
  }

  @Override
  public List<ToolSettings> loadAllToolSettings(Type type, boolean includeInactive) throws PersistenceException
  {
    List<ToolSettings> result = new ArrayList<ToolSettings>();
    // Content handlers are listed apart from applications. Applications are kept only where
    // supports() allows the type.
    if (type == Type.ContentHandler)
    {
      for (ContentHandler handler : loadContentHandlers())
      {
        addIfActive(result, systemSettings(handler), includeInactive);
      }
    }
    else
    {
      for (NavigationApplication app : loadApplications())
      {
        if (supports(app, type))
        {
          addIfActive(result, systemSettings(app, type), includeInactive);
        }
      }
    }
    return result;
  }

  @Override
  public ToolSettings loadToolSettings(Type type, String toolIdentifier) throws PersistenceException,
      ToolSettingsException
  {
    if (type == Type.ContentHandler)
    {
      // Content handlers skip the supports check, since supports() is false for that type.
      return systemSettings(loadContentHandler(toolIdentifier));
    }
    NavigationApplication app = loadApplication(toolIdentifier);
    if (!supports(app, type))
    {
      throw new ToolSettingsException(ToolSettingsException.ErrorKey.UnsupportedTypeForTool);
    }
    return systemSettings(app, type);
  }

  @Override
  public List<ToolSettings> loadAllPluginToolSettings(Id pluginPk) throws PersistenceException
  {
    List<ToolSettings> result = new ArrayList<ToolSettings>();
    for (NavigationApplication app : NavigationApplicationDbLoader.Default.getInstance().loadByPluginId(pluginPk,
                                                                                                         null))
    {
      // Only the three application levels are listed, so a plugin's content handlers are never
      // included.
      for (Type type : new Type[] { Type.System, Type.Course, Type.Organization })
      {
        if (supports(app, type))
        {
          result.add(systemSettings(app, type));
        }
      }
    }
    return result;
  }

  /**
   * Sets the tool's system availability (isAvailable, else isEnabled) and the visibility of its
   * navigation items; null values are left as they are.
   */
  @Override
  public void saveSystemToolSettings(String toolIdentifier, Boolean isAvailable, Boolean isVisible,
      Boolean isEnabled) throws PersistenceException
  {
    NavigationApplication app = loadApplication(toolIdentifier);
    // isAvailable wins over isEnabled. Only the system position of the mask changes.
    Boolean on = (isAvailable != null) ? isAvailable : isEnabled;
    if (on != null)
    {
      setMask(app, SYSTEM_POS, on.booleanValue());
      persist(app);
    }
    if (isVisible != null)
    {
      NavigationItemDbPersister itemPersister = NavigationItemDbPersister.Default.getInstance();
      // Every navigation item of the application gets the same visibility. Each item is persisted
      // on its own, and the first ValidationException ends the loop as a PersistenceException.
      for (NavigationItem item : NavigationItemDbLoader.Default.getInstance().loadByApplication(toolIdentifier, null))
      {
        item.setIsVisible(isVisible.booleanValue());
        try
        {
          itemPersister.persist(item);
        }
        catch (ValidationException e)
        {
          throw new PersistenceException(e);
        }
      }
    }
  }

  /** Sets the tool's availability at the level of the type; a null availability leaves it. */
  @Override
  public void saveToolSettings(Type type, String toolIdentifier, Availability externalRole, Boolean isVisible,
      Boolean isEnabled) throws PersistenceException, ToolSettingsException
  {
    // externalRole wins. Otherwise isEnabled becomes getAvailability(isEnabled, false). When both
    // are null nothing is written.
    Availability availability = (externalRole != null) ? externalRole
                                : (isEnabled == null ? null : Availability.getAvailability(isEnabled, false));
    if (type == Type.ContentHandler)
    {
      ContentHandler handler = loadContentHandler(toolIdentifier);
      if (availability != null)
      {
        // valueOf needs an EnabledState with the same name as the Availability constant, or it
        // throws IllegalArgumentException.
        handler.setEnabledState(NavigationApplication.EnabledState.valueOf(availability.name()));
        handler.setAvailable(availability.isOn());
        try
        {
          ContentHandlerDbPersister.Default.getInstance().persist(handler);
        }
        catch (ValidationException e)
        {
          throw new ToolSettingsException(e);
        }
      }
      return;
    }
    NavigationApplication app = loadApplication(toolIdentifier);
    if (!supports(app, type))
    {
      throw new ToolSettingsException(ToolSettingsException.ErrorKey.UnsupportedTypeForTool);
    }
    if (availability != null)
    {
      if (type == Type.System)
      {
        // The system level only flips its mask position and stores no enabled state.
        setMask(app, SYSTEM_POS, availability.isOn());
      }
      else
      {
        NavigationApplication.EnabledState state = NavigationApplication.EnabledState.valueOf(availability.name());
        // Only LockedOff clears the mask position. Every other state keeps it set, and the exact
        // state is kept in the course or org enabled state.
        setMask(app, type == Type.Course ? COURSE_POS : ORG_POS, availability != Availability.LockedOff);
        if (type == Type.Course)
        {
          app.setCourseEnabledState(state);
        }
        else
        {
          app.setOrgEnabledState(state);
        }
      }
      persist(app);
    }
  }

  // ------------------------------------------------------------------ course level

  @Override
  public Map<Type, List<ToolSettings>> loadAllToolSettings(Id courseId, boolean includeInactive,
      boolean loadLockedSettings) throws PersistenceException
  {
    Map<Type, List<ToolSettings>> result = new EnumMap<Type, List<ToolSettings>>(Type.class);
    // A course gets only its own level (course or organization) plus content handlers.
    Type type = courseType(courseId);
    result.put(type, loadAllToolSettings(courseId, type, includeInactive, loadLockedSettings));
    result.put(Type.ContentHandler, loadAllToolSettings(courseId, Type.ContentHandler, includeInactive,
                                                         loadLockedSettings));
    return result;
  }

  @Override
  public List<ToolSettings> loadAllToolSettings(Id courseId, Type type, boolean includeInactive,
      boolean loadLockedSettings) throws PersistenceException
  {
    List<ToolSettings> result = new ArrayList<ToolSettings>();
    // Inactive system settings are loaded too, because a course row can turn a tool on. The
    // includeInactive filter is applied to the course result.
    for (ToolSettings system : loadAllToolSettings(type, true))
    {
      // Tools whose system setting is locked are left out unless loadLockedSettings is true.
      if (loadLockedSettings || !system.getToolEnabledSetting().isLocked())
      {
        addIfActive(result, courseSettings(courseId, system), includeInactive);
      }
    }
    return result;
  }

  @Override
  public ToolSettings loadToolSettings(Id courseId, Type type, String toolIdentifier) throws PersistenceException,
      ToolSettingsException
  {
    return courseSettings(courseId, loadToolSettings(type, toolIdentifier));
  }

  @Override
  public void saveToolSettings(Id courseId, Type type, String toolIdentifier, Availability externalRole,
      Boolean isVisible, Boolean isEnabled) throws PersistenceException, ToolSettingsException
  {
    saveToolSettings(courseId, type, toolIdentifier, externalRole, isVisible, isEnabled, false);
  }

  /**
   * Stores whether the tool is on in the course (externalRole, else isEnabled); a locked system
   * setting is only overridden with overrideLock.
   */
  @Override
  public void saveToolSettings(Id courseId, Type type, String toolIdentifier, Availability externalRole,
      Boolean isVisible, Boolean isEnabled, boolean overrideLock) throws PersistenceException,
      ToolSettingsException
  {
    ToolSettings system = loadToolSettings(type, toolIdentifier);
    // The lock is checked before anything is written. With overrideLock a course row is stored
    // even over a locked setting.
    if (system.getToolEnabledSetting().isLocked() && !overrideLock)
    {
      throw new ToolSettingsException(ToolSettingsException.ErrorKey.CannotOverrideLockedSetting);
    }
    // externalRole is reduced to isOn(). With neither value given, no course row is created or
    // changed.
    Boolean on = (externalRole != null) ? Boolean.valueOf(externalRole.isOn()) : isEnabled;
    if (on != null)
    {
      saveCourseRow(courseId, toolIdentifier, on, null);
    }
  }

  @Override
  public void clearToolSettingNodeLockOverride(Id courseId, Type type, String toolId, boolean forcePropagateLock,
      boolean includeChildren, boolean includeSiblings) throws PersistenceException, ToolSettingsException
  {
    Id nodeId = NodeManagerExFactory.getAssociationManagerEx()
        .loadPrimaryNodeId(courseId, courseType(courseId) == Type.Organization ? ObjectType.Organization
                                                                                : ObjectType.Course);
    // An invalid id means the course has no primary node, so there are no contexts to clear.
    if (!Id.isValid(nodeId))
    {
      throw new ToolSettingsException(ToolSettingsException.ErrorKey.HierarchyUnavailable);
    }
    NodeManager nodes = NodeManagerFactory.getHierarchyManager();
    // The LinkedHashSet drops duplicates and keeps the order node, children, siblings. The
    // siblings come from the parent's immediate children and include the node itself.
    Set<Id> nodeIds = new LinkedHashSet<Id>();
    nodeIds.add(nodeId);
    if (includeChildren)
    {
      addIds(nodeIds, nodes.loadAllChildren(nodeId));
    }
    if (includeSiblings)
    {
      Node node = nodes.loadNodeById(nodeId);
      // A node without a valid parent has no siblings to add.
      if (Id.isValid(node.getParentId()))
      {
        addIds(nodeIds, nodes.loadImmediateChildren(node.getParentId()));
      }
    }
    for (Id id : nodeIds)
    {
      // The override is cleared before propagation, so when no ancestor locks the tool the node is
      // left with no override.
      new JdbcQueryHelper(CLEAR_TOOL_OVERRIDE).setId(1, id).setString(2, type.name()).setString(3, toolId)
          .executeUpdate();
      if (forcePropagateLock)
      {
        propagateLock(nodes, id, type, toolId);
      }
    }
  }

  @Override
  public void clearNodeLockOverridesInNodeHierarchy(Id nodeId) throws ToolSettingsException, PersistenceException
  {
    NodeManager nodes = NodeManagerFactory.getHierarchyManager();
    Set<Id> nodeIds = new LinkedHashSet<Id>();
    nodeIds.add(nodeId);
    // Covers the node, all its descendants and its ancestry. Every tool's override on these nodes
    // is cleared.
    addIds(nodeIds, nodes.loadAllChildren(nodeId));
    addIds(nodeIds, nodes.loadNodeAncestry(nodeId, true));
    for (Id id : nodeIds)
    {
      new JdbcQueryHelper(CLEAR_NODE_OVERRIDES).setId(1, id).executeUpdate();
    }
  }

  @Override
  public List<CourseToolSettings> loadAllCourseToolSettings(Id courseId, CourseToolType toolType,
      boolean includeInactive) throws PersistenceException
  {
    // A content handler list needs Type.ContentHandler. Otherwise the level follows whether the
    // course is an organization.
    Type type = (toolType == CourseToolType.ContentHandler) ? Type.ContentHandler : courseType(courseId);
    List<CourseToolSettings> result = new ArrayList<CourseToolSettings>();
    for (ToolSettings settings : loadAllToolSettings(courseId, type, includeInactive, true))
    {
      // The cast holds because courseSettings always returns CourseToolSettings.
      result.add((CourseToolSettings) settings);
    }
    return result;
  }

  @Override
  public CourseToolSettings loadCourseToolSettings(Id courseId, String toolIdentifier, CourseToolType toolType)
      throws PersistenceException, ToolSettingsException
  {
    Type type = (toolType == CourseToolType.ContentHandler) ? Type.ContentHandler : courseType(courseId);
    return (CourseToolSettings) loadToolSettings(courseId, type, toolIdentifier);
  }

  /** Stores the tool's availability (and, for applications, guest access) in the course; nulls are left. */
  @Override
  public void saveCourseApplicationSettings(Id courseId, String toolIdentifier, Boolean available, Boolean visible,
      Boolean enabled, Boolean allowGuests) throws PersistenceException, ToolSettingsException
  {
    // The loaded application is not used. The lookup only runs before the course row is written.
    loadApplication(toolIdentifier);
    // available wins over enabled. allowGuests may be null, which keeps the stored value or, for a
    // new row, takes the system value.
    saveCourseRow(courseId, toolIdentifier, (available != null) ? available : enabled, allowGuests);
  }

  @Override
  public void saveCourseContentHandlerSettings(Id courseId, String toolIdentifier, boolean available)
      throws PersistenceException, ToolSettingsException
  {
    loadContentHandler(toolIdentifier);
    saveCourseRow(courseId, toolIdentifier, available, null);
  }

  @Override
  public void updateCourseToolSettingsAvailability(List<SimpleToolSettings> toolSettings)
      throws PersistenceException
  {
    for (SimpleToolSettings s : toolSettings)
    {
      try
      {
        // No course id is given, so this writes the setting at each entry's type level, not a
        // course row. Entries saved before a failing one stay saved.
        saveToolSettings(s.getType(), s.getToolIdentifier(),
                         Availability.getAvailability(s.isAvailable(), false), null, null);
      }
      catch (ToolSettingsException e)
      {
        throw new PersistenceException(e);
      }
    }
  }

  @Override
  public void updateCourseToolSettingsAvailability(Id courseId, List<SimpleToolSettings> toolSettings)
      throws PersistenceException, ToolSettingsException
  {
    for (SimpleToolSettings s : toolSettings)
    {
      // Each entry goes through the lock check, so the first locked tool throws and the remaining
      // entries are not saved.
      saveToolSettings(courseId, s.getType(), s.getToolIdentifier(), null, null, s.isAvailable());
    }
  }

  // ------------------------------------------------------------------ service

  public Class<?> getServiceInterface()
  {
    return ToolSettingsManager.class;
  }

  public void serviceInit(ConfigurationService config)
  {
    // the settings are read from the database when asked for
  }

  public void serviceStartup()
  {
    // nothing to start
  }

  public void serviceShutdown()
  {
    // nothing to release
  }

  // ------------------------------------------------------------------ helpers

  private static ToolSettings systemSettings(NavigationApplication app, Type type)
  {
    Availability enabled;
    Availability guests;
    Availability observers;
    if (type == Type.System)
    {
      enabled = app.getSystemEnabledStatus();
      guests = app.getSystemGuestAccessEnabledStatus();
      observers = app.getSystemObserverAccessEnabledStatus();
    }
    else if (type == Type.Course)
    {
      enabled = app.getCourseEnabledStatus();
      guests = app.getCourseGuestAccessEnabledStatus();
      observers = app.getCourseObserverAccessEnabledStatus();
    }
    else
    {
      enabled = app.getOrgEnabledStatus();
      guests = app.getOrgGuestAccessEnabledStatus();
      observers = app.getOrgObserverAccessEnabledStatus();
    }
    return new ToolSettings(app, type, new SettingsAttribute(enabled, null), new SettingsAttribute(guests, null),
                            new SettingsAttribute(observers, null));
  }

  private static ToolSettings systemSettings(ContentHandler handler)
  {
    return new ToolSettings(handler, new SettingsAttribute(handlerAvailability(handler), null));
  }

  private static Availability handlerAvailability(ContentHandler handler)
  {
    // A stored enabled state wins. Only without one is the isAvailable flag mapped.
    return handler.getEnabledState() != null ? handler.getEnabledState().toAvailability()
                                             : Availability.getAvailability(handler.isAvailable(), false);
  }

  /** The course's settings of the tool: the system ones, unless unlocked and set in the course. */
  private CourseToolSettings courseSettings(Id courseId, ToolSettings system) throws PersistenceException
  {
    CourseNavigationApplication row = loadCourseRow(courseId, system.getIdentifier());
    SettingsAttribute enabled = system.getToolEnabledSetting();
    // A course row counts only while the system setting is unlocked. Guest access also needs the
    // setting to be applicable, and observer access always stays at the system value.
    if (row != null && !enabled.isLocked())
    {
      enabled = new SettingsAttribute(Availability.getAvailability(row.getIsEnabled(), false), null);
    }
    if (system.getType() == Type.ContentHandler)
    {
      return new CourseToolSettings(system.getContentHandler(), enabled);
    }
    SettingsAttribute guests = system.getGuestAllowedSetting();
    if (row != null && guests.isApplicable() && !guests.isLocked())
    {
      guests = new SettingsAttribute(Availability.getAvailability(row.getAllowGuests(), false), null);
    }
    return new CourseToolSettings(system.getApplication(), enabled, guests, system.getObserverAllowedSetting());
  }

  private static void addIfActive(List<? super ToolSettings> result, ToolSettings settings, boolean includeInactive)
  {
    // The filter uses only the enabled setting. Guest and observer settings never hide a tool.
    if (includeInactive || settings.getToolEnabledSetting().isAvailable())
    {
      result.add(settings);
    }
  }

  private static boolean supports(NavigationApplication app, Type type)
  {
    switch (type)
    {
      case System:
        return app.getIsSystemTool();
      case Course:
        return app.getIsCourseTool();
      case Organization:
        return app.getIsOrgTool();
      default:
        // ContentHandler has no application flag, so it is never supported here.
        return false;
    }
  }

  private static Type courseType(Id courseId) throws PersistenceException
  {
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    return course.isOrganization() ? Type.Organization : Type.Course;
  }

  private static void setMask(NavigationApplication app, int position, boolean on)
  {
    // Works on a copy of the mask, sets one position and stores it back on the application.
    // Nothing is persisted here.
    Mask mask = new Mask(app.getIsEnabledMask().getIntValue());
    mask.setValue(position, on);
    app.setIsEnabledMask(mask);
  }

  private static void persist(NavigationApplication app) throws PersistenceException
  {
    try
    {
      NavigationApplicationDbPersister.Default.getInstance().persist(app);
    }
    catch (ValidationException e)
    {
      throw new PersistenceException(e);
    }
  }

  private static NavigationApplication loadApplication(String application) throws PersistenceException
  {
    return NavigationApplicationDbLoader.Default.getInstance().loadByApplication(application);
  }

  @SuppressWarnings("unchecked")
  private static List<NavigationApplication> loadApplications() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    // Results are ordered by application, which sets the order of the system and course lists.
    query.addOrderBy("Application");
    pm().runDbQuery(query);
    return query.getResults();
  }

  private static ContentHandler loadContentHandler(String handle) throws PersistenceException
  {
    return ContentHandlerDbLoader.Default.getInstance().loadByHandle(handle);
  }

  private static List<ContentHandler> loadContentHandlers() throws PersistenceException
  {
    return ContentHandlerDbLoader.Default.getInstance()
        .loadAll(ContextManagerFactory.getInstance().getContext().getVirtualInstallation());
  }

  private static CourseNavigationApplication loadCourseRow(Id courseId, String application)
      throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationApplicationDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("Application", application);
    pm().runDbQuery(query);
    // Gives null when the course has no row for the tool. saveCourseRow and courseSettings rely on
    // that.
    return (CourseNavigationApplication) query.getResult();
  }

  private static void saveCourseRow(Id courseId, String application, Boolean enabled, Boolean allowGuests)
      throws PersistenceException
  {
    CourseNavigationApplication row = loadCourseRow(courseId, application);
    boolean isNew = (row == null);
    if (isNew)
    {
      row = new CourseNavigationApplication();
      row.setCourseId(courseId);
      row.setApplication(application);
      // A new row without a guest value copies the system guest setting for the course's level.
      // Existing rows keep their stored value.
      if (allowGuests == null)
      {
        allowGuests = systemAllowGuests(courseId, application);
      }
    }
    if (enabled != null)
    {
      row.setIsEnabled(enabled.booleanValue());
    }
    if (allowGuests != null)
    {
      row.setAllowGuests(allowGuests.booleanValue());
    }
    pm().runDbQuery(isNew ? new InsertQuery(CourseNavigationApplicationDbMap.MAP, row)
                          : new UpdateQuery(CourseNavigationApplicationDbMap.MAP, row));
    try
    {
      // The cache is flushed after every write. A failure to flush is reported even though the row
      // was already stored.
      NavigationCache.getInstance().flushCourseNavAppsByCourseId(courseId);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to flush course nav apps from cache by course id.", e);
    }
  }

  /** The system guest setting of the application at the course's level; null for a content handler. */
  private static Boolean systemAllowGuests(Id courseId, String application) throws PersistenceException
  {
    try
    {
      NavigationApplication app = loadApplication(application);
      // Uses the course's own level (course or organization) to pick the system guest setting.
      Availability guests = systemSettings(app, courseType(courseId)).getGuestAllowedSetting().getAvailability();
      return Boolean.valueOf(guests.isOn());
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /** Points the node's context of the tool at the nearest ancestor context locking the tool. */
  private static void propagateLock(NodeManager nodes, Id nodeId, Type type, String toolId)
      throws PersistenceException
  {
    // The first ancestor in loadNodeAncestry's order that has a locking context wins. If none
    // locks the tool, the override stays cleared.
    for (Node ancestor : nodes.loadNodeAncestry(nodeId, true))
    {
      Id locking = new JdbcQueryHelper(LOCKING_CONTEXT).setId(1, ancestor.getNodeId()).setString(2, type.name())
          .setString(3, toolId).getFirstId(NodeAffiliateContext.DATA_TYPE);
      if (Id.isValid(locking))
      {
        new JdbcQueryHelper(SET_TOOL_OVERRIDE).setId(1, locking).setId(2, nodeId).setString(3, type.name())
            .setString(4, toolId).executeUpdate();
        return;
      }
    }
  }

  private static void addIds(Set<Id> ids, List<Node> nodes)
  {
    for (Node node : nodes)
    {
      ids.add(node.getNodeId());
    }
  }

  private static BbPersistenceManager pm()
  {
    return PersistenceServiceFactory.getInstance().getDbPersistenceManager();
  }
}
