package blackboard.data.navigation;

import blackboard.base.NameValue;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.List;

@PublicAPI(visibility = Visibility.Undocumented, volatility = Volatility.Evolving, 
    rationale = "This API is still under development, but will be available in a future release")
public class ToolSettings
{
  private final NavigationApplication _application;
  private final ContentHandler        _contentHandler;

  protected Type                      _type;
  protected String                    _applicationLabel;
  protected String                    _identifier;
  protected Id                        _applicationId;
  protected SettingsAttribute         _enabled;
  protected SettingsAttribute         _guestAllowed    = SettingsAttribute.INAPPLICABLE_SETTING;
  protected SettingsAttribute         _observerAllowed = SettingsAttribute.INAPPLICABLE_SETTING;

  /**
   * Construct the <code>ToolSettings</code> based on a NavigationApplication. The enabled, guest and observer
   * settings are taken from the application for the given type and bound to the hierarchy root node.
   * 
   * @param application NavigationApplication upon which the <code>ToolSettings</code> must be based
   * @param type The {type} of <code>ToolSettings</code> to base this instance upon
   */
  public ToolSettings(NavigationApplication application, Type type)
  {
    // The application must be assigned before the guest and observer setters run, because they
    // read it to decide whether a setting may be stored; setting it later would leave both at
    // INAPPLICABLE_SETTING.
    _application = application;
    _contentHandler = null;
    // Runs first so the type, label, id and identifier are set whatever the setters below keep or
    // drop.
    setupCoreApplicationAttributes(application, type);

    // Every attribute built here is tied to the hierarchy root, so no node-specific value is read
    // at this point.
    Node rootNode = NodeManagerFactory.getHierarchyManager().loadRootNode();
    if (type == Type.System)
    {
      setToolEnabledSetting(new SettingsAttribute(application.getSystemEnabledStatus(), 
        rootNode.getNodeId()));
      setGuestAllowedSetting(new SettingsAttribute(application.getSystemGuestAccessEnabledStatus(), 
        rootNode.getNodeId()));
      setObserverAllowedSetting(new SettingsAttribute(application.getSystemObserverAccessEnabledStatus(), 
        rootNode.getNodeId()));
    }
    else
    {
      // Any type other than System and Course, including ContentHandler, falls back to the
      // organization statuses.
      setToolEnabledSetting(new SettingsAttribute(type == Type.Course ? application.getCourseEnabledStatus() 
          : application.getOrgEnabledStatus(), rootNode.getNodeId()));
      // The guest setting is only stored when the application can allow guests; otherwise the
      // INAPPLICABLE_SETTING default stays.
      setGuestAllowedSetting(new SettingsAttribute(type == Type.Course ? application.getCourseGuestAccessEnabledStatus() 
          : application.getOrgGuestAccessEnabledStatus(), rootNode.getNodeId()));
      setObserverAllowedSetting(new SettingsAttribute(type == Type.Course ? application.getCourseObserverAccessEnabledStatus() 
          : application.getOrgObserverAccessEnabledStatus(), rootNode.getNodeId()));
    }
  }
  
  /**
   * Instantiate an instance based on a NavigationApplication. This includes all the settings
   * using SettingsAttribute structures.
   * @param application NavigationApplication being used to construct this ToolSettings
   * @param type Type of ToolSettings
   * @param toolSetting The availability SettingsAttribute
   * @param guestSetting The guest access setting
   * @param observerSetting The observer role setting
   */
  public ToolSettings(NavigationApplication application, Type type, SettingsAttribute toolSetting, SettingsAttribute guestSetting,
      SettingsAttribute observerSetting)
  {
    _application = application;
    _contentHandler = null;
    setupCoreApplicationAttributes(application, type);
    // A null argument leaves the field unchanged: _enabled stays null here, while guest and
    // observer keep INAPPLICABLE_SETTING.
    setToolEnabledSetting(toolSetting);
    setGuestAllowedSetting(guestSetting);
    setObserverAllowedSetting(observerSetting);
  }
  
