package blackboard.platform.plugin;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.depend.Artifact;
import blackboard.platform.depend.Dependency;
import blackboard.platform.security.PermissionParser;

import java.security.Permissions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An installed Building Block: its identity (vendor id and handle), version, vendor details,
 * status, deployment type and granted code permissions.
 */
@PublicAPI
public class PlugIn extends BbObject implements Artifact
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType(PlugIn.class);

  /** Availability of the plug-in; stored as Y, N, I or C. */
  public static final class Status extends BbEnum
  {
    /**
     * DEFAULT is UNAVAILABLE, so a new PlugIn starts out unavailable until its status is set.
     */
    private static final long serialVersionUID = 1L;
    public static final Status AVAILABLE = new Status("AVAILABLE");
    public static final Status UNAVAILABLE = new Status("UNAVAILABLE");
    public static final Status INACTIVE = new Status("INACTIVE");
    public static final Status CORRUPT = new Status("CORRUPT");
    public static final Status DEFAULT = (Status) defineDefault(UNAVAILABLE);

    private Status(String name)
    {
      super(name);
    }
  }

  /** How the plug-in's web application is deployed; stored as J, X or N. */
  public static final class DeployType extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final DeployType JAVA_WEBAPP = new DeployType("JAVA_WEBAPP");
    public static final DeployType JAVA_EXT_WEBAPP = new DeployType("JAVA_EXT_WEBAPP");
    public static final DeployType NET_WEBAPP = new DeployType("NET_WEBAPP");
    /**
     * A new PlugIn is a JAVA_WEBAPP unless set otherwise.
     */
    public static final DeployType DEFAULT = (DeployType) defineDefault(JAVA_WEBAPP);

    private DeployType(String name)
    {
      super(name);
    }

    /** @return true for the Java web application types */
    public boolean getIsJavaBased()
    {
      // NET_WEBAPP is the only type that is not Java based.
      return this == JAVA_WEBAPP || this == JAVA_EXT_WEBAPP;
    }
  }

  /** Whether the plug-in receives platform lifecycle events. */
  public enum ListenerAvailability
  {
    NONE, AVAILABLE, UNAVAILABLE
  }

  /** Default on/off state of the plug-in's tools in new courses and organizations. */
  public enum DefaultOn
  {
    ON, OFF
  }

  /**
   * These fields are not serialized. Permissions survive through PermissionsString and are rebuilt
   * on the next getPermissions.
   */
  private transient PlugInManifest _manifest;
  private transient List<ValidationWarning> _warnings = new ArrayList<ValidationWarning>();
  private transient Permissions _permissions;

  public PlugIn()
  {
    // Every attribute is registered here with its starting value, so a getter has an entry to read
    // before any setter runs.
    _bbAttributes.setString("Name", null);
    _bbAttributes.setString("Handle", null);
    _bbAttributes.setString("VendorId", null);
    _bbAttributes.setString("VendorName", null);
    _bbAttributes.setString("VendorURL", null);
    _bbAttributes.setString("VendorDescription", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setString("DefaultLocale", null);
    _bbAttributes.setString("HttpActionConfig", null);
    _bbAttributes.setString("HttpActionRemove", null);
    _bbAttributes.setObject("Version");
    _bbAttributes.setString("PermissionsString", null);
    _bbAttributes.setBoolean("LegacyUi", false);
    _bbAttributes.setBoolean("Hidden", false);
    _bbAttributes.setBoolean("Signed", false);
    _bbAttributes.setObject("Listener", ListenerAvailability.NONE);
    _bbAttributes.setObject("Status", Status.DEFAULT);
    _bbAttributes.setObject("DeployType", DeployType.DEFAULT);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /** @return the key that identifies a plug-in across installs: "vendorId-handle" */
  public static String getUniqueHandle(String vendorId, String handle)
  {
    // Plain concatenation, for example vendor "acme" and handle "quiz" give "acme-quiz"; a null
    // part appears as "null".
    return vendorId + "-" + handle;
  }

  public String getUniqueHandle()
  {
    return getUniqueHandle(getVendorId(), getHandle());
  }

  public String getName()
  {
    return _bbAttributes.getSafeString("Name");
  }

  public void setName(String name)
  {
    _bbAttributes.setString("Name", name);
  }

  public String getHandle()
  {
    return _bbAttributes.getSafeString("Handle");
  }

  public void setHandle(String handle)
  {
    _bbAttributes.setString("Handle", handle);
  }

  public String getVendorId()
  {
    return _bbAttributes.getSafeString("VendorId");
  }

  public void setVendorId(String vendorId)
  {
    _bbAttributes.setString("VendorId", vendorId);
  }

  public String getVendorName()
  {
    return _bbAttributes.getSafeString("VendorName");
  }

  public void setVendorName(String vendorName)
  {
    _bbAttributes.setString("VendorName", vendorName);
  }

  public String getVendorURL()
  {
    return _bbAttributes.getSafeString("VendorURL");
  }

  public void setVendorURL(String vendorUrl)
  {
    _bbAttributes.setString("VendorURL", vendorUrl);
  }

  public String getVendorDescription()
  {
    return _bbAttributes.getSafeString("VendorDescription");
  }

  public void setVendorDescription(String vendorDescription)
  {
    _bbAttributes.setString("VendorDescription", vendorDescription);
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  public void setDescription(String description)
  {
    _bbAttributes.setString("Description", description);
  }

  public String getDefaultLocale()
  {
    return _bbAttributes.getSafeString("DefaultLocale");
  }

  public void setDefaultLocale(String defaultLocale)
  {
    _bbAttributes.setString("DefaultLocale", defaultLocale);
  }

  public String getHttpActionConfig()
  {
    return _bbAttributes.getSafeString("HttpActionConfig");
  }

  public void setHttpActionConfig(String action)
  {
    _bbAttributes.setString("HttpActionConfig", action);
  }

  public String getHttpActionRemove()
  {
    return _bbAttributes.getSafeString("HttpActionRemove");
  }

  public void setHttpActionRemove(String action)
  {
    _bbAttributes.setString("HttpActionRemove", action);
  }

  public Version getVersion()
  {
    return (Version) _bbAttributes.getObject("Version");
  }

  public void setVersion(Version version)
  {
    _bbAttributes.setObject("Version", version);
  }

  private boolean flag(String name)
  {
    // A missing Boolean counts as false.
    Boolean b = _bbAttributes.getSafeBoolean(name);
    return b != null && b.booleanValue();
  }

  public boolean isLegacyUi()
  {
    return flag("LegacyUi");
  }

  public void setLegacyUi(boolean legacyUi)
  {
    _bbAttributes.setBoolean("LegacyUi", legacyUi);
  }

  public boolean isHidden()
  {
    return flag("Hidden");
  }

  public void setHidden(boolean hidden)
  {
    _bbAttributes.setBoolean("Hidden", hidden);
  }

  /** @return whether the package was signed; null when not known */
  public Boolean isSigned()
  {
    return _bbAttributes.getSafeBoolean("Signed");
  }

  public void setSigned(boolean signed)
  {
    _bbAttributes.setBoolean("Signed", signed);
  }

  public ListenerAvailability getListener()
  {
    return (ListenerAvailability) _bbAttributes.getObject("Listener");
  }

  public void setListener(ListenerAvailability listener)
  {
    _bbAttributes.setObject("Listener", listener);
  }

  public Status getStatus()
  {
    return (Status) _bbAttributes.getObject("Status");
  }

  public void setStatus(Status status)
  {
    _bbAttributes.setObject("Status", status);
  }

  /** @return true if the plug-in's status is AVAILABLE */
  public boolean isAvailable()
  {
    return Status.AVAILABLE.equals(getStatus());
  }

  /** Sets the status to AVAILABLE or UNAVAILABLE. */
  public void isAvailable(boolean available)
  {
    // This overload sets the status rather than reading it; false gives UNAVAILABLE, never
    // INACTIVE.
    setStatus(available ? Status.AVAILABLE : Status.UNAVAILABLE);
  }

  public DeployType getDeployType()
  {
    return (DeployType) _bbAttributes.getObject("DeployType");
  }

  public void setDeployType(DeployType deployType)
  {
    _bbAttributes.setObject("DeployType", deployType);
  }

  /** The granted permissions in their stored (serialized) form. */
  public String getPermissionsString()
  {
    return _bbAttributes.getSafeString("PermissionsString");
  }

  public void setPermissionsString(String permissions)
  {
    _bbAttributes.setString("PermissionsString", permissions);
    // Drops the cached Permissions so the next getPermissions parses the new string.
    _permissions = null;
  }

  public Permissions getPermissions()
  {
    if (_permissions == null)
    {
      String s = getPermissionsString();
      // With no stored string the result is an empty Permissions. It stays cached until one of the
      // permission setters runs.
      _permissions = (s == null) ? new Permissions() : PermissionParser.parsePermissions(s);
    }
    return _permissions;
  }

  public void setPermissions(Permissions permissions)
  {
    // Sets the cache and the stored string together so they stay in step. A null argument clears
    // both.
    _permissions = permissions;
    _bbAttributes.setString("PermissionsString",
                            (permissions == null) ? null : PermissionParser.serializePermissions(permissions));
  }

  public PlugInManifest getManifest()
  {
    return _manifest;
  }

  public void setManifest(PlugInManifest manifest)
  {
    _manifest = manifest;
  }

  /** Checks the identity fields; problems are collected as {@link #getValidationWarnings() warnings}. */
  @Override
  public void validate()
  {
    // Starts a fresh list, so the warnings reflect only the latest run. validate adds warnings and
    // does not throw.
    _warnings = new ArrayList<ValidationWarning>();
    // One warning covers a missing vendor id, a missing handle, or both.
    if (getVendorId().length() == 0 || getHandle().length() == 0)
    {
      _warnings.add(new ValidationWarning("Building Block", "A Building Block needs a vendor id and a handle."));
    }
    if (getName().length() == 0)
    {
      _warnings.add(new ValidationWarning("Building Block", "Building Block " + getUniqueHandle() + " needs a name."));
    }
    if (getVersion() == null)
    {
      _warnings.add(new ValidationWarning("Building Block", "Building Block " + getUniqueHandle() + " needs a version."));
    }
  }

  public List<ValidationWarning> getValidationWarnings()
  {
    return Collections.unmodifiableList(_warnings);
  }

  /** The vendor id is the artifact group. */
  public String getGroup()
  {
    return getVendorId();
  }

  /** The handle is the artifact id. */
  public String getArtifactId()
  {
    return getHandle();
  }

  public Collection<Dependency> getDependencies()
  {
    // Without a manifest there are no dependencies; otherwise the manifest's own list is returned.
    return (_manifest == null) ? Collections.<Dependency>emptyList() : _manifest.getDependencies();
  }

  public boolean isCorrupt()
  {
    return Status.CORRUPT.equals(getStatus());
  }

  public boolean isDisabled()
  {
    // A CORRUPT plug-in is neither available nor disabled.
    return Status.INACTIVE.equals(getStatus()) || Status.UNAVAILABLE.equals(getStatus());
  }
}
