package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A category that portal modules are filed in, shown in display order.
 */
@Table( "module_category" )
public class ModuleCategory extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ModuleCategory.class );

  @Column( "title" )
  private String _title;

  @Column( "ext_ref" )
  private String _extRef;

  @Column( value = "display_order", def = "DisplayOrder" )
  private int _displayOrder;

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public String getExtRef()
  {
    return _extRef;
  }

  public void setExtRef( String extRef )
  {
    _extRef = extRef;
  }

  public int getDisplayOrder()
  {
    return _displayOrder;
  }

  public void setDisplayOrder( int displayOrder )
  {
    _displayOrder = displayOrder;
  }
}
