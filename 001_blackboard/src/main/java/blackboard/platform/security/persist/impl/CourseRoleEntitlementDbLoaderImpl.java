/*
 * Reads course role entitlement rows, the links between a role identifier and an entitlement uid,
 * through CourseRoleEntitlementDbMap and the NewBaseDbLoader base. Lookups filter on the mapped
 * properties "id", "roleIdentifier" and "entitlementUid"; single-row lookups use loadObject and
 * declare KeyNotFoundException, while list lookups use loadList. Each overload without a
 * connection passes null to its connection-taking twin. Nothing is cached here, so every call
 * reaches the database except a batch lookup given no uids.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.persist.CourseRoleEntitlementDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CourseRoleEntitlementDbLoaderImpl extends NewBaseDbLoader<RoleEntitlement> 
  implements CourseRoleEntitlementDbLoader
{

/*
 * (non-Javadoc)
 * 
 * @see blackboard.platform.security.persist.CourseRoleEntitlementDbLoader#loadById(blackboard.persist.Id)
 */
  @Override
  public RoleEntitlement loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, (Connection)null);
  }

/*
 * (non-Javadoc)
 * 
 * @see
 * blackboard.platform.security.persist.CourseRoleEntitlementDbLoader#loadById(blackboard.persist
 * .Id, java.sql.Connection)
 */
  @Override
  public RoleEntitlement loadById(Id id, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // Matches the primary key property, so a single row is expected.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP);
    query.addWhere("id", id);

    return super.loadObject(query, con);
  }

/*
 * (non-Javadoc)
 * 
 * @see blackboard.platform.security.persist.CourseRoleEntitlementDbLoader#loadByRoleIdentifier(java
 * .lang.String)
 */
  @Override
  public List<RoleEntitlement> loadByRoleIdentifier(String strRoleIdentifier) throws PersistenceException
  {
    return loadByRoleIdentifier(strRoleIdentifier, (Connection)null);
  }

/*
 * (non-Javadoc)
 * 
 * @see blackboard.platform.security.persist.CourseRoleEntitlementDbLoader#loadByEntitlementId(java
 * .lang.String)
 */
  @Override
  public List<RoleEntitlement> loadByEntitlementId(String uid) throws PersistenceException
  {
    return loadByEntitlementId(uid, (Connection)null);
  }
  

  /**
   * Loads the course role entitlements for all passed entitlement identifier keys.
   * Empty list returned if no keys are passed.
   */
  @Override
  public List<RoleEntitlement> loadByEntitlementIds(Set<String> uid) throws PersistenceException
  {
	    return loadByEntitlementIds(uid, (Connection)null);
  } 

/*
 * (non-Javadoc)
 * 
 * @see blackboard.platform.security.persist.CourseRoleEntitlementDbLoader#
 * loadByRoleIdentifierAndEntitlement(java.lang.String, java.lang.String)
 */
  @Override
  public RoleEntitlement loadByRoleIdentifierAndEntitlement(String strRoleIdentifier, String uid)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByRoleIdentifierAndEntitlement(strRoleIdentifier, uid, (Connection)null);
  }

/*
 * (non-Javadoc)
 * 
 * @see
 * blackboard.platform.security.persist.CourseRoleEntitlementDbLoader#loadByRoleIdentifier(java
 * .lang.String, java.sql.Connection)
 */
  @Override
  public List<RoleEntitlement> loadByRoleIdentifier(String strRoleIdentifier, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP);
    // Returns every entitlement link of that role as a list, without loadObject's single-row
    // requirement.
    query.addWhere("roleIdentifier", strRoleIdentifier);

    return super.loadList(query, con);
  }

/*
 * (non-Javadoc)
 * 
 * @see
 * blackboard.platform.security.persist.CourseRoleEntitlementDbLoader#loadByEntitlementId(java
 * .lang.String, java.sql.Connection)
 */
  @Override
  public List<RoleEntitlement> loadByEntitlementId(String uid, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP);
    // The inverse of loadByRoleIdentifier: every role link that grants this one entitlement uid.
    query.addWhere("entitlementUid", uid);

    return super.loadList(query, con);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.security.persist.CourseRoleEntitlementDbLoader#loadByEntitlementIds(java
   * .util.Set, java.sql.Connection)
   */
  @Override
   public List<RoleEntitlement> loadByEntitlementIds(Set<String> uid, Connection con) throws PersistenceException
   {
	 // A null set, as well as an empty one, returns this fresh modifiable list without building
	 // any SQL, because an IN condition needs at least one value.
	 List<RoleEntitlement> emptyList = new ArrayList<RoleEntitlement>();    
	   
     // The "cre" alias given to the query must match the one the criterion builder uses, so the IN
     // condition refers to this query's table.
     SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP, "cre");
     Criteria criteria = query.getCriteria();
     CriterionBuilder builder = criteria.createBuilder("cre");
     
     boolean runQuery  = false;
     
     if ( uid != null && uid.size() > 0 )
     {
    	runQuery = true;
    	
	    // Every uid becomes one IN value, for example {"a","b"} filters entitlementUid IN
	    // ('a','b'); since the input is a Set, no value repeats.
	    Object[] entitlements = uid.toArray();
	    	 
	    criteria.add( builder.in("entitlementUid", entitlements));
     }
     
     // runQuery is true exactly when the set was non-null and non-empty, so this branch and the
     // earlier check always agree.
     if ( runQuery )
     {     
        return super.loadList(query, con);
     }
     return emptyList;
   }

/*
 * (non-Javadoc)
 * 
 * @see blackboard.platform.security.persist.CourseRoleEntitlementDbLoader#
 * loadByRoleIdentifierAndEntitlement(java.lang.String, java.lang.String, java.sql.Connection)
 */
  @Override
  public RoleEntitlement loadByRoleIdentifierAndEntitlement(String strRoleIdentifier, String uid,
      Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP);
    // Both filters together pick the link between this role and this entitlement; loadObject
    // declares KeyNotFoundException for the case where none exists.
    query.addWhere("roleIdentifier", strRoleIdentifier);
    query.addWhere("entitlementUid", uid);

    return super.loadObject(query, con);
  }

}
