/*
 * Loads ModuleGroup objects through ModuleGroupDbMap: by id, by portal role, as the everyone
 * group, all of them in id order, or by module through a hand-written join. Each lookup has an
 * overload without a Connection that passes null to the Connection overload. That overload builds
 * a query and hands it to the inherited loadObject for single results or loadList for lists.
 * refreshCache clears CoreCache entries filtered by this loader's name.
 */
package blackboard.portal.persist.impl;

import blackboard.data.user.User;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.persist.ModuleGroupDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class ModuleGroupDbLoaderImpl extends NewBaseDbLoader<ModuleGroup> implements ModuleGroupDbLoader
{
  public ModuleGroup loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }
    
  public ModuleGroup loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleGroupDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);    
  }
    
  @Deprecated
  public ModuleGroup loadByInstRole(User.InstRole role) throws KeyNotFoundException, PersistenceException
  {
    return loadByInstRole(role, null);
  }
    
  @Deprecated
  public ModuleGroup loadByInstRole(User.InstRole role, Connection con) 
             throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleGroupDbMap.MAP);
    // The InstRole is first converted to a portal role id, and from there this is the same query
    // as loadByPortalRoleId.
    query.addWhere("PortalRoleId", User.InstRole.mapToPortalRoleId(role));
    return super.loadObject(query, con);    
  }
    
  public ModuleGroup loadByPortalRoleId(Id role_id) throws KeyNotFoundException, PersistenceException
  {
    return loadByPortalRoleId(role_id, null);
  }
    
  public ModuleGroup loadByPortalRoleId(Id role_id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleGroupDbMap.MAP);
    query.addWhere("PortalRoleId", role_id);
    return super.loadObject(query, con);    
  }

  public List<ModuleGroup> loadByModuleId(Id id) throws KeyNotFoundException, PersistenceException 
  { 
    return loadByModuleId(id, null); 
  }

  public List<ModuleGroup> loadByModuleId(Id id, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    // The join with module_module_group is built by the custom LoadByModuleId query rather than by
    // a SimpleSelectQuery.
    LoadByModuleId query = new LoadByModuleId(id);
    return super.loadList(query, con);
  }

  public List<ModuleGroup> loadAll() throws KeyNotFoundException, PersistenceException 
  { 
    return loadAll(null); 
  }
  
  public List<ModuleGroup> loadAll(Connection con) 
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleGroupDbMap.MAP);
    // Ordering by id keeps the list in the same order between calls.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  public ModuleGroup loadEveryoneModuleGroup() throws KeyNotFoundException, PersistenceException 
  { 
    return loadEveryoneModuleGroup(null); 
  }

  public ModuleGroup loadEveryoneModuleGroup(Connection con) 
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleGroupDbMap.MAP);
    // Matches on the enum value, which ModuleGroupDbMap stores as E.
    query.addWhere("ModuleGroupType", ModuleGroup.Type.EVERYONE);
    return super.loadObject(query, con);
  }
  
  // Used to load ModuleGroup objects by Module id
  private static class LoadByModuleId extends UnmarshallSelectQuery
  {
    /**
     * Starts as Id.UNSET_ID and is replaced by the constructor. prepareStatement asserts that it
     * is set.
     */
    Id _id = Id.UNSET_ID;

    public LoadByModuleId(Id id)
    {
      _id = id;
    }

    protected DbUnmarshaller createUnmarshaller()
    {
      // The mg alias must match the alias used in the column list and FROM clause in
      // prepareStatement, so the unmarshaller reads the selected columns.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ModuleGroupDbMap.MAP, "mg");
      return um;
    }

    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      // Only module_group columns are selected, and module_module_group is joined on
      // module_group_pk1. For a module id M, each group whose pk1 sits next to M in a
      // module_module_group row is returned.
      sql.append("select " + ModuleGroupDbMap.MAP.getSelectColumnListSql("mg"));
      sql.append(" from module_group mg, module_module_group mmg ");
      sql.append(" where mmg.module_pk1 = ? and");
      sql.append("       mmg.module_group_pk1 = mg.pk1");    
      // Checked after the SQL text is built but before a statement is prepared, so an unset id
      // fails before the connection is used.
      _id.assertIsSet();
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Binds the module id to the only placeholder, at index 1.
      Bb5Util.setId(stmt, 1, _id);  
      return stmt;
    }
  }
  
  public void refreshCache()
  {
    // Clears only cache entries matched by the ModuleGroupDbLoader filter name, not the whole
    // cache.
    FilterCacheByLoader filter = new FilterCacheByLoader("ModuleGroupDbLoader");
    CoreCache.getInstance().clear(filter);
  }
  
  public String getCacheFileName()
  {
    return "module_group.db";
  }
  
}
