package blackboard.persist.navigation.impl;

import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabGroupInstRoles;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FieldObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.query.Criteria;

import com.google.common.base.Optional;

import java.util.List;

/**
 * Stores the institution roles a tab group is restricted to (table tab_group_inst_roles).
 */
public class TabGroupInstRolesDAO extends SimpleDAO<TabGroupInstRoles>
{
  private static final DbObjectMap MAP = createMap();

  public TabGroupInstRolesDAO()
  {
    super(TabGroupInstRoles.class, MAP, Optional.<String>absent());
  }

  public static TabGroupInstRolesDAO get()
  {
    // Each call builds a new DAO. Every instance shares the static MAP built once in createMap.
    return new TabGroupInstRolesDAO();
  }

  public DbObjectMap getMap()
  {
    return MAP;
  }

  public List<TabGroupInstRoles> loadByTabGroupId(Id tabGroupId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(MAP);
    Criteria c = query.getCriteria();
    c.add(c.equal("tabGroupId", tabGroupId));
    return getDAOSupport().loadList(query);
  }

  /** Removes all role restrictions of the tab group. */
  public void deleteByGroupId(Id tabGroupId)
  {
    DeleteQuery query = new DeleteQuery(MAP);
    Criteria c = query.getCriteria();
    // Deletes every restriction row of the group. The rows are matched only on tab_group_pk1.
    c.add(c.equal("tabGroupId", tabGroupId));
    getDAOSupport().execute(query);
  }

  private static DbObjectMap createMap()
  {
    FieldObjectMap map = new FieldObjectMap(TabGroupInstRoles.class, "tab_group_inst_roles");
    // Only pk1 is flagged as the primary key. tab_group_pk1 and institution_roles_pk1 are plain id
    // columns typed by TabGroup and PortalRole.
    map.addMapping(idMapping("id", "_id", TabGroupInstRoles.DATA_TYPE, "pk1", true));
    map.addMapping(idMapping("tabGroupId", "_tabGroupId", TabGroup.DATA_TYPE, "tab_group_pk1", false));
    map.addMapping(idMapping("institutionRoleId", "_institutionRoleId", PortalRole.DATA_TYPE,
                             "institution_roles_pk1", false));
    return map;
  }

  private static IdMapping idMapping(String name, String field, blackboard.persist.DataType dataType, String column,
                                     boolean pk)
  {
    // The same INPUT use is passed for both use arguments. The physical name is then set to the
    // object's field name, such as "_tabGroupId".
    IdMapping m = new IdMapping(name, dataType, column, Mapping.Use.INPUT, Mapping.Use.INPUT, pk);
    m.setPhysicalName(field);
    return m;
  }
}
