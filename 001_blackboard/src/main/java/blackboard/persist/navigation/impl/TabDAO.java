/*
 * Loads, stores, deletes and reorders Tab records through one memoized DAO built on SimpleDAO and
 * its DAOSupport. Most lookups build criteria queries on the Tab mapping under alias "T". Some of
 * these inner-join the tab/tab-group link table, the tab-group role table, the link table or the
 * domain tables. User-specific lookups instead run named external queries or a hand-written SQL
 * statement. Writes go through stored procedures: the insert query, tab_rm for deletes and
 * reposition_tab for moves. Every move is followed by evicting the DAO's whole cache, not only the
 * moved tab.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Tab;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.impl.LinkDbMap;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.Reference;
import blackboard.platform.security.DomainTab;
import blackboard.platform.security.DomainTabColl;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class TabDAO
  extends SimpleDAO<Tab>
{
  private static final String TAB = "T";
  public static final String TYPE = "TabDbLoader";

  /**
   * Guava's memoize builds the instance lazily on the first get() call and returns that same
   * instance on every later call.
   */
  private static final Supplier<TabDAO> DAO_SUPPLIER =  Suppliers.memoize(new Supplier<TabDAO>()
  {
    public TabDAO get() {
      return new TabDAO();
    }
  });

  public static TabDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  /**
   * The constructor is public, so constructing directly yields a separate instance instead of the
   * shared one from get().
   */
  public TabDAO()
  {
    super(Tab.class, "Tab");
    // Ties this DAO's query cache to TabTabGroupDAO, whose link table several of the join queries
    // below read.
    getDAOSupport().associateQueryCache(TabTabGroupDAO.get());
  }

  /**
   * Every query in this class is built from this annotation-derived mapping under alias "T", which
   * the Reference and join criteria below refer back to.
   */
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(Tab.class);
  }

  @Override
  public void persist(Tab tab)
    throws PersistenceRuntimeException
  {
    // The insert procedure query is built from the DAO's mapping together with the tab's own
    // values, and DAOSupport runs it.
    InsertProcedureQuery insertQuery = new InsertProcedureQuery(getDAOSupport().getMap(), tab);

    getDAOSupport().persist(tab, insertQuery);
  }

  @Override
  public void deleteById(final Id id)
    throws PersistenceRuntimeException
  {
    // tab_rm takes the id as its single positional parameter p1, bound at index 1. The anonymous
    // subclass captures id, which is why the parameter is final.
    StoredProcedureQuery query = new StoredProcedureQuery("tab_rm", new String[] { "p1" }) {
      protected void marshallParams(CallableStatement stmt) throws SQLException {
        Bb5Util.setId(stmt, 1, id);
      }
    };
    getDAOSupport().delete(id, query);
  }

  @Override
  public List<Tab> loadAll() throws PersistenceRuntimeException
  {
    // Orders by the tab's own position field, unlike the tab-group lookups below, which order by
    // the link table's position.
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), "T");

    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("position"));

    return getDAOSupport().loadList(query);
  }

  public List<Tab> loadAllByScope(Tab.Scope scope)
  {
    // No ordering is added, so rows come back in whatever order the database returns them.
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), "T");
    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("tab_scope", scope));

    return getDAOSupport().loadList(query);
  }

  public List<Tab> loadAllByTabGroupId(Id tab_group_id)
    throws PersistenceRuntimeException
  {
    // The join condition is expressed as criteria: TTG.tabId must equal T.id through a Reference,
    // and TTG.tabGroupId must equal the argument. Rows are ordered by each tab's position within
    // that group.
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "T");
    query.setSingleObject(true);

    Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner, TabTabGroupDAO.get().getMap(), "TTG", false).getCriteria();
    CriterionBuilder m = c.createBuilder("TTG");
    c.add(m.equal("tabGroupId", tab_group_id));
    c.add(m.equal("tabId", new Reference("T", "id")));

    OrderBy ob = query.getOrderBy();
    ob.add(ob.createBuilder("TTG").ascending("position"));

    return getDAOSupport().loadList(query);
  }

  /**
   * Uses the same join as loadAllByTabGroupId and also keeps only enabled tabs. It is the only
   * query in this class marked cacheable.
   */
  public List<Tab> loadAllAvailableByTabGroupId(Id tab_group_id)
    throws PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "T");
    query.setSingleObject(true);

    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("isEnabled", Boolean.valueOf(true)));

    Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner, TabTabGroupDAO.get().getMap(), "TTG", false).getCriteria();
    CriterionBuilder m = c.createBuilder("TTG");
    c.add(m.equal("tabGroupId", tab_group_id));
    c.add(m.equal("tabId", new Reference("T", "id")));

    OrderBy ob = query.getOrderBy();
    ob.add(ob.createBuilder("TTG").ascending("position"));


    query.setCacheable(true);
    return getDAOSupport().loadList(query);
  }


  public List<Tab> loadByTabGroupIdForUser(Id tabGroupId, Id userId, String entitlementUid) {
    // The SQL lives in the named external query. The DAO's mapping is added so result rows map
    // into Tab objects, and the three named values bind that query's parameters.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("portal/tab_tabgroup/loadTabsByTabGroupIdForUser");

    query.addMap(getDAOSupport().getMap());
    query.setValue("tabGroupId", tabGroupId);
    query.setValue("userId", userId);
    query.setValue("entitlementUid", entitlementUid);

    return getDAOSupport().loadList(query);
  }

  /**
   * Adds a second inner join, to the tab-group role table under alias TGI. A tab is returned only
   * if its group is linked to it and the group is also granted the given institution role. Both
   * joins filter on the same tab_group_id.
   */
  public List<Tab> loadAllAvailableByTabGroupIdAndRoleId(Id tab_group_id, Id roleId)
    throws PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "T");
    query.setSingleObject(true);

    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("isEnabled", Boolean.valueOf(true)));

    Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner, TabTabGroupDAO.get().getMap(), "TTG", false).getCriteria();
    CriterionBuilder m = c.createBuilder("TTG");
    c.add(m.equal("tabGroupId", tab_group_id));
    c.add(m.equal("tabId", new Reference("T", "id")));

    Criteria c1 = query.addJoin(SimpleJoinQuery.JoinType.Inner, TabGroupInstRolesDAO.get().getMap(), "TGI", false).getCriteria();
    CriterionBuilder m1 = c1.createBuilder("TGI");
    c1.add(m1.equal("tabGroupId", tab_group_id));
    c1.add(m1.equal("institutionRoleId", roleId));

    OrderBy ob = query.getOrderBy();
    ob.add(ob.createBuilder("TTG").ascending("position"));

    return getDAOSupport().loadList(query);
  }

  /**
   * Finds the single tab tied to a navigation item handle. It uses load() rather than loadList(),
   * and the method declares KeyNotFoundException.
   */
  public Tab loadByNavigationItem(String handle)
    throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), "T");

    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("navigationItemHandle", handle));

    return getDAOSupport().load(query);
  }

  public Tab loadByTocId(Id tocId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "T");

    query.setSingleObject(true);
    // Joins the link table with LinkSourceId equal to T.id, so a tab is found through a link whose
    // source is that tab. Only enabled tabs qualify.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, LinkDbMap.MAP, "LNK", "LinkSourceId", "id", false);

    Criteria c = query.getCriteria();
    c.add(c.createBuilder().equal("CourseTocId", tocId));
    c.add(c.createBuilder().equal("isEnabled", Boolean.valueOf(true)));

    // Throws PersistenceRuntimeException when nothing matches, and returns the first row when
    // several do; loadByContentId uses load() instead.
    List<Tab> tabs = getDAOSupport().loadList(query);
    if (tabs.isEmpty())
    {
      throw new PersistenceRuntimeException("Tab not found for toc id: " + tocId);
    }
    return tabs.get(0);
  }

  /**
   * Uses the same link join as loadByTocId but matches on course content id. It calls load(), so a
   * missing match is covered by the declared KeyNotFoundException instead of an empty-list check.
   */
  public Tab loadByContentId(Id contentId)
    throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "T");

    query.setSingleObject(true);
    query.addJoin(SimpleJoinQuery.JoinType.Inner, LinkDbMap.MAP, "LNK", "LinkSourceId", "id", false);

    Criteria c = query.getCriteria();
    c.add(c.createBuilder().equal("CourseContentId", contentId));
    c.add(c.createBuilder().equal("isEnabled", Boolean.valueOf(true)));

    return getDAOSupport().load(query);
  }

  public List<Tab> loadByCourseIdAndScope(Id courseId, Tab.Scope scope)
    throws PersistenceRuntimeException
  {
    // Both criteria are added to the same Criteria, so a tab must match the course and the scope
    // together.
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), "T");

    Criteria crit = query.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("courseId", courseId));
    crit.add(activityBuilder.equal("tab_scope", scope));

    return getDAOSupport().loadList(query);
  }

  /**
   * Delegates to the inner LoadAvailableTabsForUser query, which binds the user id twice in
   * hand-written SQL.
   */
  public List<Tab> loadAvailableTabsForUser(Id userId) {
    LoadAvailableTabsForUser query = new LoadAvailableTabsForUser(userId);
    return getDAOSupport().loadList(query);
  }
  public List<Tab> loadAllForUser(Id userId, String entitlementUid) throws PersistenceException {
    // Runs the named external query, with the user id and entitlement uid passed as named values
    // and rows mapped through this DAO's mapping.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("portal/tab_tabgroup/loadAllTabsForUser");
    query.addMap(getDAOSupport().getMap());
    query.setValue("userId", userId);
    query.setValue("entitlementUid", entitlementUid);

    return getDAOSupport().loadList(query);
  }

  public List<Tab> loadByDomainId(Id domainId) {
    // Returns tabs linked to the domain through the DomainTab mapping (alias dt). The dt.tabId =
    // T.id condition is written as a criterion rather than as the join's own key.
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "T");
    query.setSingleObject(true);

    Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(DomainTab.class), "dt", false).getCriteria();
    CriterionBuilder m = c.createBuilder("dt");
    c.add(m.equal("domainId", domainId));
    c.add(m.equal("tabId", new Reference("T", "id")));

    return getDAOSupport().loadList(query);
  }

  public List<Tab> loadByDomainCollId(Id domainId) {
    // Follows the same pattern as loadByDomainId but uses the DomainTabColl mapping (alias dtc).
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "T");
    query.setSingleObject(true);

    Criteria c = query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(DomainTabColl.class), "dtc", false).getCriteria();
    CriterionBuilder m = c.createBuilder("dtc");
    c.add(m.equal("domainId", domainId));
    c.add(m.equal("tabId", new Reference("T", "id")));

    return getDAOSupport().loadList(query);
  }

  public void repositionTab(Id tabId, int newPos) {
    RepositionTabQuery query = new RepositionTabQuery(tabId, newPos);
    DAOSupport<Tab> daoSupport = getDAOSupport();
    // After the procedure runs, evictAll drops every cached Tab, so later loads read positions
    // fresh from the database.
    daoSupport.execute(query);
    daoSupport.evictAll();
  }

  /**
   * Query for loading all Tab which user has permission for
   */
  private class LoadAvailableTabsForUser extends SimpleSelectQuery {
    /**
     * Holds the user id bound into both placeholders of the statement.
     */
    Id _userId;

    LoadAvailableTabsForUser(Id userId) {
      super(TabDAO.this.getMap(), "T");
      _userId = userId;
    }

    @Override
    protected Statement prepareStatement(Connection con)
      throws SQLException
    {
      // Selects enabled tabs linked to any tab group that is unrestricted (restrict_to_roles =
      // 'N'). It also selects tabs in groups granted to one of the user's roles with row_status 0.
      // Those roles are the primary role from users and the secondary roles from user_roles,
      // combined by UNION. %s is replaced with the mapping's column list for alias T.
      String sqlMsSql = (
        "select %s from tab t, tab_tab_group tg " +

          "  where t.pk1 = tg.tab_pk1 " +

          "   and t.enabled_ind = 'Y' " +

          "  and tg.tab_group_pk1 in " +
          "  ( " +
          "      select pk1 from tab_group " +
          "      where pk1 in (" +
          "           select tab_group_pk1 from tab_group_inst_roles " +
          "          where institution_roles_pk1 " +
          "          in (" +
          "               select pr.pk1 from INSTITUTION_ROLES pr, users u " +
          "              where u.pk1 = ? " +
          "              AND pr.row_status = 0 " +
          "              AND pr.pk1 = u.institution_roles_pk1 " +
          "              UNION " +
          "              SELECT institution_roles_pk1 FROM institution_roles pr, user_roles ur " +
          "              WHERE ur.users_pk1 = ? " +
          "              AND pr.row_status = 0 " +
          "              AND pr.pk1 = ur.institution_roles_pk1 " +
          "          ) " +
          "      ) "
          + "      or restrict_to_roles = 'N' "
          + "  ) ");

      String sql = String.format(sqlMsSql, TabDAO.this.getMap().getSelectColumnListSql("T"));
      PreparedStatement stmt = con.prepareStatement(sql);

      // Both placeholders take the same user id. Index 1 is the users branch of the UNION and
      // index 2 is the user_roles branch.
      Bb5Util.setId(stmt, 1, _userId);
      Bb5Util.setId(stmt, 2, _userId);
      return stmt;
    }
  }

  /**
   * Input parameters are registered by name and their indices are looked up in marshallParams. The
   * order of the addInputParameter calls therefore fixes the positions: tab_pk1, then
   * new_position.
   */
  private static class RepositionTabQuery extends StoredProcedureQuery
  {
    private final Id   _tabId;
    private final int  _newPosition;

    public RepositionTabQuery(Id tabId, int newPos)
    {
      super("reposition_tab");

      addInputParameter("tab_pk1");
      addInputParameter("new_position");
      _tabId = tabId;
      _newPosition = newPos;
    }
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException {
      Bb5Util.setId(stmt, getColumnPosition("tab_pk1"), _tabId);
      DbUtil.setInteger(stmt, getColumnPosition("new_position"), _newPosition);
    }
  }
}
