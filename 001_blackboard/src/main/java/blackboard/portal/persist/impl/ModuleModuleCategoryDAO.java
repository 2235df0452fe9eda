package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.SecurityUtil;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleAdmin;
import blackboard.portal.data.ModuleCategory;
import blackboard.portal.data.ModuleModuleCategory;
import blackboard.portal.persist.ModuleAdminDbLoader;
import blackboard.portal.persist.ModuleDbLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data access for the rows that file modules in module categories (one category per module).
 */
public final class ModuleModuleCategoryDAO extends SimpleDAO<ModuleModuleCategory>
{
  public static ModuleModuleCategoryDAO get()
  {
    // Returns a new DAO on every call; no instance is shared.
    return new ModuleModuleCategoryDAO();
  }

  private ModuleModuleCategoryDAO()
  {
    super( ModuleModuleCategory.class, "ModuleModuleCategory" );
  }

  /**
   * @return the category row of the module, or null when the module has none
   */
  public ModuleModuleCategory loadByModuleId( Id moduleId )
  {
    // Criteria take the property name "moduleId", not the mapping name "ModuleId" that the loaders
    // pass to addWhere.
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    Criteria criteria = query.getCriteria();
    criteria.add( criteria.equal( "moduleId", moduleId ) );
    try
    {
      return getDAOSupport().load( query );
    }
    catch ( KeyNotFoundException e )
    {
      // A module without a row has no category, and that is not an error.
      return null;
    }
  }

  public void deleteByModuleId( Id moduleId )
  {
    // Only the one row that loadByModuleId returns is deleted. A module without a row is a no-op.
    ModuleModuleCategory mmc = loadByModuleId( moduleId );
    if ( null != mmc )
    {
      deleteById( mmc.getId() );
    }
  }

  /**
   * @return the module with its category (null category when it has none)
   */
  public CategorizedModuleBean loadModuleCategoryByModuleId( Id moduleId ) throws KeyNotFoundException,
    PersistenceException
  {
    // A missing module throws, while a missing category only leaves the category null.
    Module module = ModuleDbLoader.Default.getInstance().loadById( moduleId );
    return new CategorizedModuleBean( module, loadCategory( loadByModuleId( moduleId ) ) );
  }

  /**
   * Modules with their categories that the user may manage: all of them with the given system
   * entitlement, otherwise those the user administers.
   * 
   * @param categoryId only modules of this category; null for all
   */
  public List<CategorizedModuleBean> loadAllForUser( Id userId, String entitlementUid, Id categoryId )
    throws KeyNotFoundException, PersistenceException
  {
    // Null means no restriction, because the entitlement grants every module.
    Set<Id> administered = null;
    // The entitlement check takes no user id, so only the admin-row fallback below depends on
    // userId.
    if ( !SecurityUtil.userHasEntitlement( entitlementUid ) )
    {
      administered = new HashSet<Id>();
      for ( ModuleAdmin admin : ModuleAdminDbLoader.Default.getInstance().loadByUserId( userId ) )
      {
        administered.add( admin.getModuleId() );
      }
    }
    List<CategorizedModuleBean> result = new ArrayList<CategorizedModuleBean>();
    ModuleDbLoader loader = ModuleDbLoader.Default.getInstance();
    // Only modules with a category row are listed, so modules without a category never appear.
    // Each row costs one module load.
    for ( ModuleModuleCategory mmc : loadAll() )
    {
      if ( ( null != categoryId && !categoryId.equals( mmc.getCategoryId() ) ) ||
           ( null != administered && !administered.contains( mmc.getModuleId() ) ) )
      {
        continue;
      }
      // If a row refers to a module that no longer loads, the KeyNotFoundException ends the whole
      // call.
      result.add( new CategorizedModuleBean( loader.loadById( mmc.getModuleId() ), loadCategory( mmc ) ) );
    }
    return result;
  }

  private ModuleCategory loadCategory( ModuleModuleCategory mmc )
  {
    if ( null == mmc || null == mmc.getCategoryId() )
    {
      return null;
    }
    try
    {
      return ModuleCategoryDAO.get().loadById( mmc.getCategoryId() );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
  }
}
