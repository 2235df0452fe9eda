package blackboard.servlet.tags.grid;

/**
 * The cell of a grid at a row and a column; its identifier joins theirs. Subclasses supply the
 * cell's edit and view markup.
 */
public abstract class Cell extends GridElement
{
  private GridView _gridView;
  private Row _row;
  private Column _column;

  public GridView getGridView()
  {
    return _gridView;
  }

  public void setGridView(GridView gridView)
  {
    _gridView = gridView;
  }

  public Row getRow()
  {
    return _row;
  }

  public void setRow(Row row)
  {
    _row = row;
  }

  public Column getColumn()
  {
    return _column;
  }

  public void setColumn(Column column)
  {
    _column = column;
  }

  @Override
  public Type getType()
  {
    return IGridElement.Type.CELL;
  }

  @Override
  public String getElementId()
  {
    // Example: grid view id "g1" and identifier "c7" give "g1.c7". The grid view must be set
    // before this call, or it throws a NullPointerException.
    return _gridView.getElementId() + "." + getIdentifier();
  }
}