  /**
   * Construct the <code>ToolSettings</code> from a <code>ContentHandler</code> and requisite enabled <code>SettingsAttribute</code>.
   * @param cHandler The ContentHandler the ToolSettings reflect
   * @param enabled The ToolSetting for whether the tool is enabled
   */
  public ToolSettings(ContentHandler cHandler, SettingsAttribute enabled)
  {
    // Content handler settings have no application, so the guest and observer setters would ignore
    // any value and both stay INAPPLICABLE_SETTING.
    _application = null;
    _contentHandler = cHandler;
    // Assigned directly, so a null argument leaves the tool enabled setting null, unlike the
    // application constructors.
    _enabled = enabled;
    setupCoreContentHandlerAttributes(cHandler);
  }
  
  /**
   * Construct the <code>ToolSettings</code> from just a <code>ContentHandler</code>.
   * Assumes the system root node
   * @param cHandler The ContentHandler the ToolSettings reflect
   */
  public ToolSettings(ContentHandler cHandler)
  {
    _application = null;
    _contentHandler = cHandler;
    // The label, identifier, id and type come from the handler; availability is bound to the
    // hierarchy root node.
    setupCoreContentHandlerAttributes(cHandler);
    _enabled = new SettingsAttribute(cHandler.getAvailability(), 
        NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId());
  }
  
  /**
   * Copy constructor
   * @param toolSettings The tool setting from which we will draw all attributes
   */
  public ToolSettings(ToolSettings toolSettings)
  {
    // Shallow copy: the SettingsAttribute objects are shared, so changing availability or node on
    // one copy shows in the other.
    _application = toolSettings.getApplication();
    _contentHandler = toolSettings.getContentHandler();
    _type = toolSettings.getType();
    _applicationLabel = toolSettings.getApplicationLabel();
    _identifier = toolSettings.getIdentifier();
    _applicationId = toolSettings.getApplicationId();
    _enabled = toolSettings.getToolEnabledSetting();
    _guestAllowed = toolSettings.getGuestAllowedSetting();
    _observerAllowed = toolSettings.getObserverAllowedSetting();
  }
  
  /**
   * Return the ToolSetting for whether the tool is enabled.
   * @return the SettingsAttribute for tool enablement
   */
  public SettingsAttribute getToolEnabledSetting()
  {
    return _enabled;
  }

  /**
   * Return the ToolSetting for whether the tool allows guest access
   * @return the SettingsAttribute for guest access
   */
  public SettingsAttribute getGuestAllowedSetting()
  {
    return _guestAllowed;
  }

  /**
   * Return the ToolSetting for whether the tool allows observer access
   * @return the SettingsAttribute for observer role access
   */
  public SettingsAttribute getObserverAllowedSetting()
  {
    return _observerAllowed;
  }

  /**
   * Set the SettingsAttribute for whether the tool is enabled
   * @param value the SettingsAttribute for tool enablement
   */
  protected void setToolEnabledSetting(SettingsAttribute value)
  {
    // Null is ignored rather than clearing the current value.
    if (null != value)
      _enabled = value;
  }

  /**
   * Set the SettingsAttribute for whether the tool allows guest access
   * @param guestAllowed the SettingsAttribute for guest allowed setting
   * 
   */
  protected void setGuestAllowedSetting(SettingsAttribute guestAllowed)
  {
    // Without an application, guest access never applies and the current value is kept.
    if(null != _application)
    {
      // Tools that cannot allow guests keep INAPPLICABLE_SETTING even if a real setting is passed
      // in.
      if(_application.getCanAllowGuest() && (null != guestAllowed))
        _guestAllowed = guestAllowed;    
    }
  }

  /**
   * Set the SettingsAttribute for whether observer can access a tool 
   * @param observerAllowed the SettingsAttribute for observer access setting
   */
  protected void setObserverAllowedSetting(SettingsAttribute observerAllowed)
  {
    if(null != _application)
    {
      // Same rule as guest access: tools that cannot allow observers keep INAPPLICABLE_SETTING.
      if((_application.getCanAllowObserver()) && (null != observerAllowed))
        _observerAllowed = observerAllowed;    
    }
  }  
  
