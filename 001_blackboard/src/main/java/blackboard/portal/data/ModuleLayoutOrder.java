package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.ArrayList;
import java.util.List;

/**
 * The order of the modules of a layout, column by column.
 */
public class ModuleLayoutOrder extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ModuleLayoutOrder.class );

  public ModuleLayoutOrder()
  {
    _bbAttributes.setId( "LayoutId", Id.UNSET_ID );
  }

  public Id getLayoutId()
  {
    return _bbAttributes.getSafeId( "LayoutId" );
  }

  public void setLayoutId( Id value )
  {
    _bbAttributes.setId( "LayoutId", value );
  }

  /**
   * The columns are kept outside _bbAttributes, only in this object. Each inner list is held by
   * reference as passed, so later changes to that list show here.
   */
  private final List<List<Id>> _columns = new ArrayList<List<Id>>();

  public int getNumberColumns()
  {
    return _columns.size();
  }

  /**
   * @param index zero-based column number
   * @return the module ids of that column, top first
   */
  public List<Id> getColumn( int index )
  {
    // Throws IndexOutOfBoundsException for an index outside 0 to getNumberColumns() - 1.
    return _columns.get( index );
  }

  public void addColumn( List<Id> moduleIds )
  {
    // Columns are numbered in the order they are added, the first being 0.
    _columns.add( moduleIds );
  }
}
