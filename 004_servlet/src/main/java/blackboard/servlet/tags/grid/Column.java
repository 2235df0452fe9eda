package blackboard.servlet.tags.grid;

/**
 * A column of a grid; its markup is the column's header cell. Subclasses supply the header's edit
 * and view markup.
 */
public abstract class Column extends GridElement
{
  private GridView _gridView;
  /** The one-based position of the column; columns are listed in this order. */
  private int _position;

  public GridView getGridView()
  {
    return _gridView;
  }

  public void setGridView(GridView gridView)
  {
    _gridView = gridView;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition(int position)
  {
    _position = position;
  }

  @Override
  public Type getType()
  {
    return IGridElement.Type.COLUMN;
  }

  @Override
  public String getElementId()
  {
    // The id is the grid view's id, a dot, and this column's identifier. The grid view must be set
    // before this call.
    return _gridView.getElementId() + "." + getIdentifier();
  }
}
