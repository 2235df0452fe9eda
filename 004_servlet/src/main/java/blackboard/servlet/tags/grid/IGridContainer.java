package blackboard.servlet.tags.grid;

import javax.servlet.jsp.JspTagException;

/**
 * A grid part that encloses others (the grid around its rows, a row around its cells); its
 * markup opens before and closes after theirs.
 */
public interface IGridContainer extends IGridElement
{
  public String getStartHtml() throws JspTagException;

  /**
   * Must close what getStartHtml opened; Row pairs "<tr>" with "</tr>".
   */
  public String getEndHtml() throws JspTagException;
}
