/*
 * Reads and writes the rows that link a tab to a tab group, through one shared DAO instance. Reads
 * build select queries on the mapped table under the alias "TTG". The id-filtered reads are marked
 * cacheable. The reference-name reads inner-join the tab or tab-group map and match its extRef.
 * Writes go through stored procedures: insert, delete by id, and reposition, which is followed by
 * evicting every cached entry. A move is a delete followed by an insert, in that order.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabTabGroup;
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
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.Reference;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * DAO for the navigation wrapper for {@link TabGroup}.
 *
 */
public class TabTabGroupDAO extends SimpleDAO<TabTabGroup>
{
  public static final String TYPE = "TabTabGroupDbLoader";
  /**
   * Alias for the link table in every query; the join queries refer to its columns through
   * Reference objects that must use this same alias.
   */
  private static final String TAB_TAB_GROUP = "TTG";

  /**
   * Suppliers.memoize builds the DAO on the first get() and returns that same instance on every
   * later call, including from concurrent threads.
   */
  private static final Supplier<TabTabGroupDAO> DAO_SUPPLIER = Suppliers.memoize(new Supplier<TabTabGroupDAO>()
  {
    @Override
    public TabTabGroupDAO get()
    {
      return new TabTabGroupDAO();
    }
  });

  public static TabTabGroupDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  public TabTabGroupDAO()
  {
    super(TabTabGroup.class, "TabTabGroup");
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(TabTabGroup.class);
  }

  public List<TabTabGroup> loadByTabId(Id tabId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), TAB_TAB_GROUP);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("tabId", tabId));
    q.setCacheable(true);
    return getDAOSupport().loadList(q);
  }

  public List<TabTabGroup> loadByTabGroupId(Id tabGroupId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), TAB_TAB_GROUP);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("tabGroupId", tabGroupId));

    OrderBy ob = q.getOrderBy();
    // Rows come back sorted by position ascending, so callers get the group's tabs in display
    // order; loadByTabId applies no ordering.
    ob.add(ob.ascending("position"));

    q.setCacheable(true);
    return getDAOSupport().loadList(q);
  }

  /**
   * Arguments are taken as tab group id first, then tab id, which is the reverse of the method
   * name; callers must pass them in this order.
   */
  public TabTabGroup loadByTabIdAndTabGroupId(Id tabGroupId, Id tabId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), TAB_TAB_GROUP);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("tabGroupId", tabGroupId));
    crit.add(activityBuilder.equal("tabId", tabId));
    q.setCacheable(true);
    return getDAOSupport().load(q);
  }

  public TabTabGroup loadByTabGrpReferenceName(String refName) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB_TAB_GROUP);
    query.setSingleObject(true);
    Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner, TabGroupDAO.get().getMap(), "TG", false).getCriteria();
    CriterionBuilder m = c.createBuilder("TG");
    c.add(m.equal("extRef", refName));
    // Join condition: the tab group's id must equal this row's tabGroupId column, while the
    // previous criterion narrows the tab groups to the given extRef.
    c.add(m.equal("id", new Reference(TAB_TAB_GROUP, "tabGroupId")));
    return getDAOSupport().load(query);
  }

  public TabTabGroup loadByTabReferenceName(String refName) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), TAB_TAB_GROUP);
    query.setSingleObject(true);
    Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner, TabDAO.get().getMap(), "T", false).getCriteria();
    CriterionBuilder m = c.createBuilder("T");
    c.add(m.equal("extRef", refName));
    // Same pattern as the tab-group lookup, joining on the tab's id against this row's tabId
    // column.
    c.add(m.equal("id", new Reference(TAB_TAB_GROUP, "tabId")));
    return getDAOSupport().load(query);
  }
  
  @Override
  public void persist(TabTabGroup t) throws PersistenceRuntimeException
  {
    Query query = new TabTabGroupInsertQuery(t);
    // Only the insert procedure is supplied; the second query slot is left absent.
    getDAOSupport().persist(t, Optional.of(query), DAOSupport.ABSENT_QUERY);
  }

  @Override
  public void deleteById(final Id id) throws PersistenceRuntimeException
  {
    StoredProcedureQuery query = new StoredProcedureQuery("tab_tab_group_rm", new String[]{"p1"})
    {
      @Override
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        // The procedure's single declared parameter, p1, is bound at index 1 to the row id.
        Bb5Util.setId(stmt, 1, id);
      }
    };
    getDAOSupport().delete(id, query);
  }

  public void moveTabToOtherTabGroup(Id oldTtgId, TabTabGroup newTtg) throws PersistenceRuntimeException
  {
    // The old row is deleted before the new one is persisted; if persist throws, the delete has
    // already run.
    deleteById(oldTtgId);
    persist(newTtg);
  }

  public void repositionTabTabGroup(Id ttgId, int newPos)
  {
    RepositionTabTabGroupQuery query = new RepositionTabTabGroupQuery(ttgId, newPos);
    DAOSupport<TabTabGroup> daoSupport = getDAOSupport();
    daoSupport.execute(query);
    // The procedure changes positions outside the per-object cache path, so every cached row and
    // list is evicted to avoid serving old positions.
    daoSupport.evictAll();
  }

  private static class RepositionTabTabGroupQuery extends StoredProcedureQuery
  {
    private final Id _ttgId;
    private final int _newPosition;

    public RepositionTabTabGroupQuery(Id ttgId, int newPos)
    {
      super("reposition_tab_tab_group");
      addInputParameter("tab_tab_group_pk1");
      addInputParameter("new_position");
      _ttgId = ttgId;
      _newPosition = newPos;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Parameter indexes are looked up by name from the registered inputs rather than hard-coded.
      Bb5Util.setId(stmt, getColumnPosition("tab_tab_group_pk1"), _ttgId);
      DbUtil.setInteger(stmt, getColumnPosition("new_position"), _newPosition);
    }
  }

  private static class TabTabGroupInsertQuery extends StoredProcedureQuery
  {
    private final TabTabGroup t;

    public TabTabGroupInsertQuery(TabTabGroup ttGroup)
    {
      // Inputs occupy positions 1 to 3 as tab, position and tab group, which is the order
      // marshallParams binds them; pk1 is added as an output after them.
      super("tab_tab_group_cr", new String[]{"tab_pk1", "position", "tab_group_pk1"});
      addOutputParameter("pk1");
      t = ttGroup;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, 1, t.getTabId());
      stmt.setInt(2, t.getPosition());
      Bb5Util.setId(stmt, 3, t.getTabGroupId());
      // The out parameter is registered only when no result set is used; the matching
      // processResults overload then reads pk1 from the statement instead of from a result-set
      // column.
      if (!getUseResultSet())
      {
        stmt.registerOutParameter(getColumnPosition("pk1"), Types.BIGINT);
      }
    }

    @Override
    public void processResults(ResultSet rst) throws SQLException, PersistenceException
    {
      // Wraps the generated pk1 in an Id and sets it on the persisted object, so the caller's
      // instance carries its new key once persist returns.
      Id tabGrpId = Id.generateId(TabGroup.DATA_TYPE, rst.getLong("pk1"));
      t.setId(tabGrpId);
    }

    @Override
    public void processResults(CallableStatement stmt) throws SQLException, PersistenceException
    {
      Id tabGrpId = Id.generateId(TabGroup.DATA_TYPE, stmt.getLong(getColumnPosition("pk1")));
      t.setId(tabGrpId);
    }
  }
}
