package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.plugin.ContentHandlerDbLoader;

import java.util.List;

/**
 * A data access object for the {@link BasicLTIPlacement} data object. This
 * class supplements the generic DAO functionality of the superclass.
 * 
 */
public class BasicLTIPlacementDAO extends SimpleDAO<BasicLTIPlacement>
{
  /**
   * Private constructor.
   */
  private BasicLTIPlacementDAO()
  {
    super(BasicLTIPlacement.class);
  }
  
  /**
   * Loads a placement by Id together with its application and navigation item
   * or its content handler, depending on the placement type.
   * 
   * @param placementId The placement's Id.
   * @return The loaded placement.
   */
  public BasicLTIPlacement loadHeavyById(Id placementId) throws KeyNotFoundException
  {
    try
    {
      BasicLTIPlacement result = loadById(placementId);
      
      // Only Application and ContentHandler placements get related objects attached; any other
      // type comes back exactly as loadById returned it.
      switch(result.getType())
      {
        case Application:
          // The application and its navigation item are looked up by the handles stored on the
          // placement, so both handles must already be set when it is loaded.
          result.setApplication(NavigationApplicationDbLoader.Default.getInstance().loadByApplication(result.getApplicationHandle()));
          result.setNavItem(NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(result.getNavItemHandle()));
          break;
        case ContentHandler:
          result.setContentHandler(ContentHandlerDbLoader.Default.getInstance().loadByHandle(result.getContentHandlerHandle()));
          break;
      }

      return result;
    }
    catch (KeyNotFoundException e)
    {
      // A missing placement or related row is rethrown as the checked KeyNotFoundException, so
      // callers can tell "not found" apart from other persistence failures.
      throw e;
    }
    catch (PersistenceException e)
    {
      // Every other persistence failure becomes unchecked, because the signature declares only
      // KeyNotFoundException.
      throw new PersistenceRuntimeException(e);
    }
  }
  
  /**
   * Loads {@code BasicLTIPlacement}s by {@code DomainConfig} Id.
   * 
   * @param domainConfigId The {@code DomainConfig}'s Id.
   * @return A {@code List} of placements.
   */
  public List<BasicLTIPlacement> loadByDomainConfigId(final Id domainConfigId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("domainConfigId", domainConfigId);
    
    return getDAOSupport().loadList(query);
  }

  /*
   * Deletes the placement and refreshes the loaders that cache placement data.
   */
  @Override
  public void deleteById(final Id id)
  {
    super.deleteById(id);
    // The refresh runs after the delete, so cached loaders cannot keep serving the removed
    // placement.
    refreshCachedLoaders();
  }
  
  /**
   * Deletes {@code BasicLTIPlacement} by a {@code DomainConfig} Id.
   * 
   * @param domainConfigId The {@code DomainConfig} Id.
   */
  public void deleteByDomainConfigId(final Id domainConfigId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("domainConfigId", domainConfigId);
    
    // Every placement for the config is removed with a single delete statement; if none match, the
    // caches are still refreshed.
    getDAOSupport().execute(query);
    refreshCachedLoaders();
  }
  
  /**
   * Refreshes the loaders that are cached by the BasicLTIPlacement loader.
   */
  private void refreshCachedLoaders()
  {
    try
    {
      BbPersistenceManager pm = getDAOSupport().getPersistenceManager();
      // Refreshes the navigation application, navigation item and plug-in loaders by name; any
      // failure becomes a PersistenceRuntimeException.
      pm.refreshLoader("NavigationApplicationDbLoader");
      pm.refreshLoader("NavigationItemDbLoader");
      pm.refreshLoader("PlugInDbLoader");
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  /**
   * Factory for retrieving BasicLTIPlacementDAO instances.
   */
  public static final IFactory<BasicLTIPlacementDAO> Factory = SingletonFactory
      .getFactory(new BasicLTIPlacementDAO());
}
