package blackboard.platform.plugin;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.vxi.data.VirtualInstallation;
import java.sql.Connection;
import java.util.List;

/**
 * Loads installed Building Blocks.
 */
public interface PlugInDbLoader extends Loader
{
  public static final String TYPE = "PlugInDbLoader";
  /**
   * Resolves the implementation registered under TYPE.
   */
  public static final DbLoaderFactory<PlugInDbLoader> Default = DbLoaderFactory.newInstance(PlugInDbLoader.class, TYPE);

  /**
   * Loads the Building Blocks of the given virtual installation only.
   */
  public List<PlugIn> loadAll(VirtualInstallation vi) throws PersistenceException;

  public void refreshCache() throws PersistenceException;

  public String getCacheFileName();

  /**
   * Runs on the caller's connection rather than opening its own.
   */
  public PlugIn loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public boolean hasDisabledModulesWithNoModuleGroupAssociations(Id pluginId) throws PersistenceException;
}
