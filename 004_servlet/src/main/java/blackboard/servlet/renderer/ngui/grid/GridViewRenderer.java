package blackboard.servlet.renderer.ngui.grid;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders one part of a grid view: "START" (the table opening), "TEMPLATE" (the hidden row,
 * column and cell templates new items are made from), "COL_HEADER" (the header row) or "END" (the
 * table closing with the add-row control). The part names the template, and each constructor
 * takes that part's values.
 */
public class GridViewRenderer extends BaseRenderer
{
  private final String _part;
  /**
   * Holds only the values of the constructor that was used. Each entry reaches the template under
   * its own key, and no other keys are set.
   */
  private final Map<String, Object> _parameters = new HashMap<String, Object>();

  /**
   * Only elementId is passed to the template.
   */
  public GridViewRenderer(String part, String elementId)
  {
    _part = part;
    _parameters.put("elementId", elementId);
  }

  /**
   * minRows, maxRows, minColumns and maxColumns bound the grid's size. The three template HTML
   * strings are the hidden templates that new rows, columns and cells are made from.
   */
  public GridViewRenderer(String part, boolean isReadOnly, String identifier, int columnCount, int rowCount, int minRows,
                          int maxRows, int minColumns, int maxColumns, String rowTemplateHtml,
                          String columnTemplateHtml, String cellTemplateHtml)
  {
    _part = part;
    _parameters.put("isReadOnly", isReadOnly);
    _parameters.put("identifier", identifier);
    _parameters.put("columnCount", columnCount);
    _parameters.put("rowCount", rowCount);
    _parameters.put("minRows", minRows);
    _parameters.put("maxRows", maxRows);
    _parameters.put("minColumns", minColumns);
    _parameters.put("maxColumns", maxColumns);
    _parameters.put("rowTemplateHtml", rowTemplateHtml);
    _parameters.put("columnTemplateHtml", columnTemplateHtml);
    _parameters.put("cellTemplateHtml", cellTemplateHtml);
  }

  /**
   * Values for the header row: the column count, the labels and the prebuilt column header HTML.
   */
  public GridViewRenderer(String part, String identifier, int columnCount, String addColumnLabel, String columnLabel,
                          String rowLabel, String columnHeadersHtml)
  {
    _part = part;
    _parameters.put("identifier", identifier);
    _parameters.put("columnCount", columnCount);
    _parameters.put("addColumnLabel", addColumnLabel);
    _parameters.put("columnLabel", columnLabel);
    _parameters.put("rowLabel", rowLabel);
    _parameters.put("columnHeadersHtml", columnHeadersHtml);
  }

  /**
   * Values for the table closing, with the label of the add-row control.
   */
  public GridViewRenderer(String part, boolean isReadOnly, String identifier, int columnCount, String addRowLabel)
  {
    _part = part;
    _parameters.put("isReadOnly", isReadOnly);
    _parameters.put("identifier", identifier);
    _parameters.put("columnCount", columnCount);
    _parameters.put("addRowLabel", addRowLabel);
  }

  /**
   * _part must not be null, because it is lower-cased to form the template file name.
   */
  @Override
  public void render(Writer w)
  {
    // e.g. "COL_HEADER" loads grid/gridView-col_header.vm
    RendererTemplate template = RendererTemplateFactory.getInstance()
        .loadTemplate("grid/gridView-" + _part.toLowerCase() + ".vm");
    // Map order is unspecified, so the template must not rely on the order in which parameters are
    // set.
    for (Map.Entry<String, Object> parameter : _parameters.entrySet())
    {
      template.setParameter(parameter.getKey(), parameter.getValue());
    }
    template.evaluate(w);
  }
}
