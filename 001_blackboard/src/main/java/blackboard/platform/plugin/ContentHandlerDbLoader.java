package blackboard.platform.plugin;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.util.List;

/**
 * Loads content handlers.
 */
public interface ContentHandlerDbLoader extends Loader
{
  public static final String TYPE = "ContentHandlerDbLoader";
  /**
   * Loader factory registered under TYPE.
   */
  public static final DbLoaderFactory<ContentHandlerDbLoader> Default =
      DbLoaderFactory.newInstance(ContentHandlerDbLoader.class, TYPE);

  /**
   * Throws KeyNotFoundException when no handler has the handle.
   */
  public ContentHandler loadByHandle(String handle) throws KeyNotFoundException, PersistenceException;

  /** @return all content handlers of the installation, with their types */
  public List<ContentHandler> loadAll(VirtualInstallation vi) throws PersistenceException;
}
