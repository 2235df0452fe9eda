/*
 * Loads CollabTool rows, either one by primary key through CollabToolDbMap, or as a list of the
 * tools linked to one container type through the collab_tool_supported_ctr join table. The by-id
 * path uses a query generated from the map. The by-container path uses a nested query class that
 * writes its own SQL, because the join table is not in the map, but it still reads rows back
 * through the same map. One-argument methods pass a null connection to their two-argument forms.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabTool;
import blackboard.collab.persist.CollabToolDbLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Loads CollabTool instances from the database.
 * 
 * @see CollabTool
 * @see NewBaseDbLoader
 */

public class CollabToolDbLoaderImpl extends NewBaseDbLoader<CollabTool> implements CollabToolDbLoader
{
  String _query = "SELECT pk1,title,icon_url,webapp_context_path FROM collab_tool,collab_tool_supported_ctr ";

  // ///////////////////////////////////////////////////////////////// //
  // CollabToolDbLoader Implementation //
  // //
  // ///////////////////////////////////////////////////////////////// //

  @Override
  public final CollabTool loadById(Id toolId) throws KeyNotFoundException, PersistenceException
  {
    return loadById(toolId, null);
  }

  @Override
  public final CollabTool loadById(Id toolId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CollabToolDbMap.MAP);
    // Filters on the map's "id" property, which is stored in the pk1 column.
    query.addWhere("id", toolId);
    return super.loadObject(query, con);
  }

  @Override
  public final List<CollabTool> loadByContainerId(Id containerId) throws KeyNotFoundException, PersistenceException
  {
    return loadByContainerId(containerId, null);
  }

  @Override
  public final List<CollabTool> loadByContainerId(Id containerId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    LoadByContainerIdQuery query = new LoadByContainerIdQuery(containerId);
    // loadList runs the custom query's prepared statement and turns each result row into a
    // CollabTool.
    return super.loadList(query, con);
  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  // UnmarshallSelectQuery Implementation //
  // //
  //////////////////////////////////////////////////////////////////////////////////////////////

  private static class LoadByContainerIdQuery extends UnmarshallSelectQuery
  {

    /**
     * Starts as UNSET_ID. The constructor overwrites it with the caller's id, and prepareStatement
     * then checks that this id is set.
     */
    Id _containerId = Id.UNSET_ID;

    public LoadByContainerIdQuery(Id containerId)
    {
      _containerId = containerId;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // Rows are turned back into CollabTool objects using the same map that supplies the select
      // column list.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CollabToolDbMap.MAP, "c");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      // query string has to be constructed manually since the join table is not part of the object map
      StringBuilder sql = new StringBuilder();
      // Example: for container type id X, the query returns each collab_tool row C whose pk1
      // appears as collab_tool_pk1 in a collab_tool_supported_ctr row whose
      // collab_tool_ctr_type_pk1 equals X.
      sql.append("SELECT " + CollabToolDbMap.MAP.getSelectColumnListSql("C"));
      sql.append(" FROM " + CollabToolDbMap.MAP.getTableName() + " C, collab_tool_supported_ctr CT");
      sql.append(" WHERE CT.collab_tool_ctr_type_pk1 = ? and");
      sql.append("       C.pk1=CT.collab_tool_pk1");

      // The check runs before the statement is prepared, so an unset container id is rejected
      // before any statement is created. A null id throws a NullPointerException here.
      _containerId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // The container id fills placeholder 1, the only placeholder in the SQL.
      Bb5Util.setId(stmt, 1, _containerId);

      return stmt;
    }
  }
}
