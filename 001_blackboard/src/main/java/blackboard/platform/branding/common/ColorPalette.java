package blackboard.platform.branding.common;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A set of colors applied on top of a theme; default palettes ship with the product, others are uploaded.
 */
@Table( "color_palette" )
public class ColorPalette extends AbstractIdentifiable
{
  /**
   * Type marker for color palette ids, separate from those of Branding, Theme and ThemeType.
   */
  public static final DataType DATA_TYPE = new DataType( ColorPalette.class );

  @Column( "name" )
  private String _name;

  @Column( "ext_ref" )
  private String _extRef;

  @Column( "description" )
  private String _description;

  /**
   * Read straight from default_ind. False for uploaded palettes.
   */
  @Column( "default_ind" )
  private boolean _isDefault;

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getExtRef()
  {
    return _extRef;
  }

  public void setExtRef( String extRef )
  {
    _extRef = extRef;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  public boolean getIsDefault()
  {
    return _isDefault;
  }

  public void setIsDefault( boolean isDefault )
  {
    _isDefault = isDefault;
  }
}
