package blackboard.servlet.tags.grid;

import javax.servlet.jsp.JspTagException;

/**
 * A row of a grid: a table row around the row's cells, its own markup (the row header) first.
 * Subclasses supply the header's edit and view markup.
 */
public abstract class Row extends GridElement implements IGridContainer
{
  private GridView _gridView;
  /** The one-based position of the row; rows are listed in this order. */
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
    return IGridElement.Type.ROW;
  }

  @Override
  public String getElementId()
  {
    // Example: grid view id "g" and identifier "5" give "g.5". The grid view must be set before
    // this call.
    return _gridView.getElementId() + "." + getIdentifier();
  }

  @Override
  public String getStartHtml() throws JspTagException
  {
    // The tr carries the row's element id, which the row's cells prefix with the same grid view
    // id.
    return "<tr id=\"" + getElementId() + "\">";
  }

  @Override
  public String getEndHtml() throws JspTagException
  {
    return "</tr>";
  }
}
