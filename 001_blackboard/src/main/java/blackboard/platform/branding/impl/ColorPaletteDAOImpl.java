package blackboard.platform.branding.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.service.ColorPaletteDAO;

import java.util.List;

/**
 * Data access for color palettes.
 */
public class ColorPaletteDAOImpl extends SimpleDAO<ColorPalette> implements ColorPaletteDAO
{
  public ColorPaletteDAOImpl()
  {
    // The second argument "ColorPalette" is passed to SimpleDAO as given; the mapping it names is
    // not shown here.
    super( ColorPalette.class, "ColorPalette" );
  }

  @Override
  public List<ColorPalette> getAllColorPalettes()
  {
    return loadAll();
  }

  @Override
  public ColorPalette getColorPaletteByColorPaletteId( Id colorPaletteId ) throws KeyNotFoundException,
    PersistenceRuntimeException
  {
    return loadById( colorPaletteId );
  }

  @Override
  public void deleteColorPaletteByColorPaletteId( Id colorPaletteId ) throws KeyNotFoundException,
    PersistenceRuntimeException
  {
    deleteById( colorPaletteId );
  }

  @Override
  public void createColorPalette( ColorPalette colorPalette ) throws KeyNotFoundException, PersistenceRuntimeException
  {
    persist( colorPalette );
  }

  @Override
  public void updateColorPalette( ColorPalette colorPalette ) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Creating and updating both go through persist.
    persist( colorPalette );
  }

  @Override
  public ColorPalette getColorPaletteByExtRef( String extRef ) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Filters the mapped palette table on exact equality of extRef and loads one palette.
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    query.addWhere( "extRef", extRef );
    return getDAOSupport().load( query );
  }

  /**
   * @throws KeyNotFoundException also when the branding has no color palette
   */
  @Override
  public ColorPalette getColorPaletteByBrandingId( Id brandingId ) throws KeyNotFoundException,
    PersistenceRuntimeException
  {
    // Brandings are read through a plain SimpleDAO because this DAO is typed to ColorPalette.
    Branding branding = new SimpleDAO<Branding>( Branding.class ).loadById( brandingId );
    // A branding may have no palette. This check reports that as the documented
    // KeyNotFoundException instead of handing a null id to loadById.
    if ( null == branding.getColorPaletteId() )
    {
      throw new KeyNotFoundException( "No color palette for branding " + brandingId );
    }
    return loadById( branding.getColorPaletteId() );
  }
}