  /**
   * Return the ToolSettings Type
   * @return {System, Course, Organization, ContentHandler}
   */
  public Type getType()
  {
    return _type;
  }

  /**
   * Return the Label for the ToolSettings
   * @return the display label of the tool
   */
  public String getApplicationLabel()
  {
    return _applicationLabel;
  }

  /**
   * Return the application identifier 
   * @return the application identifier (the content handler handle for content handler based settings)
   */
  public String getIdentifier()
  {
    return _identifier;
  }
  
  /**
   * Return the native Id of the application or content handler
   * @return Id of the application
   */
  public Id getApplicationId()
  {
    return _applicationId;
  }
  
  /**
   * Return the application this instance was based upon
   * @return {@link NavigationApplication}
   */
  public NavigationApplication getApplication()
  {
    return _application;
  }

  /**
   * Return the content handler this instance was based upon
   * @return {@link ContentHandler}
   */
  public ContentHandler getContentHandler()
  {
    return _contentHandler;
  }
  
  /**
   * Availability settings of a tool, including display labels.
   */
  public enum Availability
  {
    LockedOn       (new NameValue("tool_links", "tool.availability.alwayson")), 
    DefaultOn      (new NameValue("tool_links", "tool.availability.defaulton")),
    LockedOff      (new NameValue("tool_links", "tool.availability.alwaysoff")),
    DefaultOff     (new NameValue("tool_links", "tool.availability.defaultoff"));
    
    private final NameValue _displayAvailabilityNameKey;
    
    Availability(NameValue displayAvailabilityNameKey)
    {
      _displayAvailabilityNameKey = displayAvailabilityNameKey;
    }
    
    public String getDisplayAvailability()
    {
      return BundleUtil.getMessage(_displayAvailabilityNameKey.getName(), _displayAvailabilityNameKey.getValue());
    }

    public boolean isLocked()
    {
      // Locked values are LockedOn and LockedOff; the Default values may still be changed.
      return (equals(LockedOn) || equals(LockedOff));
    }
   
    public boolean isOn()
    {
      return (equals(LockedOn) || equals(DefaultOn));
    }
    
    /**
     * Convenience static factory method to return an instance based on whether the tool
     * is locked and whether it is on or off.
     * @param isOn Pass true if the tool is on
     * @param isLocked Pass true if the setting is locked
     * @return {@link Availability}
     */
    public static Availability getAvailability(boolean isOn, boolean isLocked)
    {
      // Maps the two flags onto the four values, for example isOn=false and isLocked=true gives
      // LockedOff.
      if (isOn)
        return isLocked ? LockedOn : DefaultOn;
      else
        return isLocked ? LockedOff : DefaultOff;
    }    
  }
  
  /**
   * Types of tool settings, including display labels.
   *
   */
  public enum Type
  {
    System      (new NameValue("tool_links", "tool.type.system")),
    Course      (new NameValue("tool_links", "tool.type.course")), 
    Organization(new NameValue("tool_links", "tool.type.org")), 
    ContentHandler(new NameValue("tool_links", "tool.type.content"));
    private final NameValue _displayTypeNameKey;
    
    Type(NameValue displayTypeNameKey)
    {
      _displayTypeNameKey = displayTypeNameKey;
    }
    
    public String getDisplayType()
    {
      return BundleUtil.getMessage(_displayTypeNameKey.getName(), _displayTypeNameKey.getValue());
    }
  }
  
  /**
   * Wrapper class for NavigationApplication enabled and allowed attributes (enabled, guest access, observer role). 
   * This is necessary so that each attribute can provide itself with its associated Node and locked status.
   */
  public static class SettingsAttribute
  {
    /**
     * Shared by every attribute without its own profile; both flags are false.
     */
    private static final NodeLockOverrideProfile DEFAULT_NLO_PROFILE = 
      new NodeLockOverrideProfile(false, false);
    
