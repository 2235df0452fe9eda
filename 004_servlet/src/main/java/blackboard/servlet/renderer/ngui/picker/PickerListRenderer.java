package blackboard.servlet.renderer.ngui.picker;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Renders the list (table) of items of a list based picker: one header cell per column (column id
 * to label) and one row of cell HTML per item.
 */
public class PickerListRenderer extends BaseRenderer
{
  private final String _tableId;
  private final Map<String, String> _columnLabels;
  private final List<Map<String, String>> _rows;
  private final String _rowHeaderId;
  private final String _emptyMsg;
  /**
   * False unless setReadOnly is called before render.
   */
  private boolean _readOnly = false;

  public PickerListRenderer( String tableId, Map<String, String> columnLabels, List<Map<String, String>> rows,
                             String rowHeaderId, String emptyMsg )
  {
    _tableId = tableId;
    _columnLabels = columnLabels;
    _rows = rows;
    _rowHeaderId = rowHeaderId;
    _emptyMsg = emptyMsg;
  }

  public void setReadOnly( boolean readOnly )
  {
    _readOnly = readOnly;
  }

  /**
   * @return the JavaScript object literal describing the list for the client side picker: the
   *         table id and the column ids
   */
  public String getListInitJs()
  {
    // Example: tableId "t1" with columns "a" and "b" gives {tableId:'t1',columns:['a','b']}.
    // Column order is the iteration order of _columnLabels.
    StringBuilder js = new StringBuilder( "{tableId:'" ).append( _tableId ).append( "',columns:[" );
    boolean first = true;
    for ( String columnId : _columnLabels.keySet() )
    {
      // Only the first id gets no leading comma. An empty map gives columns:[].
      js.append( first ? "'" : ",'" ).append( columnId ).append( "'" );
      first = false;
    }
    return js.append( "]}" ).toString();
  }

  @Override
  public void render( Writer w )
  {
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate( "picker/pickerList.vm" );
    tagTemplate.setParameter( "tableId", _tableId );
    tagTemplate.setParameter( "columnLabels", _columnLabels );
    tagTemplate.setParameter( "rows", _rows );
    tagTemplate.setParameter( "rowHeaderId", _rowHeaderId );
    tagTemplate.setParameter( "emptyMsg", _emptyMsg );
    tagTemplate.setParameter( "readOnly", _readOnly );
    tagTemplate.evaluate( w );
  }
}
