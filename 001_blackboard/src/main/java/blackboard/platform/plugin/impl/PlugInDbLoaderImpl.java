/*
 * Loads PlugIn records through the PlugInDbMap column mapping. It can load all plugins of one
 * virtual installation or a single plugin by id on a caller's connection. It also answers whether
 * a plugin has disabled modules with no module-group link, using a named external query.
 * Refreshing the cache reinitialises the plugin manager rather than reloading anything here.
 */
package blackboard.platform.plugin.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbLoader;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Implementation of DbLoader to load instances of the PlugIn class.
 *
 */
public class PlugInDbLoaderImpl extends NewBaseDbLoader<PlugIn> implements PlugInDbLoader {
  @Override
  public List<PlugIn> loadAll(VirtualInstallation vi) throws PersistenceException {
    // Uses the given installation's database, not the default one. The connection is released in
    // finally even when it was never obtained or the query failed, and every exception is wrapped
    // in a PersistenceException.
    BbDatabase db = BbDatabase.getInstance(vi);
    Connection conn = null;
    try {
      conn = db.getConnectionManager().getConnection();
      SimpleSelectQuery query = new SimpleSelectQuery(PlugInDbMap.MAP);
      return super.loadList(query, conn);
    } catch (Exception e) {
      throw new PersistenceException("PlugInDbLoaderImpl.loadAll()", e);
    } finally {
      db.getConnectionManager().releaseConnection(conn);
    }
  }

  @Override
  public void refreshCache() throws PersistenceException {
    // Refreshing reinitialises the plugin manager, which owns the in-memory plugin state.
    PlugInManagerFactory.getInstance().reInit();
  }

  /**
   * Returns the name of the cache file.
   *
   * @return The name of the cache file (<code>plugin_synch.db</code>).
   */
  @Override
  public String getCacheFileName() {
    return "plugin_synch.db";
  }

  @Override
  public PlugIn loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(PlugInDbMap.MAP);
    // The filter names the mapping "id", which PlugInDbMap binds to column pk1.
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  @Override
  public boolean hasDisabledModulesWithNoModuleGroupAssociations(Id pluginId) throws PersistenceException {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("portal/module/loadNumDisabledAndNoModuleGroupModulesByPluginId");
    query.setValue("plugin_pk1", pluginId);
    // The query yields a single count, and the row handler reads it from the first column as an
    // int.
    query.setRowHandler(new RowHandler() {
      @Override
      public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException {
        return rst.getInt(1);
      }
    });

    try {
      // Any positive count gives true. A KeyNotFoundException, raised when no row comes back, is
      // treated as no such modules.
      int result = new QueryLoader<Integer>().loadObject(this, query, null);

      return (result > 0);
    } catch (KeyNotFoundException e) {
      return false;
    }
  }
}