    /**
     * A single shared instance, built when the class loads, so loading SettingsAttribute needs the
     * hierarchy root. It reports LockedOff and is not applicable. Callers must not change its
     * availability or node, since that would affect every tool using it.
     */
    public static final SettingsAttribute INAPPLICABLE_SETTING = 
      new SettingsAttribute(Availability.LockedOff, NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId(), false);
    
    protected Availability _availability;
    protected Id _nodeId;
    protected Node _node; // can be hydrated
    protected boolean _isApplicable = true;
    private NodeLockOverrideProfile _nodeLockOverrideProfile = DEFAULT_NLO_PROFILE;
    
    /**
     * Instantiate a SettingsAttribute, which pairs an availability and its associated node Id.
     * @param availability The <code>Availability</code> setting for the attribute.
     * @param nodeId The Id of the <code>Node</code> the Availability setting belongs to.
     */
    public SettingsAttribute(Availability availability, Id nodeId)
    {
      this(availability, nodeId, true);
    }
    
    /**
     * Private, so only INAPPLICABLE_SETTING can be built with isApplicable false.
     */
    private SettingsAttribute(Availability availability, Id nodeId, boolean isApplicable)
    {
      _availability = availability;
      _nodeId = nodeId;
      _isApplicable = isApplicable;
    }
    
    /**
     * Convenience method to return whether the attribute allows a feature (e.g. guest access). Only a
     * LockedOff availability makes the attribute unavailable.
     * @return True if the availability isn't LockedOff
     */
    public boolean isAvailable()
    {
      // DefaultOff still counts as available here; only LockedOff does not.
      return (Availability.LockedOff != _availability);
    }
    
    /**
     * Convenience method to return whether the attribute is locked in its state. If this method
     * returns true, then the caller knows it doesn't make sense to allow editing of the availability
     * in the context that created this object.
     * @return True if the availability is locked On or Off; false otherwise
     */
    public boolean isLocked()
    {
      // Throws NullPointerException if the availability is null.
      return _availability.isLocked();
    }
    
    /**
     * Convenience method to return whether the attribute is applicable to a particular parent setting. 
     * e.g. The observer role setting is inapplicable to a tool that cannot allow observers. In these cases
     * the shared INAPPLICABLE_SETTING instance is used.
     * @return False if the request attribute is inapplicable to the parent setting; true otherwise
     */
    public boolean isApplicable()
    {
      return _isApplicable;
    }

    /**
     * Return the Availability setting
     * @return {@link Availability}
     */
    public Availability getAvailability()
    {
      return _availability;
    }

    /**
     * Set the Availability setting
     * @param availability The Availability which best represents the state of whatever service this setting is governing
     */
    public void setAvailability(Availability availability)
    {
      _availability = availability;
    }

    /**
     * Return the Id of the node the associated Availability "property" belongs to. This is the node
     * of which the setting is effective.
     * @return Id of the node
     */
    public Id getNodeId()
    {
      return _nodeId;
    }

    /**
     * Set the Id of the node with which the associated Availability "property" is associated.
     * @param nodeId The Id of the node to which the associated Availbility setting belongs
     */
    public void setNodeId(Id nodeId)
    {
      _nodeId = nodeId;
    }
    
    /**
     * Return the hydrated Node if it was set via a call to setNode. Otherwise,
     * return null.
     * @return The {@link Node} cached via call to <code>setNode</code>; otherwise, null
     */
    public Node getNode()
    {
      return _node;
    }
    
    /**
     * Set the Node and cache it for subsequent calls to the <code>getNode</code> method.
     * @param node The hydrated Node instance
     * @throws IllegalArgumentException If passed <code>node</code> isn't null and its Id doesn't match the
     * internal nodeId
     */
    public void setNode(Node node)
    {
      // A node whose Id differs from _nodeId is rejected; null clears the cached node. If _nodeId
      // is null and node is not, this throws NullPointerException.
      if(null != node && !_nodeId.equals(node.getNodeId()))
        throw new IllegalArgumentException("Id of node doesn't match existing nodeId");
      _node = node;
    }
    
