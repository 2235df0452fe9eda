package blackboard.platform.security.impl;

import blackboard.base.InitializationException;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainAdminView;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.DomainDef;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainStatistics;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.portal.data.Module;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Domain manager of the platform: domains are rows of the domain table, their administrators rows
 * of domain_admin (a user, a domain and a system role identifier). The collections of a domain
 * (courses, organizations, users, tabs, modules) are kept by the collection classes; an object's
 * domains are read from those collection tables.
 *
 * The administrator views are addressed the way their callers pass them: the domain by its id's
 * external string, the administrators by user name, the roles by system role identifier.
 */
public class DomainManagerImpl implements DomainManager, CorePlatformService, SingletonService
{
  /**
   * The platform registers this service under DomainManager, so callers must look it up by that
   * interface and not by this class.
   */
  public Class<?> getServiceInterface()
  {
    return DomainManager.class;
  }

  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
  }

  public void serviceStartup() throws BbServiceException
  {
  }

  public void serviceShutdown() throws BbServiceException
  {
  }

  /**
   * When excludeManual is true, domains with the manual flag set are left out. The result is
   * always sorted by domain name.
   */
  public List<Domain> getDomains(boolean excludeManual) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    if (excludeManual)
    {
      query.addWhere(DomainDef.IS_MANUAL, Boolean.FALSE);
    }
    query.addOrderBy(DomainDef.NAME);
    return loadList(query);
  }

  /**
   * The rows come back sorted by name without their administrator counts. The counts are filled in
   * afterwards from one grouped query that covers every domain.
   */
  public List<DomainStatistics> getDomainStatistics(boolean excludeManual) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.STATISTICS_MAP);
    if (excludeManual)
    {
      query.addWhere(DomainDef.IS_MANUAL, Boolean.FALSE);
    }
    query.addOrderBy(DomainDef.NAME);
    List<DomainStatistics> result = loadList(query);
    AdminCountQuery counts = new AdminCountQuery();
    run(counts);
    for (DomainStatistics stats : result)
    {
      // A domain with no domain_admin rows has no entry in the count map, so it is given 0 rather
      // than null.
      Integer count = counts._counts.get(stats.getId());
      stats.getBbAttributes().setInteger(DomainDef.ADMIN_COUNT, null == count ? 0 : count);
    }
    return result;
  }

  public Domain saveDomain(String name, String batchUid, String description, String isManual)
      throws PersistenceException
  {
    Domain domain = new Domain();
    domain.setName(name);
    domain.setBatchUid(batchUid);
    domain.setDescription(description);
    // "Y" or "y", and "true" in any letter case, mark the domain manual. Any other text, including
    // null, leaves it not manual.
    domain.setManual(Boolean.valueOf("Y".equalsIgnoreCase(isManual) || Boolean.parseBoolean(isManual)));
    saveDomain(domain);
    return domain;
  }

  public void saveDomain(Domain domain) throws PersistenceException
  {
    // A domain whose id is already a valid primary key is updated in place. Any other domain is
    // inserted as a new row.
    if (Id.isValidPkId(domain.getId()))
    {
      run(new UpdateQuery(DomainDbMap.MAP, domain));
    }
    else
    {
      run(new InsertQuery(DomainDbMap.MAP, domain));
    }
  }

  public void removeDomain(Domain domain) throws PersistenceException
  {
    // The administrator rows of the domain are deleted before the domain row itself. This way no
    // domain_admin row is left naming a domain that is gone.
    DeleteProcedureQuery admins = new DeleteProcedureQuery(DomainAdminDbMap.MAP);
    admins.addParameter("domainId", domain.getId());
    run(admins);
    DeleteProcedureQuery query = new DeleteProcedureQuery(DomainDbMap.MAP);
    query.addParameter("id", domain.getId());
    run(query);
  }

  public void removeDomains(String[] domains) throws PersistenceException
  {
    for (String domainId : domains)
    {
      // removeDomain reads nothing from the domain but its id, so a Domain with only the id set is
      // enough here.
      Domain domain = new Domain();
      domain.setId(toDomainId(domainId));
      removeDomain(domain);
    }
  }

  public Domain getDomain(String domainName) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    query.addWhere(DomainDef.NAME, domainName);
    return loadFirst(query);
  }

  public Domain getDomainByBatchUid(String batchUid) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    query.addWhere(DomainDef.BATCH_UID, batchUid);
    return loadFirst(query);
  }

  public boolean domainExists(String name) throws PersistenceException
  {
    // A null result from getDomain is taken to mean there is no domain with that name.
    return null != getDomain(name);
  }

  public void saveDomainAdminView(String domainExternalId, String[] userNames, String[] roleNames) throws PersistenceException
  {
    // No leading role is passed, so only the roles listed in roleNames are granted.
    saveDomainAdminView(domainExternalId, userNames, null, roleNames);
  }

  /**
   * Makes each named user an administrator of the domain with the role and each of the further
   * roles; pairings that exist already are kept as they are.
   */
  public void saveDomainAdminView(String domainExternalId, String[] userNames, String roleName, String[] otherRoleNames)
      throws PersistenceException
  {
    Id domainId = toDomainId(domainExternalId);
    // The LinkedHashSet keeps the given order of the roles. A role that appears twice, or in both
    // arguments, is inserted only once. A null roleName or a null otherRoleNames is simply
    // skipped.
    Set<String> roles = new LinkedHashSet<String>();
    if (null != roleName)
    {
      roles.add(roleName);
    }
    if (null != otherRoleNames)
    {
      for (String role : otherRoleNames)
      {
        roles.add(role);
      }
    }
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    for (String userName : userNames)
    {
      User user = userLoader.loadByUserName(userName);
      // The roles the user already holds in the domain are read once per user. Only the missing
      // user and role pairings are inserted. No existing row is ever changed or removed.
      Set<String> held = new HashSet<String>();
      for (DomainAdmin admin : loadAdmins(user.getId(), domainId))
      {
        held.add(admin.getRole());
      }
      for (String role : roles)
      {
        if (!held.contains(role))
        {
          DomainAdmin admin = new DomainAdmin();
          admin.setUserId(user.getId());
          admin.setDomainId(domainId);
          admin.setRole(role);
          run(new InsertQuery(DomainAdminDbMap.MAP, admin));
        }
      }
    }
  }

  public List<DomainAdminView> getDomainAdminViewList(String domainExternalId) throws PersistenceException
  {
    Id domainId = toDomainId(domainExternalId);
    // The LinkedHashMap keeps users in the order of their first domain_admin row. Each user then
    // gets a single view that holds all of that user's roles.
    Map<Id, List<SystemRole>> rolesByUser = new LinkedHashMap<Id, List<SystemRole>>();
    for (DomainAdmin admin : loadAdmins(null, domainId))
    {
      List<SystemRole> roles = rolesByUser.get(admin.getUserId());
      if (null == roles)
      {
        roles = new ArrayList<SystemRole>();
        rolesByUser.put(admin.getUserId(), roles);
      }
      addRole(roles, admin);
    }
    List<DomainAdminView> result = new ArrayList<DomainAdminView>();
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    for (Map.Entry<Id, List<SystemRole>> e : rolesByUser.entrySet())
    {
      result.add(newView(userLoader.loadById(e.getKey()), e.getValue(), domainId));
    }
    return result;
  }

  /**
   * @return the view of the named user's roles in the domain, or null when the user administers
   *         nothing there
   */
  public DomainAdminView getDomainAdminView(String userName, String domainExternalId) throws PersistenceException
  {
    Id domainId = toDomainId(domainExternalId);
    User user;
    // An unknown user name yields null, the same result as a user who holds no role in the domain.
    try
    {
      user = UserDbLoader.Default.getInstance().loadByUserName(userName);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
    List<SystemRole> roles = new ArrayList<SystemRole>();
    for (DomainAdmin admin : loadAdmins(user.getId(), domainId))
    {
      addRole(roles, admin);
    }
    return roles.isEmpty() ? null : newView(user, roles, domainId);
  }

  /**
   * This counts distinct domains. A user with two roles in the same domain counts that domain
   * once.
   */
  public int getAdministeredDomainCount(Id userId) throws PersistenceException
  {
    Set<Id> domains = new HashSet<Id>();
    for (DomainAdmin admin : loadAdmins(userId, null))
    {
      domains.add(admin.getDomainId());
    }
    return domains.size();
  }

  /**
   * The list is empty when no domain is marked default. A lookup failure on the user name is not
   * caught here.
   */
  public List<SystemRole> getDefaultDomainRolesForUser(String userName) throws PersistenceException
  {
    List<SystemRole> roles = new ArrayList<SystemRole>();
    Domain domain = getDefaultDomain();
    if (null == domain)
    {
      return roles;
    }
    User user = UserDbLoader.Default.getInstance().loadByUserName(userName);
    for (DomainAdmin admin : loadAdmins(user.getId(), domain.getId()))
    {
      addRole(roles, admin);
    }
    return roles;
  }

  /**
   * Removes the given users (ids as external strings) as administrators of the domain.
   */
  public void removeDomainAdmins(String domainExternalId, String[] userIds) throws PersistenceException, ValidationException
  {
    // Each user id arrives as an external string and gets its own delete call, scoped to this
    // domain and that user.
    Id domainId = toDomainId(domainExternalId);
    for (String user : userIds)
    {
      DeleteProcedureQuery query = new DeleteProcedureQuery(DomainAdminDbMap.MAP);
      query.addParameter("domainId", domainId);
      query.addParameter("userId", Id.generateId(User.DATA_TYPE, user));
      run(query);
    }
  }

  public List<DomainAdmin> getUserDomainAdmins(Id userId) throws PersistenceException
  {
    return getUserDomainAdmins(userId, false);
  }

  /**
   * @param includeCustom when false, entries with a custom (removable) system role are left out
   */
  public List<DomainAdmin> getUserDomainAdmins(Id userId, boolean includeCustom) throws PersistenceException
  {
    // When includeCustom is false, only rows with a non-removable system role are kept. Rows whose
    // system role is null are dropped too.
    List<DomainAdmin> result = new ArrayList<DomainAdmin>();
    for (DomainAdmin admin : loadAdmins(userId, null))
    {
      SystemRole role = admin.getSystemRole();
      if (includeCustom || (null != role && !role.getIsRemovable()))
      {
        result.add(admin);
      }
    }
    return result;
  }

  public List<Domain> getDomainsForSystemRole(SystemRole role) throws PersistenceException
  {
    // The domain_admin.system_role column is compared with the role's identifier string, which is
    // bound as a String.
    return loadList(new DomainSubQuery("domain_admin", "system_role", role.getIdentifier()));
  }

  public List<Domain> getDomainsForObject(Identifiable object) throws PersistenceException
  {
    List<Domain> result = new ArrayList<Domain>();
    // A course is looked up in both the course and the organization collections. Each list comes
    // back sorted by name. A domain already found in an earlier table is not added a second time,
    // so the result is sorted by name only within each table.
    for (String[] tableAndColumn : getCollectionTables(object))
    {
      List<Domain> domains = loadList(new DomainSubQuery(tableAndColumn[0], tableAndColumn[1], object.getId()));
      for (Domain domain : domains)
      {
        if (!result.contains(domain))
        {
          result.add(domain);
        }
      }
    }
    return result;
  }

  public List<SystemRole> getEffectiveRoles(Id userId, Identifiable object) throws PersistenceException
  {
    // Custom roles are included here, so they count toward the effective roles.
    return getEffectiveRoles(getUserDomainAdmins(userId, true), object);
  }

  public List<SystemRole> getEffectiveRoles(List<DomainAdmin> domainAdmins, Identifiable object)
      throws PersistenceException
  {
    // A role counts only when its administrator row is for a domain whose collections hold the
    // object. Each role is listed once, and rows with a null role are skipped.
    Set<Id> domainIds = new HashSet<Id>();
    for (Domain domain : getDomainsForObject(object))
    {
      domainIds.add(domain.getId());
    }
    List<SystemRole> roles = new ArrayList<SystemRole>();
    for (DomainAdmin admin : domainAdmins)
    {
      if (domainIds.contains(admin.getDomainId()))
      {
        addRole(roles, admin);
      }
    }
    return roles;
  }

  /**
   * @return the domain marked default, or null when there is none
   */
  public Domain getDefaultDomain() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    query.addWhere(DomainDef.IS_DEFAULT, Boolean.TRUE);
    return loadFirst(query);
  }

  public void calculateCollections(DomainCollection.Type collectionType) throws PersistenceException
  {
    // Manual domains are skipped, and so are domains that have no collection of the given type.
    for (Domain domain : getDomains(true))
    {
      DomainCollection collection = domain.getCollection(collectionType);
      if (null != collection)
      {
        collection.calculate();
      }
    }
  }

  /**
   * @return the collection tables (table, object column) that can hold the object
   */
  private static List<String[]> getCollectionTables(Identifiable object)
  {
    List<String[]> tables = new ArrayList<String[]>();
    // Course ids are matched in both the course and organization collection tables, since both key
    // on course_main_pk1. Any data type other than course, user or module falls through to the tab
    // table.
    if (Course.DATA_TYPE.equals(object.getDataType()))
    {
      tables.add(new String[] { "domain_course_coll", "course_main_pk1" });
      tables.add(new String[] { "domain_organization_coll", "course_main_pk1" });
    }
    else if (User.DATA_TYPE.equals(object.getDataType()))
    {
      tables.add(new String[] { "domain_user_coll", "user_pk1" });
    }
    else if (Module.DATA_TYPE.equals(object.getDataType()))
    {
      tables.add(new String[] { "domain_module", "module_pk1" });
    }
    else
    {
      tables.add(new String[] { "domain_tab", "tab_pk1" });
    }
    return tables;
  }

  private static DomainAdminView newView(User user, List<SystemRole> roles, Id domainId)
  {
    List<String> domainIds = new ArrayList<String>();
    // The view carries only this one domain, as its external id string.
    domainIds.add(domainId.toExternalString());
    return new DomainAdminView(user, roles, null, domainIds);
  }

  private static void addRole(List<SystemRole> roles, DomainAdmin admin)
  {
    SystemRole role = admin.getSystemRole();
    // Role order is kept, a role already in the list is not added again, and a null role is
    // ignored.
    if (null != role && !roles.contains(role))
    {
      roles.add(role);
    }
  }

  private static Id toDomainId(String externalId) throws PersistenceException
  {
    // The external string is read as an id of the Domain data type.
    return Id.generateId(Domain.DATA_TYPE, externalId);
  }

  private List<DomainAdmin> loadAdmins(Id userId, Id domainId) throws PersistenceException
  {
    // A null userId or domainId drops that filter. With both null, every domain_admin row is
    // loaded.
    SimpleSelectQuery query = new SimpleSelectQuery(DomainAdminDbMap.MAP);
    if (null != userId)
    {
      query.addWhere("userId", userId);
    }
    if (null != domainId)
    {
      query.addWhere("domainId", domainId);
    }
    return loadList(query);
  }

  private static BbPersistenceManager getPersistenceManager()
  {
    return PersistenceServiceFactory.getInstance().getDbPersistenceManager();
  }

  private static void run(blackboard.persist.impl.Query query) throws PersistenceException
  {
    getPersistenceManager().runDbQuery(query);
  }

  @SuppressWarnings("unchecked")
  private static <T> List<T> loadList(SelectQuery query) throws PersistenceException
  {
    run(query);
    // The results are copied into a new list, so callers may change the list without touching the
    // query's own results.
    return new ArrayList<T>(query.getResults());
  }

  @SuppressWarnings("unchecked")
  private static <T> T loadFirst(SelectQuery query) throws PersistenceException
  {
    run(query);
    // The cast is unchecked. The caller's type must match the object map the query was built on.
    return (T) query.getResult();
  }

  /**
   * Loads the domains that a row of the table names for the value of the column.
   */
  private static class DomainSubQuery extends UnmarshallSelectQuery
  {
    /**
     * The table and column are written straight into the SQL text, and only the value is bound as
     * a parameter. Callers pass fixed names, as getCollectionTables and getDomainsForSystemRole
     * do.
     */
    private final String _table;
    private final String _column;
    private final Object _value;

    DomainSubQuery(String table, String column, Object value)
    {
      _table = table;
      _column = column;
      _value = value;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias "d" must match the alias used for the domain table in prepareStatement, or the
      // columns will not unmarshal.
      return new DbBbObjectMapUnmarshaller(DomainDbMap.MAP, "d");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      DbObjectMap map = DomainDbMap.MAP;
      // For a user id the SQL reads: select the domain columns from the domain table d where d.pk1
      // is in (select c.domain_pk1 from domain_user_coll c where c.user_pk1 = ?), ordered by name.
      String sql = "select " + map.getSelectColumnListSql("d") + " from " + map.getTableName() + " d where d.pk1 in"
                   + " (select c.domain_pk1 from " + _table + " c where c." + _column + " = ?) order by d.name";
      PreparedStatement stmt = con.prepareStatement(sql);
      // An Id is bound through Bb5Util. Any other value must be a String, or the cast fails.
      if (_value instanceof Id)
      {
        Bb5Util.setId(stmt, 1, (Id) _value);
      }
      else
      {
        stmt.setString(1, (String) _value);
      }
      return stmt;
    }
  }

  /**
   * Counts the distinct administrators of each domain.
   */
  private static class AdminCountQuery extends SelectQuery
  {
    /**
     * Keyed by domain id. A domain with no administrators has no entry.
     */
    private final Map<Id, Integer> _counts = new HashMap<Id, Integer>();

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Users are counted distinctly, so a user holding three roles in a domain adds 1 to its
      // count, not 3.
      return con.prepareStatement("select domain_pk1, count(distinct user_pk1) from domain_admin group by domain_pk1");
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      _counts.put(Bb5Util.unmarshallId(rst, 1, Domain.DATA_TYPE, getContainer()), rst.getInt(2));
    }
  }
}
