package blackboard.admin.persist.user.impl;

import blackboard.admin.persist.impl.AdminSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.List;

/**
 * Select query for observer_user. The observer and observed user batch uids, which the table holds
 * only as users pk1 values, are read through sub-selects on users, and filters on them become IN
 * sub-selects.
 */
public class AdminObserverSelectQuery extends AdminSelectQuery
{
  public AdminObserverSelectQuery(DbObjectMap map, String tableName)
  {
    super(map, tableName);
  }

  @Override
  protected String getSelectClause(String tableName)
  {
    // Each sub-select yields one batch uid per row. The aliases match the loader map's p_ columns,
    // so the unmarshaller can fill them.
    return "SELECT " + tableName + ".*, data_source.batch_uid as data_src_batch_uid, "
           + "(select batch_uid from users where pk1 = " + tableName + ".observer_pk1) as p_observer_batch_uid, "
           + "(select batch_uid from users where pk1 = " + tableName + ".users_pk1) as p_users_batch_uid "
           + " FROM " + tableName + ", data_source ";
  }

  @Override
  protected List<String> getCustomParameter(String colName)
  {
    // The list from super is changed in place, so it must hold at least two entries.
    List<String> customSql = super.getCustomParameter(colName);
    if (colName.equals("p_observer_batch_uid") || colName.equals("p_users_batch_uid"))
    {
      String fk = colName.equals("p_observer_batch_uid") ? "observer_pk1" : "users_pk1";
      // For p_users_batch_uid, the filter becomes "<table>.users_pk1 in ( select pk1 from users
      // where batch_uid … )".
      customSql.set(0, _tableName + "." + fk + " in ( select pk1 from users where batch_uid ");
      customSql.set(1, " ) ");
    }
    return customSql;
  }
}