    /**
     * Return the node name associated with the internal nodeId. This exists primarily
     * a convenience method for any UI layer needing to display the associated
     * node name of the internal setting.
     * @return The name of the node as a String, or the empty string ("") if the node
     * hasn't been set via the setNode method.
     */
    public String getNodeName()
    {
      return (_node != null ? _node.getName() : "");
    }

    /**
     * Return the Node Lock override profile related to the setting. This
     * object can be interrogated to determine whether a setting was overridden
     * based on the associated node.
     * 
     * Unless a profile was set, this returns a shared default profile with all its flags set to false.
     * 
     * @return the Node Lock Override profile associated with the setting
     */
    public NodeLockOverrideProfile getNodeLockOverrideProfile()
    {
      return _nodeLockOverrideProfile;
    }

    /**
     * Set the Node Lock Override Profile associated with this setting.
     * @see #getNodeLockOverrideProfile() for a definition of its semantics
     * @param profile The profile; may define all attributes (e.g. isOverride) as false
     */
    public void setNodeLockOverrideProfile(NodeLockOverrideProfile profile)
    {
      _nodeLockOverrideProfile = profile;
    }
  }


  /**
   * {@link NodeLockOverrideProfile} is used in <code>ToolSettings</code> to set as many settings pertinent
   * to the Node Lock override feature in a single service call.
   *
   */
  public static class NodeLockOverrideProfile
  {
    private boolean _isNodeLockOverride;
    private boolean _isNodeLockOverrideDescendant;
    private Node _nodeLockOverriddenNode;
    
    /**
     * Instantiate a NodeLockOverrideProfile from a NodeAffiliateContext.
     * @param context The NodeAffiliateContext to base the overrideProfile on. The context is an override when its
     * NodeLockOverrideId equals its own Id. It is an override descendant when the NodeLockOverrideId is valid
     * but differs from its own Id. A null context yields a profile with both flags false.
     */
    public NodeLockOverrideProfile(NodeAffiliateContext context)
    {
      // A null context gives both flags false. Both checks use the same context, and the
      // descendant check excludes the override case, so the two flags are never both true.
      _isNodeLockOverride = isNodeLockOverride(context);
      _isNodeLockOverrideDescendant = isNodeLockOverrideDescendant(context);
    }
    
    /**
     * Instantiate a profile with explicit override flags
     * @throws IllegalArgumentException If both flags are true
     */
    public NodeLockOverrideProfile(boolean isOverride, boolean isOverrideDescendant)
    {
      // Keeps the same rule the context constructor follows: a setting cannot be both an override
      // and a descendant.
      if (isOverride && isOverrideDescendant)
        throw new IllegalArgumentException("A setting cannot be both a node lock " +
          "override and a node lock override descendant.");
      
      _isNodeLockOverride = isOverride;
      _isNodeLockOverrideDescendant = isOverrideDescendant;
    }
    
    /**
     * Convenience method to return whether the created object was an override per se. As an example, if the context
     * constructor was used to instantiate the object and its Id matched that of the context's nodeLockOverrideId, this will be true.
     * @return True if the Id of the node and the nodeLockOverrideId matched; otherwise, false
     */
    public boolean isOverride()
    {
      return _isNodeLockOverride;
    }
    
    public boolean isOverrideDescendant()
    {
      return _isNodeLockOverrideDescendant;
    }
    
    /**
     * Return the node this lock override profile was created for.
     * @return The overridden node
     */
    public Node getOverriddenNode()
    {
      return _nodeLockOverriddenNode;
    }
    
    /**
     * Set the overridden node this profile was created for
     * @param nodeLockOverriddenNode The node representing the institution hierarchy node the profile is associated
     */
    public void setOverriddenNode(Node nodeLockOverriddenNode)
    {
      _nodeLockOverriddenNode = nodeLockOverriddenNode;
    }
    
    /**
     * Return the node name associated with the overridden node.
     * @return The name of the node as a String, or the empty string ("") if the node
     * hasn't been set via the setOverriddenNode method.
     */
    public String getOverriddenNodeName()
    {
      return (_nodeLockOverriddenNode != null ? _nodeLockOverriddenNode.getName() : "");
    }

