package blackboard.platform.security.persist.impl;

import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Loader for system roles. Only lookups by identifier are cached, under the "SystemRoleDbLoader"
 * loader name, which refreshCache uses to clear them.
 */
public class SystemRoleDbLoaderImpl extends NewBaseDbLoader<SystemRole> implements SystemRoleDbLoader
{
  /**
   * Loads an SystemRole by its internal id.
   * 
   * @param id
   * @return SystemRole
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * 
   */
  public SystemRole loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // A null connection is passed through so the base loader picks the connection itself.
    return loadById(id, null);
  }

  /**
   * Loads an SystemRole by its internal id for a given connection.
   * 
   * @param id
   * @param  con - a db connection
   * @return SystemRole
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * 
   */
  public SystemRole loadById(Id id, Connection con)
               throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( SystemRoleDbMap.MAP);
    query.addWhere("id",id);
    // Not cached, so every call reads the database even when the same role was cached by
    // identifier.
    return super.loadObject( query, con);
  }

  /**
   * Loads an SystemRole by its string identifier.
   * 
   * @param  strIdentifier - the String identifier
   * @return SystemRole
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * 
   */
  public SystemRole loadByIdentifier(String strIdentifier)
               throws KeyNotFoundException, PersistenceException
  {
    return loadByIdentifier(strIdentifier, null);
  }

  /**
   * Loads an SystemRole by its string identifier for a given connection.
   * 
   * @param  strIdentifier - the String identifier
   * @param  con - a db connection
   * @return SystemRole
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * 
   */
  public SystemRole loadByIdentifier(String strIdentifier, Connection con)
               throws KeyNotFoundException, PersistenceException
  {
    // The cache key is the loader name, the method name and the identifier, so a single identifier
    // maps to a single entry.
    CoreCache cache = CoreCache.getInstance();
    CacheKey ck = new CacheKey("SystemRoleDbLoader", "loadByIdentifier");
    ck.addParameter(strIdentifier);

    // A missing entry and a stored null are treated alike, so a miss always falls through to the
    // database.
    SystemRole value = (SystemRole)cache.getValue(ck);
    if (value != null)
    {
      return value; //Return value from cache
    }

    // The identifier is matched against the system_role column through the "Identifier" mapping.
    SimpleSelectQuery query = new SimpleSelectQuery( SystemRoleDbMap.MAP);
    query.addWhere("Identifier",strIdentifier);

    // If not loaded from cache, call super.loadObject
    value = super.loadObject( query, con);

    // Only a successful load reaches here, because a missing role throws before caching. The entry
    // remains until refreshCache clears this loader's entries.
    cache.addEntry(ck, value);

    return value;
  }

  /**
   * Loads the role with the associated system role.
   *
   * @param  sysRole the system role being loaded.
   * @return the role.
   */
  @Override
  public final SystemRole loadBySystemRole(User.SystemRole sysRole)
      throws KeyNotFoundException, PersistenceException
  {
    return loadBySystemRole(sysRole, null);
  }

  /**
   * Loads the role with the associated system role.
   *
   * @param  sysRole the system role being loaded.
   * @param  con database connection object.
   * @return the role.
   */
  @Override
  public final SystemRole loadBySystemRole(User.SystemRole sysRole, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // This goes through the cached identifier lookup, so a null sysRole throws before any query
    // runs.
    return loadByIdentifier(sysRole.getIdentifier(), con);
  }

  /**
   * A DbLoader routine which returns all SystemRole objects.
   * @return List of SystemRole objects.
   * @throws PersistenceException
   */
  public List<SystemRole> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  /**
   * No filter and no explicit ordering, so rows come back in whatever order the database returns.
   */
  public List<SystemRole> loadAll( Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRoleDbMap.MAP);
    return super.loadList( query, con);
  }

  /**
   * Loads all system roles except for guest, user, integration and observer
   * @return
   * @throws PersistenceException
   */
  public List<SystemRole> loadAllAdmin() throws PersistenceException
  {
    return loadAllAdmin(null);
  }

  /**
   * Loads all system roles except for guest, user, integration and observer
   * @param con
   * @return
   * @throws PersistenceException
   */
  public List<SystemRole> loadAllAdmin(Connection con) throws PersistenceException
  {
    // Each call adds one not-equals condition on system_role, so four roles are excluded.
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRoleDbMap.MAP);
    query.addNotEqualsWhere("Identifier", SystemRole.Ident.Guest.getIdentifier());
    query.addNotEqualsWhere("Identifier", SystemRole.Ident.User.getIdentifier());
    query.addNotEqualsWhere("Identifier", SystemRole.Ident.Integration.getIdentifier());
    query.addNotEqualsWhere("Identifier", SystemRole.Ident.Observer.getIdentifier());
    return super.loadList( query, con);
  }

  public List<SystemRole> loadAllManaged() throws PersistenceException
  {
    return loadAllManaged(null);
  }
  public List<SystemRole> loadAllManaged(Connection con) throws PersistenceException
  {
    // Integration and the two named admin identifiers are excluded here. Guest, User and Observer
    // are kept, unlike loadAllAdmin.
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRoleDbMap.MAP);
    query.addNotEqualsWhere("Identifier", SystemRole.Ident.Integration.getIdentifier());
    query.addNotEqualsWhere("Identifier", "BB_OUTCOMES_ADMIN");
    query.addNotEqualsWhere("Identifier", "BB_TEMPLATES_ADMIN");
    return super.loadList( query, con);
  }

  /**
   * Loads all removable SystemRole objects
   * @return List of SystemRole objects
   * @throws PersistenceException
   */
  public List<SystemRole> loadRemovable() throws PersistenceException
  {
    return loadRemovable(null);
  }

  public List<SystemRole> loadRemovable(Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRoleDbMap.MAP);
    // Only rows whose removable_ind column maps to true are returned.
    query.addWhere("IsRemovable", true);
    return super.loadList( query,con );
  }

  /**
   * Loads all SystemRole objects with a particular entitlement.
   * @param the entitlement
   * @return List of SystemRole objects.
   * @throws PersistenceException
   */
  public List<SystemRole> loadWithEntitlement(String uid) throws PersistenceException
  {
    return loadWithEntitlement(uid, null);
  }

  /**
   * A hand-written join, because SimpleSelectQuery reads a single table. It returns each role
   * linked to the entitlement uid.
   */
  private static class LoadWithEntitlementQuery extends UnmarshallSelectQuery
  {
    final String _uid;

    public LoadWithEntitlementQuery(String uid)
    {
      _uid = uid;
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
                     justification = "Strings come from our internal framework")
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      // Columns are taken from the map with the "sr" alias, so the unmarshaller must use the same
      // alias.
      sql.append("SELECT " + SystemRoleDbMap.MAP.getSelectColumnListSql("sr"));
      sql.append(" FROM " + SystemRoleDbMap.MAP.getTableName() + " sr,");
      sql.append("      " + SystemRoleEntitlementDbMap.MAP.getTableName() + " sre");
      sql.append(" WHERE sr.system_role = sre.system_role");
      sql.append("   AND sre.entitlement_uid = ?");
      // Results are sorted by role identifier, so callers get a stable order.
      sql.append(" ORDER BY sr.system_role");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // The uid is bound as a parameter rather than joined into the SQL text.
      DbUtil.setString(stmt, 1, _uid);

      return stmt;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The "sr" prefix must match the alias used in the select list above.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(SystemRoleDbMap.MAP, "sr");
      return um;
    }
  }

  public List<SystemRole> loadWithEntitlement(String uid, Connection con) throws PersistenceException
  {
    LoadWithEntitlementQuery query = new LoadWithEntitlementQuery(uid);
    return super.loadList(query, con);
  }

  @Override
  public void refreshCache()
  {
    // This removes every cache entry keyed under "SystemRoleDbLoader", which includes all cached
    // loadByIdentifier results.
    FilterCacheByLoader filter = new FilterCacheByLoader("SystemRoleDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  /**
   * @see blackboard.persist.Loader#getCacheFileName()
   */
  public String getCacheFileName()
  {
    return "system_roles_hashref.db";
  }
}
