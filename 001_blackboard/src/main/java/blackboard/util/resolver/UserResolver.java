/*
 * Resolves attributes of one user into strings, under the keys given to the constructor or "user"
 * by default. resolve compares the method name, ignoring case, against a fixed set of names. It
 * reads each value from the user, the locale manager or the portal role loader. A null user, an
 * unrecognised name or a missing role yields null, and a role loader failure is rethrown as a
 * RuntimeException.
 */
package blackboard.util.resolver;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Iterator;
import java.util.List;

/**
 * This implementation uses a User as the data source for resolving values.
 */
public class UserResolver implements ResolverComponent
{
  private User _user = null;

  private final String[] _keys;

  private final static String[] DEFAULT_KEYS = { "user" };

  public UserResolver(User user)
  {
    this(DEFAULT_KEYS, user);
  }

  public UserResolver(String[] keys, User user)
  {
    _user = user;
    _keys = keys;
  }

  @Override
  public String[] getKeys()
  {
    return _keys;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    // With no user, every method falls through to the final null.
    if (_user != null)
    {
      if (method.equalsIgnoreCase("pk_string"))
      {
        return _user.getId().toExternalString();
      }
      else if (method.equalsIgnoreCase("user_id") || method.equalsIgnoreCase("id"))
      {
        return _user.getUserName();
      }
      else if (method.equalsIgnoreCase("batch_uid"))
      {
        return _user.getBatchUid();
      }
      else if (method.equalsIgnoreCase("locale"))
      {
        // Starts from the default locale's identifier and keeps it only when the user has no
        // locale of its own.
        String locale = LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
        if (_user.getLocale() != null)
        {
          locale = _user.getLocale();
        }
        return locale;
      }
      else if (method.equalsIgnoreCase("role"))
      {
        User.SystemRole r = _user.getSystemRole();
        if (r != null)
        {
          // When the user has no system role, control falls through to the null return below.
          return r.getIdentifier();
        }
      }
      else if (method.equalsIgnoreCase("institution_role") || method.equalsIgnoreCase("primary_institution_role"))
      {
        try
        {
          PortalRoleDbLoader pl = PortalRoleDbLoader.Default.getInstance();
          // Both names are aliases for the primary role; a user without one resolves to null
          // rather than an error.
          PortalRole r = pl.loadPrimaryRoleByUserId(_user.getId());
          if (r == null)
          {
            return null;
          }
          return r.getRoleID();
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }

      }
      else if (method.equalsIgnoreCase("secondary_institution_role"))
      {
        StringBuilder strRoles = new StringBuilder();
        try
        {
          PortalRoleDbLoader pl = PortalRoleDbLoader.Default.getInstance();
          List<PortalRole> roles = pl.loadSecondaryRolesByUserId(_user.getId());
          Iterator<PortalRole> itr = roles.iterator();
          while (itr.hasNext())
          {
            PortalRole r = itr.next();
            // Each id is followed by ", ", so roles A and B give "A, B, " with a trailing
            // separator, and no roles gives an empty string.
            strRoles.append(r.getRoleID() + ", ");
          }
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
        return strRoles.toString();
      }
      else if (method.equalsIgnoreCase("full_name"))
      {
        // The name is formatted with the locale returned by the locale manager, not with the value
        // the "locale" method resolves.
        return LocaleManagerFactory.getInstance().getLocale().formatName(_user, BbLocale.Name.DEFAULT);
      }
    }
    return null;
  }

}
