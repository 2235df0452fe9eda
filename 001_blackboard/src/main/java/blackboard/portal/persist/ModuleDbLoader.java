package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.portal.data.Module;

import java.sql.Connection;
import java.util.List;

/**
 * Extension of the {@link Loader} interface for the {@link Module} data object. Heavy loads also fill
 * in each module's portal extra info.
 */
public interface ModuleDbLoader extends Loader
{
  public static final String TYPE = "ModuleDbLoader";
  /**
   * Default hands out the implementation registered under TYPE.
   */
  public static final DbLoaderFactory<ModuleDbLoader> Default = DbLoaderFactory.newInstance( ModuleDbLoader.class, TYPE );

  public Module loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  public Module loadById( Id id, Connection conn ) throws KeyNotFoundException, PersistenceException;

  /**
   * Modules are looked up by the module type's ext ref string, not by its id.
   */
  public List<Module> heavyLoadByModuleType( String moduleTypeExtRef ) throws KeyNotFoundException, PersistenceException;

  /**
   * There is only a Connection form of this lookup, unlike loadById, which has both.
   */
  public List<Module> loadHeavyByPluginId( Id plugInId, Connection conn ) throws KeyNotFoundException, PersistenceException;

  /**
   * Modules the user may add anywhere, whose title matches the search key word (null for all).
   */
  public List<CategorizedModuleBean> loadAllAddableForUser( Id userId, String searchKeyWord )
    throws PersistenceException;

  /**
   * Same as loadAllAddableForUser but limited to one category. A null search key word matches all
   * titles.
   */
  public List<CategorizedModuleBean> loadAllAddableForUserByCategory( Id userId, Id categoryId, String searchKeyWord )
    throws PersistenceException;

  /**
   * Modules a user may add to the given layout, whose title matches the search key word (null for all).
   */
  public List<CategorizedModuleBean> loadAllUserAddableByLayoutId( Id layoutId, String searchKeyWord )
    throws PersistenceException;

  /**
   * Same as loadAllUserAddableByLayoutId but limited to one category. A null search key word
   * matches all titles.
   */
  public List<CategorizedModuleBean> loadAllUserAddableByLayoutAndCategory( Id layoutId, Id categoryId,
                                                                             String searchKeyWord )
    throws PersistenceException;
}
