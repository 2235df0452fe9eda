package blackboard.platform.branding.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.ThemeDAO;

import java.util.List;

/**
 * Data access for themes.
 */
public class ThemeDAOImpl extends SimpleDAO<Theme> implements ThemeDAO
{
  public ThemeDAOImpl()
  {
    super( Theme.class, "Theme" );
  }

  @Override
  public List<Theme> getAllThemes()
  {
    return loadAll();
  }

  @Override
  public List<Theme> getCustomThemes()
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    // Custom themes are exactly those with isDefault false.
    query.addWhere( "isDefault", false );
    return getDAOSupport().loadList( query );
  }

  @Override
  public Theme getThemeByThemeId( Id themeId ) throws KeyNotFoundException, PersistenceRuntimeException
  {
    return loadById( themeId );
  }

  @Override
  public void deleteThemeByThemeId( Id themeId ) throws KeyNotFoundException, PersistenceRuntimeException
  {
    deleteById( themeId );
  }

  @Override
  public void createTheme( Theme theme ) throws KeyNotFoundException, PersistenceRuntimeException
  {
    persist( theme );
  }

  @Override
  public void updateTheme( Theme theme ) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Creating and updating both go through persist.
    persist( theme );
  }

  @Override
  public Theme getThemeByBrandingId( Id brandingId ) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Brandings are read through a plain SimpleDAO because this DAO is typed to Theme.
    Branding branding = new SimpleDAO<Branding>( Branding.class ).loadById( brandingId );
    // The branding's theme id goes to loadById as it is; unlike the palette lookup, there is no
    // separate check for a branding without a theme.
    return loadById( branding.getThemeId() );
  }

  @Override
  public Theme getThemeByExtRef( String extRef ) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Filters on exact equality of extRef and loads one theme.
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    query.addWhere( "extRef", extRef );
    return getDAOSupport().load( query );
  }
}