    /**
     * @return True if the setting summarised by this object is an override or a descendant of an override; otherwise, false.
     */
    public boolean isOverrideOrDescendant()
    {
      return (_isNodeLockOverride || _isNodeLockOverrideDescendant);
    }
    
    public static boolean isNodeLockOverride(NodeAffiliateContext context)
    {
      // The context is an override only when its own Id equals its NodeLockOverrideId.
      return (null != context && context.getId().equals(context.getNodeLockOverrideId()));
    }

    private static boolean isNodeLockOverrideDescendant(NodeAffiliateContext context)
    {
      // A descendant has a valid NodeLockOverrideId that points to some other node.
      return (null != context && Id.isValid(context.getNodeLockOverrideId()) && !isNodeLockOverride(context));
    }
  }
  
  public enum SettingNavItemFamily
  {
    courseSetting("course_settings"),
    organizationSetting("comm_settings");
    private String _navItemFamily;
    
    SettingNavItemFamily(String navItemFamily)
    {
      _navItemFamily = navItemFamily;
    }
    
    public String getNavItemFamily()
    {
      return _navItemFamily;
    }
    
    public List<NavigationItem> getNavItems() throws PersistenceException
    {
      // Loads from the database on every call; nothing is cached.
      return NavigationItemDbLoader.Default.getInstance().loadByFamily(_navItemFamily);
    }
  }
  
  /**
   * Convenience enum to allow access to the system admin navigation items
   * which map to tool settings
   *
   */
  public enum SettingNavItem
  {
    systemTools("tool_manager"),
    systemCourseTools("admin_course_enable_tools"),
    systemOrgTools("admin_club_enable_tools");
    private String _navItemHandle;
    
    SettingNavItem(String navItemHandle)
    {
      _navItemHandle = navItemHandle;
    }
    
    public String getNavItemHandle()
    {
      return _navItemHandle;
    }
    
    public NavigationItem getNavItem() throws PersistenceException
    {
      // Loads the item by its internal handle on every call.
      return NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(_navItemHandle);
    }
  }

  
  private void setupCoreApplicationAttributes(NavigationApplication application, Type type)
  {
    _type = type;
    // Only Organization uses the COMMUNITY service level label; every other type, including
    // System, uses FULL.
    Course.ServiceLevel serviceLevel = (Type.Organization == type 
        ? Course.ServiceLevel.COMMUNITY : Course.ServiceLevel.FULL);
    _applicationLabel = application.getLabel(serviceLevel);
    _applicationId = application.getId();
    _identifier = application.getApplication();
  }
  
  @Override
  public String toString()
  {
    return "ToolSettings [_application=" + _application + ", _contentHandler="
        + _contentHandler + ", _type=" + _type + ", _applicationLabel="
        + _applicationLabel + ", _identifier=" + _identifier
        + ", _applicationId=" + _applicationId + ", _enabled=" + _enabled
        + ", _guestAllowed=" + _guestAllowed + ", _observerAllowed="
        + _observerAllowed + "]";
  }

  // A content handler name may contain a service level placeholder, which is replaced
  // with the undetermined service level label
  private void setupCoreContentHandlerAttributes(ContentHandler cHandler)
  {
    _applicationLabel = cHandler.getName();
    String parameterizedServiceLevelLabel = "@X@course.service_level_label@X@";
    // Replaces every occurrence of the placeholder with the bundle's undetermined service level
    // label; a name without the placeholder is kept unchanged.
    if(_applicationLabel.indexOf(parameterizedServiceLevelLabel) > -1)
    {
      String serviceLevelLabel = BundleManagerFactory.getInstance().getBundle("tool_links")
        .getString("service.level.undetermined.label");
      _applicationLabel = StringUtil.replace(_applicationLabel, parameterizedServiceLevelLabel, serviceLevelLabel);
    }
    _identifier = cHandler.getHandle();
    _applicationId = cHandler.getId();
    // Content handler settings always have Type.ContentHandler, whichever constructor was used.
    _type = Type.ContentHandler;
  }
}
