/*
 * Records that a user administers a domain under a role identifier, storing both ids and the role
 * string in the attribute map. When no SystemRole object is attached, it resolves the full role
 * lazily from that string.
 */
package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.platform.security.persist.SystemRoleDbLoader;

@Cacheable
public class DomainAdmin extends BbObject
{
  private static final long serialVersionUID = -8970000965775630454L;
  
  public static final DataType DATA_TYPE = new DataType(DomainAdmin.class);

  @Override
  public DataType getDataType() {
    return DATA_TYPE;
  }
  
  public DomainAdmin() {
    _bbAttributes.setId("userId", Id.UNSET_ID);
    _bbAttributes.setId("domainId", Id.UNSET_ID);
    _bbAttributes.setString("roleId", null);
    _bbAttributes.setBbObject("systemRole", null);
  }
  
  public void setUserId(Id id) {
    _bbAttributes.setId("userId", id);
  }
  
  public Id getUserId() {
    return _bbAttributes.getId("userId");
  }
  
  public void setDomainId(Id id) {
    _bbAttributes.setId("domainId", id);
  }
  
  public Id getDomainId() {
    return _bbAttributes.getId("domainId");
  }
  
  public void setRole(String id) {
    _bbAttributes.setString("roleId", id);
  }
  
  public String getRole() {
    return _bbAttributes.getString("roleId");
  }
  
  /**
   * Returns the attached role if present. Otherwise it loads the role by its identifier string on
   * each call without storing the result, so repeated calls repeat the lookup, and a load failure
   * yields null.
   */
  public SystemRole getSystemRole() {
    SystemRole role = (SystemRole)_bbAttributes.getBbObject("systemRole");
    if(null == role) {
      try {
        role = SystemRoleDbLoader.Default.getInstance().loadByIdentifier(getRole());
      } catch(PersistenceException e) {
        // role stays null when it cannot be loaded
      }
    }
    return role;
  }
  
}
