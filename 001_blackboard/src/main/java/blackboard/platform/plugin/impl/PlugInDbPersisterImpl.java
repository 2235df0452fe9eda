package blackboard.platform.plugin.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.impl.NavigationApplicationDbMap;
import blackboard.persist.navigation.impl.NavigationItemDbMap;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbPersister;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.portal.persist.impl.ModuleDbMap;
import blackboard.portal.persist.impl.ModuleTypeDbMap;

import java.sql.Connection;

/**
 * Stores Building Blocks in plugins. Clearing runs a stored procedure that lets go of the Building
 * Block's score providers; deletion also removes the rows registered for the Building Block and the
 * navigation items of its applications.
 */
public class PlugInDbPersisterImpl extends NewBaseDbPersister<PlugIn> implements PlugInDbPersister
{
  private static final String CLEAR_PROCEDURE = "plugins_clear_for_update";

  @Override
  public void persist(PlugIn plugIn) throws ValidationException, PersistenceException
  {
    persist(plugIn, null);
  }

  @Override
  public void persist(PlugIn plugIn, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(PlugInDbMap.MAP, plugIn, con);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Order matters: the clearing procedure runs first, dependent rows follow, and the plugins row
    // goes last.
    clearForUpdateById(id, con);
    deleteRegistered(ContentHandlerDbMap.MAP, "plugInId", id, con);
    // Navigation items are found through the applications, so they must be deleted before the
    // applications themselves.
    for (NavigationApplication app : NavigationApplicationDbLoader.Default.getInstance().loadByPluginId(id, con))
    {
      deleteRegistered(NavigationItemDbMap.MAP, "Application", app.getApplication(), con);
    }
    // Runs only after the items of every application are gone.
    deleteRegistered(NavigationApplicationDbMap.MAP, "PlugInId", id, con);
    deleteRegistered(ModuleTypeDbMap.MAP, "PlugInId", id, con);
    deleteRegistered(ModuleDbMap.MAP, "PlugInId", id, con);
    // The plugins row goes once nothing registered for it remains.
    DeleteProcedureQuery query = new DeleteProcedureQuery(PlugInDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  /**
   * Deletes the rows of the map selected by the named mapping; the name must exist in that map.
   */
  private void deleteRegistered(DbObjectMap map, String mapping, Object value, Connection con)
      throws PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(map);
    query.addParameter(mapping, value);
    super.runQuery(query, con);
  }

  @Override
  public void clearForUpdateById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // deleteById runs this before removing anything.
    SimpleProcedureQuery query = new SimpleProcedureQuery(CLEAR_PROCEDURE);
    query.addInputParameter(new IdMapping("id", PlugIn.DATA_TYPE, "plugins_pk1", Mapping.Use.INPUT, Mapping.Use.NONE,
                                          false), id);
    super.runQuery(query, con);
  }
}
