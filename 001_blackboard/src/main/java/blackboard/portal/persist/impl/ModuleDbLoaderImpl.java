package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleCategory;
import blackboard.portal.data.ModuleModuleCategory;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.ModuleDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads Module rows. Heavy loads also set each module's own portal extra info (its
 * portal_extra_info row without a portal viewer). The addable lists hold the enabled,
 * user-addable modules that are in a module group open to the user (the everyone group or a
 * group of one of the user's portal roles) or in a module group of the layout, with their
 * category.
 */
public class ModuleDbLoaderImpl extends NewBaseDbLoader<Module> implements ModuleDbLoader
{
  public Module loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    // Same as the two-argument form with a null connection.
    return loadById( id, null );
  }

  public Module loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    query.addWhere( "id", id );
    return super.loadObject( query, con );
  }

  public List<Module> heavyLoadByModuleType( String moduleTypeExtRef ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    query.addWhere( "ModuleTypeExtRef", moduleTypeExtRef );
    query.addOrderBy( "id" );
    // No caller connection is passed, either for the list or for the extra info reads.
    return fillExtraInfo( super.loadList( query, null ), null );
  }

  public List<Module> loadHeavyByPluginId( Id plugInId, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    query.addWhere( "PlugInId", plugInId );
    query.addOrderBy( "id" );
    // The caller's connection is also used for the extra info reads, so all queries share it.
    return fillExtraInfo( super.loadList( query, con ), con );
  }

  public List<CategorizedModuleBean> loadAllAddableForUser( Id userId, String searchKeyWord ) throws PersistenceException
  {
    // With no layout id, modules are found through the groups open to the user.
    return loadAddable( new AddableQuery( userId, null, null, searchKeyWord ) );
  }

  public List<CategorizedModuleBean> loadAllAddableForUserByCategory( Id userId, Id categoryId, String searchKeyWord )
    throws PersistenceException
  {
    return loadAddable( new AddableQuery( userId, null, categoryId, searchKeyWord ) );
  }

  public List<CategorizedModuleBean> loadAllUserAddableByLayoutId( Id layoutId, String searchKeyWord )
    throws PersistenceException
  {
    // With no user id, modules are found through the layout's module groups.
    return loadAddable( new AddableQuery( null, layoutId, null, searchKeyWord ) );
  }

  public List<CategorizedModuleBean> loadAllUserAddableByLayoutAndCategory( Id layoutId, Id categoryId,
                                                                             String searchKeyWord )
    throws PersistenceException
  {
    return loadAddable( new AddableQuery( null, layoutId, categoryId, searchKeyWord ) );
  }

  private List<Module> fillExtraInfo( List<Module> modules, Connection con ) throws PersistenceException
  {
    // Runs one extra query per module, so the cost grows with the list size.
    for ( Module module : modules )
    {
      SimpleSelectQuery query = new SimpleSelectQuery( PortalExtraInfoDbMap.MAP );
      query.addWhere( "ModuleId", module.getId() );
      // Only the row without a portal viewer is the module's own extra info; rows tied to a viewer
      // are left out.
      query.addNullWhere( "PortalViewerId" );
      super.runQuery( query, con );
      PortalExtraInfo info = (PortalExtraInfo) query.getResult();
      // A module without its own row is returned with its extra info left unset.
      if ( null != info )
      {
        module.setPortalExtraInfo( info );
      }
    }
    return modules;
  }

  private List<CategorizedModuleBean> loadAddable( AddableQuery query ) throws PersistenceException
  {
    // All module-category rows are read once so each module's category becomes a map lookup
    // instead of a query. If a module had several rows, the last one loaded wins.
    Map<Id, Id> categoryByModule = new HashMap<Id, Id>();
    for ( ModuleModuleCategory mmc : ModuleModuleCategoryDAO.get().loadAll() )
    {
      categoryByModule.put( mmc.getModuleId(), mmc.getCategoryId() );
    }
    List<CategorizedModuleBean> result = new ArrayList<CategorizedModuleBean>();
    for ( Module module : super.loadList( query, null ) )
    {
      // A module with no category row, or whose category no longer loads, gets a null category.
      result.add( new CategorizedModuleBean( module, loadCategory( categoryByModule.get( module.getId() ) ) ) );
    }
    return result;
  }

  private static ModuleCategory loadCategory( Id categoryId )
  {
    if ( null == categoryId )
    {
      return null;
    }
    try
    {
      return ModuleCategoryDAO.get().loadById( categoryId );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
  }

  /**
   * Enabled, user-addable modules of the groups open to a user or of the groups of a layout,
   * optionally of one category and with a title containing the key word.
   */
  private static class AddableQuery extends UnmarshallSelectQuery
  {
    private final Id _userId;
    private final Id _layoutId;
    private final Id _categoryId;
    private final String _searchKeyWord;

    /**
     * A non-null layout id takes precedence, and the user id is then ignored.
     */
    AddableQuery( Id userId, Id layoutId, Id categoryId, String searchKeyWord )
    {
      _userId = userId;
      _layoutId = layoutId;
      _categoryId = categoryId;
      // A null, empty or whitespace-only key word means no title filter. Any other key word is
      // trimmed, e.g. "  news " becomes "news".
      _searchKeyWord = ( null == searchKeyWord || searchKeyWord.trim().length() == 0 ) ? null : searchKeyWord.trim();
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias "m" must match the alias used in the select list and the from clause below.
      return new DbBbObjectMapUnmarshaller( ModuleDbMap.MAP, "m" );
    }

    @Override
    protected Statement prepareStatement( Connection con ) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append( "select " ).append( ModuleDbMap.MAP.getSelectColumnListSql( "m" ) );
      // Only enabled modules that users may add; these flags are stored as 'Y'.
      sql.append( " from module m where m.enabled_ind = 'Y' and m.user_addable_ind = 'Y'" );
      sql.append( " and m.pk1 in (select mmg.module_pk1 from module_module_group mmg" );
      if ( null != _layoutId )
      {
        sql.append( " join layout_module_group lmg on lmg.module_group_pk1 = mmg.module_group_pk1" );
        // This closes the module-group subquery opened above, and both branches must close it.
        sql.append( " where lmg.layout_pk1 = ?)" );
      }
      else
      {
        sql.append( " join module_group mg on mg.pk1 = mmg.module_group_pk1" );
        // Groups of type 'E' are open to everyone. Other groups count when their role is the one
        // on the user's users row or any role in user_roles.
        sql.append( " where mg.module_group_type = 'E' or mg.institution_roles_pk1 in" );
        sql.append( " (select u.institution_roles_pk1 from users u where u.pk1 = ?" );
        // The or stays inside the subquery's parentheses, so it cannot loosen the enabled and
        // addable filters.
        sql.append( " union select ur.institution_roles_pk1 from user_roles ur where ur.users_pk1 = ?))" );
      }
      if ( null != _categoryId )
      {
        sql.append( " and m.pk1 in (select mmc.module_pk1 from module_module_category mmc" );
        sql.append( " where mmc.module_category_pk1 = ?)" );
      }
      if ( null != _searchKeyWord )
      {
        // The match ignores case because both the title and the key word are lower-cased.
        sql.append( " and lower(m.title) like ?" );
      }
      sql.append( " order by m.title" );

      PreparedStatement stmt = con.prepareStatement( sql.toString() );
      // Parameters are bound in the order their placeholders appear: the layout id or the user id
      // twice, then the category, then the key word. Reordering the SQL means reordering these
      // calls.
      int pos = 1;
      if ( null != _layoutId )
      {
        Bb5Util.setId( stmt, pos++, _layoutId );
      }
      else
      {
        Bb5Util.setId( stmt, pos++, _userId );
        // The same user id fills both role placeholders: the users row and user_roles.
        Bb5Util.setId( stmt, pos++, _userId );
      }
      if ( null != _categoryId )
      {
        Bb5Util.setId( stmt, pos++, _categoryId );
      }
      if ( null != _searchKeyWord )
      {
        // This is the last placeholder, so pos is not advanced. The % signs make it a contains
        // match, e.g. "News" becomes "%news%". Any % or _ typed in the key word also acts as a
        // wildcard.
        stmt.setString( pos, "%" + _searchKeyWord.toLowerCase() + "%" );
      }
      return stmt;
    }
  }
}
