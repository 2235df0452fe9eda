package blackboard.util.resolver;

import blackboard.base.NestedRuntimeException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.LicenseUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * A simple resolver for certain pieces of system registry information.
 * <p>
 * Resolver: [_system.key_]
 * <ul>
 * <li><b>release_number</b> : The build number</li>
 * <li><b>sysadmin_email_designate</b>, <b>local_institution_name</b>, <b>register_name</b> :
 * The system registry values of the same name</li>
 * </ul>
 * <p>
 * Resolver: [_system.site_id_]
 * <ul>
 * <li>The hostname of the current virtual host</li>
 * </ul>
 */

public class SystemRegistryResolver implements ResolverComponent
{
  private final Set<String> _supportedRegKeys;

  public SystemRegistryResolver()
  {
    _supportedRegKeys = new HashSet<String>();
    // Lookup keys are compared lower-cased, so entries added here must be lower case to ever
    // match.
    _supportedRegKeys.add(SystemRegistryUtil.SystemInfoRegistryKey.release_number.name());
    _supportedRegKeys.add("sysadmin_email_designate");
    _supportedRegKeys.add("local_institution_name");
    _supportedRegKeys.add("register_name");
  }

  public String[] getKeys()
  {
    return new String[] { "system" };
  }

  public String resolve(String method, String[] attributes)
  {
    try
    {
      // Registry lookups use the lower-cased name. For example, "Register_Name" reads
      // register_name.
      String regKey = method.toLowerCase();
      if(_supportedRegKeys.contains(regKey))
      {
        if(StringUtil.isEqual(regKey, SystemRegistryUtil.SystemInfoRegistryKey.release_number
            .name()))
        {
          return LicenseUtil.getBuildNumber();
        }
        else
        {
          return SystemRegistryUtil.getString(regKey, null);
        }
      }
      else if("site_id".equalsIgnoreCase(method))
      {
        // Site_id is checked only when the name is not one of the registry keys.
        return ContextManagerFactory.getInstance().getContext().getVirtualHost().getHostname();
      }
    }
    catch(KeyNotFoundException knfe)
    {
      // Don't worry about this one, just return null
      return null;
    }
    catch(PersistenceException pe)
    {
      throw new NestedRuntimeException(pe);
    }

    return null;
  }
}
