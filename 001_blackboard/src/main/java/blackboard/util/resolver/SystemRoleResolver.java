/*
 * Turns a system_role token's method, a system role field name, into that role's display name
 * loaded from the database. A suffix can ask for the name lowercased in the current locale.
 */
package blackboard.util.resolver;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbLoader;

import java.util.Locale;

/**
 * Look up tokens that are system roles.
 * <p>
 * Resolver: [_system_role.xxx_] where xxx is a possible system role
 *
 */

public class SystemRoleResolver implements ResolverComponent {
  public SystemRoleResolver() {}

  public String[] getKeys() {
	  return new String[]{"system_role"};
  }
  
  public String resolve(String method, String[] attributes) {
	// A _lowerCase suffix asks for lowercase output. replace removes every occurrence of it, so
	// admin_lowerCase looks up admin.
	boolean lowerCase = method.endsWith("_lowerCase");
	if(lowerCase){
		method = method.replace("_lowerCase", "");
	}
    String role = method;
    String roleLabel = EMPTY_STRING;
    // str starts as the role name with the suffix removed, so a PersistenceException returns that
    // name instead of a label.
    String str = method;
    try{
  	  SystemRoleDbLoader loader = SystemRoleDbLoader.Default.getInstance();
  	  User.SystemRole systemRole = User.SystemRole.fromFieldName(role);
  	  SystemRole roleDefinition = loader.loadBySystemRole(systemRole);
  	  roleLabel = roleDefinition.getName();
  	  Locale locale = LocaleManagerFactory.getInstance().getLocale().getLocaleObject();
  	  str = lowerCase? roleLabel.toLowerCase(locale) : roleLabel;
    } catch (PersistenceException e){
    	// fall back to the role name itself
    }
    
    return str;
  }
}
