package blackboard.platform.plugin;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.ValidationWarning;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.ToolSettings;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A type of content item (document, assignment, Building Block tool...): its handle, the pages
 * that create, modify, remove and view items of the type, its icons and menu placement.
 */
@PublicAPI
public class ContentHandler extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ContentHandler.class);

  private String handle;
  private String name;
  private String application;
  private boolean available;
  /**
   * Defaults to DefaultOn. A null state set later makes getAvailability throw.
   */
  private NavigationApplication.EnabledState enabledState = NavigationApplication.EnabledState.DefaultOn;
  private boolean copyable;
  private boolean alignable;
  private String httpActionCreate;
  private String httpActionModify;
  private String httpActionRemove;
  private String httpActionView;
  private String httpActionCpView;
  private String iconList;
  private String iconToolbar;
  private Id plugInId;
  private Id proxyToolId;
  private Id basicLTIPlacementId;
  /**
   * Transient: left out of Java serialization.
   */
  private transient List<ContentHandlerType> _types = new ArrayList<ContentHandlerType>();
  private transient List<ValidationWarning> _warnings = new ArrayList<ValidationWarning>();

  public String getHandle() { return handle; }
  public void setHandle(String handle) { this.handle = handle; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getApplication() { return application; }
  public void setApplication(String application) { this.application = application; }
  public boolean isAvailable() { return available; }
  public void setAvailable(boolean available) { this.available = available; }
  /** @return whether items of this type are copied with their course */
  /** @return the default on/off state of the handler's tool in courses and organizations */
  public NavigationApplication.EnabledState getEnabledState() { return enabledState; }
  public void setEnabledState(NavigationApplication.EnabledState state) { enabledState = state; }
  /**
   * canCopy and isCopyable read the same flag, and both setters write it.
   */
  public boolean canCopy() { return copyable; }
  public void canCopy(boolean copyable) { this.copyable = copyable; }
  public boolean isCopyable() { return copyable; }
  public void setCopyable(boolean copyable) { this.copyable = copyable; }
  public boolean isAlignable() { return alignable; }
  public void setAlignable(boolean alignable) { this.alignable = alignable; }
  public String getHttpActionCreate() { return httpActionCreate; }
  public void setHttpActionCreate(String url) { httpActionCreate = url; }
  public String getHttpActionModify() { return httpActionModify; }
  public void setHttpActionModify(String url) { httpActionModify = url; }
  public String getHttpActionRemove() { return httpActionRemove; }
  public void setHttpActionRemove(String url) { httpActionRemove = url; }
  public String getHttpActionView() { return httpActionView; }
  public void setHttpActionView(String url) { httpActionView = url; }
  public String getHttpActionCpView() { return httpActionCpView; }
  public void setHttpActionCpView(String url) { httpActionCpView = url; }
  public String getIconList() { return iconList; }
  public void setIconList(String icon) { iconList = icon; }
  public String getIconToolbar() { return iconToolbar; }
  public void setIconToolbar(String icon) { iconToolbar = icon; }
  public Id getPlugInId() { return plugInId; }
  public void setPlugInId(Id id) { plugInId = id; }
  public Id getProxyToolId() { return proxyToolId; }
  public void setProxyToolId(Id id) { proxyToolId = id; }
  public Id getBasicLTIPlacementId() { return basicLTIPlacementId; }
  public void setBasicLTIPlacementId(Id id) { basicLTIPlacementId = id; }

  /**
   * The live list: changes by the caller change this handler's types.
   */
  public List<ContentHandlerType> getTypes()
  {
    return _types;
  }

  public void setTypes(List<ContentHandlerType> types)
  {
    // Copied, so the handler doesn't share the caller's list. Null gives an empty list.
    _types = (types == null) ? new ArrayList<ContentHandlerType>() : new ArrayList<ContentHandlerType>(types);
  }

  /** @return the tool availability matching the enabled state */
  public ToolSettings.Availability getAvailability()
  {
    return enabledState.toAvailability();
  }

  /** Checks the handler; problems are collected as {@link #getValidationWarnings() warnings}. */
  public void validate()
  {
    // A new list each call, so warnings show only the last validation. Views returned earlier keep
    // the old warnings.
    _warnings = new ArrayList<ValidationWarning>();
    // A blank or whitespace-only handle counts as missing.
    if (handle == null || handle.trim().length() == 0)
    {
      _warnings.add(new ValidationWarning("Content handler", "A content handler needs a handle."));
    }
    if (name == null || name.trim().length() == 0)
    {
      // The handle goes into the message as is, so a missing handle prints "null".
      _warnings.add(new ValidationWarning("Content handler", "Content handler " + handle + " needs a name."));
    }
  }

  public List<ValidationWarning> getValidationWarnings()
  {
    // A read-only view; add warnings only through validate.
    return Collections.unmodifiableList(_warnings);
  }
}
