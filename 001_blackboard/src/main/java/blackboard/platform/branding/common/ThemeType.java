package blackboard.platform.branding.common;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A kind of theme (e.g. the style family a theme belongs to); color palettes provide CSS per theme type.
 */
@Table( "theme_type" )
public class ThemeType extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ThemeType.class );

  /**
   * Free-form text stored as is. Nothing here limits it to a fixed set.
   */
  @Column( "type" )
  private String _type;

  public String getType()
  {
    return _type;
  }

  public void setType( String type )
  {
    _type = type;
  }
}
