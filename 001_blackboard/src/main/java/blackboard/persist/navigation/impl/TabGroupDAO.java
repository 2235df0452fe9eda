/*
 * Loads, stores, deletes and reorders TabGroup records through one memoized DAO on SimpleDAO.
 * Lookups use criteria queries on the TabGroup mapping under alias "TG", joined to the
 * tab/tab-group link table when searching by link id. Other lookups run named external queries for
 * user- and tab-specific lists. Inserts go through the tab_group_cr stored procedure, which writes
 * the generated pk1 back onto the TabGroup. Deletes call tab_group_rm and then flush the
 * navigation cache's role entries for that group. Repositioning calls reposition_tab_group and
 * then evicts the whole cache.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.TabGroup;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Reference;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class TabGroupDAO
  extends SimpleDAO<TabGroup>
{
  public static final String TYPE = "TabGroup";
  private static final String TAB_GROUP = "TG";

  /**
   * Guava's memoize builds the instance on the first get() and returns that same instance
   * afterwards.
   */
  private static final Supplier<TabGroupDAO> DAO_SUPPLIER = Suppliers.memoize(new Supplier<TabGroupDAO>() {
    public TabGroupDAO get() {
      return new TabGroupDAO();
    }
  });

  public static TabGroupDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  public TabGroupDAO()
  {
    super(TabGroup.class, "TabGroup");

    // Ties this DAO's query cache to TabTabGroupDAO, whose link table loadByTabTabGroupId joins.
    getDAOSupport().associateQueryCache(TabTabGroupDAO.get());
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(TabGroup.class);
  }

  /**
   * Finds the group that owns a given link row: TTG.id must match the argument and TTG.tabGroupId
   * must equal TG.id. The result is cacheable and is read with load().
   */
  public TabGroup loadByTabTabGroupId(Id tabTabGroupId)
    throws PersistenceRuntimeException, KeyNotFoundException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "TG");
    query.setSingleObject(true);

    Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner, TabTabGroupDAO.get().getMap(), "TTG", false).getCriteria();
    CriterionBuilder m = c.createBuilder("TTG");
    c.add(m.equal("id", tabTabGroupId));
    c.add(m.equal("tabGroupId", new Reference("TG", "id")));

    query.setCacheable(true);
    return getDAOSupport().load(query);
  }

  public List<TabGroup> loadEnabledTabGroups()
  {
    // Keeps enabled groups only, in ascending position order, and marks the query cacheable.
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), "TG");

    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("enabled", Boolean.valueOf(true)));

    q.addOrderBy("position");

    q.setCacheable(true);
    return getDAOSupport().loadList(q);
  }

  public List<TabGroup> loadOrderedTabGroupsList()
  {
    // Uses the same ordering and caching as loadEnabledTabGroups but includes disabled groups.
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), "TG");
    q.addOrderBy("position");
    q.setCacheable(true);
    return getDAOSupport().loadList(q);
  }

  public List<TabGroup> loadAllForUser(Id userId, String entitlementUid) {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("portal/tab_tabgroup/loadAllTabGroupsForUser");
    query.addMap(getDAOSupport().getMap());
    query.setValue("userId", userId);
    query.setValue("entitlementUid", entitlementUid);

    return getDAOSupport().loadList(query);
  }

  public List<TabGroup> loadParentTabGroups(Id tabId) {
    // Returns the groups that contain the given tab, using the named external query with tabId
    // bound by name.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("portal/tab_tabgroup/loadParentTabGroupsByTabId");
    query.addMap(getDAOSupport().getMap());
    query.setValue("tabId", tabId);

    return getDAOSupport().loadList(query);
  }

  @Override
  public void persist(TabGroup t)
    throws PersistenceRuntimeException
  {
    Query query = new TabGroupInsertQuery(t);

    // Passes the insert procedure as the present query and DAOSupport.ABSENT_QUERY as the other
    // optional query.
    getDAOSupport().persist(t, Optional.of(query), DAOSupport.ABSENT_QUERY);
  }

  @Override
  public void deleteById(final Id id)
    throws PersistenceRuntimeException
  {
    StoredProcedureQuery query = new StoredProcedureQuery("tab_group_rm", new String[] { "p1" }) {
      protected void marshallParams(CallableStatement stmt) throws SQLException {
        Bb5Util.setId(stmt, 1, id);
      }
    };
    getDAOSupport().delete(id, query);

    try
    {
      // Runs only after the delete returns. Any exception from the flush is rethrown as
      // PersistenceRuntimeException carrying the group's external id string.
      NavigationCache.getInstance().flushInstRolesByTabGroupId(id);
    }
    catch (Exception e)
    {
      String msg = "Error flushing TabGroupInstRoles from Cache. tabGroupId: ";

      throw new PersistenceRuntimeException("Error flushing TabGroupInstRoles from Cache. tabGroupId: " + id.toExternalString(), e);
    }
  }

  public void repositionTabGroup(Id tabGrpId, int newPos) {
    RepositionTabGroupQuery query = new RepositionTabGroupQuery(tabGrpId, newPos);
    DAOSupport<TabGroup> daoSupport = getDAOSupport();
    // After the procedure runs, evictAll drops every cached TabGroup, so later loads read the new
    // positions.
    daoSupport.execute(query);
    daoSupport.evictAll();
  }

  private static class RepositionTabGroupQuery extends StoredProcedureQuery
  {
    private final Id   _tabGroupId;
    private final int  _newPosition;

    public RepositionTabGroupQuery(Id tabGrpId, int newPos)
    {
      super("reposition_tab_group");

      addInputParameter("tab_group_pk1");
      addInputParameter("new_position");
      _tabGroupId = tabGrpId;
      _newPosition = newPos;
    }
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException {
      Bb5Util.setId(stmt, getColumnPosition("tab_group_pk1"), _tabGroupId);
      DbUtil.setInteger(stmt, getColumnPosition("new_position"), _newPosition);
    }
  }

  private static class TabGroupInsertQuery extends StoredProcedureQuery {
    private final TabGroup t;

    public TabGroupInsertQuery(TabGroup tabGroup)
    {
      // The seven names are the procedure's inputs, in the same order as indices 1 to 7 in
      // marshallParams. pk1 is registered as an output after them.
      super("tab_group_cr", new String[] { "ext_ref", "enabled_ind", "position", "label", "allow_add_personal_tab_ind", "allow_add_system_tab_ind", "restrict_to_roles" });

      addOutputParameter("pk1");
      t = tabGroup;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException {
      DbUtil.setNString(_bbDatabase, stmt, 1, t.getExtRef());
      // Boolean flags are stored as "Y" or "N". isRestrictToRoles returns a Boolean that is
      // unboxed, so it must be non-null.
      stmt.setString(2, t.isEnabled() ? "Y" : "N");
      stmt.setInt(3, t.getPosition());
      DbUtil.setNString(_bbDatabase, stmt, 4, t.getLabel());
      stmt.setString(5, t.isAllowAddPersonalTab() ? "Y" : "N");
      stmt.setString(6, t.isAllowAddSystemTab() ? "Y" : "N");
      stmt.setString(7, t.isRestrictToRoles().booleanValue() ? "Y" : "N");

      // -5 is java.sql.Types.BIGINT
      if (!getUseResultSet()) {
        stmt.registerOutParameter(getColumnPosition("pk1"), -5);
      }
    }

    @Override
    public void processResults(ResultSet rst) throws SQLException, PersistenceException
    {
      // Wraps the long key in an Id of TabGroup.DATA_TYPE and sets it on the group given to the
      // constructor, so the caller's object carries its new id after persist.
      Id tabGrpId = Id.generateId(TabGroup.DATA_TYPE, rst.getLong("pk1"));
      t.setId(tabGrpId);
    }

    @Override
    public void processResults(CallableStatement stmt) throws PersistenceException, SQLException
    {
      Id tabGrpId = Id.generateId(TabGroup.DATA_TYPE, stmt.getLong(getColumnPosition("pk1")));
      t.setId(tabGrpId);
    }
  }
}
