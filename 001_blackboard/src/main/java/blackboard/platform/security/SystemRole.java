package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.persist.SystemRoleEntitlementDbLoader;

/**
 * A system (administrative) role with the entitlements granted to it.
 */
@PublicAPI
public class SystemRole extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType(SystemRole.class);

  /** The built-in system roles and their identifiers. */
  public enum Ident
  {
    /**
     * The stored identifiers differ from the constant names, for example SystemAdmin against
     * "SYSTEM_ADMIN". Compare using getIdentifier(), never name().
     */
    SystemAdmin("SYSTEM_ADMIN"), SystemSupport("SYSTEM_SUPPORT"), CourseCreator("COURSE_CREATOR"),
    CourseSupport("COURSE_SUPPORT"), AccountAdmin("ACCOUNT_ADMIN"), Integration("INTEGRATION"), Portal("PORTAL"),
    Observer("OBSERVER"), Guest("GUEST"), User("USER"), None("NONE");

    private final String _identifier;

    private Ident(String identifier)
    {
      _identifier = identifier;
    }

    public String getIdentifier()
    {
      return _identifier;
    }

    public static boolean isSystemAdmin(String identifier)
    {
      // An exact, case-sensitive match; null gives false.
      return SystemAdmin._identifier.equals(identifier);
    }
  }

  /**
   * Not serialized, so after deserialization it is null again and gets reloaded on the next
   * getEntitlements call.
   */
  private transient EntitlementList _entitlements;

  public SystemRole()
  {
    // Every attribute is declared up front; IsRemovable starts false.
    _bbAttributes.setString("Identifier", null);
    _bbAttributes.setString("Name", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setBoolean("IsRemovable", false);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getIdentifier()
  {
    return _bbAttributes.getSafeString("Identifier");
  }

  public void setIdentifier(String identifier)
  {
    _bbAttributes.setString("Identifier", identifier);
  }

  public String getName()
  {
    return _bbAttributes.getSafeString("Name");
  }

  public void setName(String name)
  {
    _bbAttributes.setString("Name", name);
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  public void setDescription(String description)
  {
    _bbAttributes.setString("Description", description);
  }

  public boolean getIsRemovable()
  {
    Boolean b = _bbAttributes.getSafeBoolean("IsRemovable");
    // A missing value reads as not removable.
    return b != null && b.booleanValue();
  }

  public void setIsRemovable(boolean removable)
  {
    _bbAttributes.setBoolean("IsRemovable", removable);
  }

  /** @return the entitlements granted to the role, loaded on first use */
  public EntitlementList getEntitlements()
  {
    // Loaded once per instance. If loading fails, the error is logged and the list built so far,
    // possibly empty, is kept, and no later call retries.
    if (_entitlements == null)
    {
      EntitlementList list = new EntitlementList();
      try
      {
        for (RoleEntitlement re : SystemRoleEntitlementDbLoader.Default.getInstance().loadByRoleIdentifier(getIdentifier()))
        {
          // Only the uid is carried over; duplicate uids collapse through EntitlementList.add.
          list.add(new Entitlement(re.getEntitlementUid()));
        }
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Could not load entitlements of system role " + getIdentifier(), e);
      }
      _entitlements = list;
    }
    return _entitlements;
  }
}
