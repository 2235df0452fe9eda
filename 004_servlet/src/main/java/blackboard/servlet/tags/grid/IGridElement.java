package blackboard.servlet.tags.grid;

import javax.servlet.jsp.JspTagException;

/**
 * A part of a grid (the grid itself, a row, a column or a cell), rendered for editing or viewing.
 */
public interface IGridElement
{
  /**
   * The kinds of grid part.
   */
  public enum Type
  {
    GRID, ROW, COLUMN, CELL
  }

  /**
   * Each part reports its own kind; Row, for example, returns ROW.
   */
  public Type getType();

  /**
   * Decides which markup getHtml returns.
   */
  public void setIsReadOnly(boolean val);

  public boolean getIsReadOnly();

  public void setIsSafeEditMode(boolean isSafeEditMode);

  public boolean getIsSafeEditMode();

  /**
   * @return the view markup when read-only, the edit markup otherwise
   */
  public String getHtml() throws JspTagException;

  public String getEditHtml() throws JspTagException;

  public String getViewHtml() throws JspTagException;

  /**
   * @return the id of the part's element, which also prefixes its hidden attribute fields
   */
  public String getElementId();

  /**
   * Rows, columns and cells join this to the grid view's element id with a dot to form their own
   * element id.
   */
  public String getIdentifier();

  public void setIdentifier(String val);

  /**
   * Sets a named attribute, submitted as a hidden field.
   */
  public void setAttribute(String name, String value);

  /**
   * @return the hidden fields of the part's attributes
   */
  public String getAttributeHtml(String gridIdentifier);
}
