/*
 * Holds a table as ordered lists of rows and columns plus a map from each row to its cells keyed
 * by column. The add methods give each child an identifier and a position, attach it to this grid
 * and pass on the read-only flag. getHtml builds the table from several parts in turn: the control
 * bar, a hidden block with the templates and attributes, the start markup, the column headers, a
 * body with one row per entry and its cells, and the end markup. GridViewRenderer produces each of
 * these parts in a mode chosen by a string. registerTemplateElements has to run before any
 * rendering, because getTemplateHtml uses the templates.
 */
package blackboard.servlet.tags.grid;

import blackboard.base.GenericFieldComparator;
import blackboard.servlet.renderer.ngui.grid.GridViewRenderer;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspTagException;

/**
 * Grid element that renders a table made of rows, columns and cells.
 */
  
public class GridView extends GridElement implements IGridContainer
{
  protected List<Column> _colList = new ArrayList<Column>();
  protected List<Row> _rowList = new ArrayList<Row>();
  /**
   * A row that has no cells yet has no inner map; addCell creates one when it is first needed.
   */
  protected Map<Row,Map<Column,Cell>> _cellMap = new HashMap<Row,Map<Column,Cell>>();
  protected String _columnLabel;
  protected String _rowLabel;
  protected String _title;
  protected String _addColumnLabel;
  protected String _addRowLabel;
  protected String _summary;
  protected Row _rowTemplate;
  protected Column _columnTemplate;
  protected Cell _cellTemplate;
  protected int _minRows;
  protected int _maxRows;
  protected int _minColumns;
  /**
   * LENGTH_UNSET (-1) marks a limit that was never set; the limits go to the renderer unchanged.
   */
  protected int _maxColumns = LENGTH_UNSET;
  
  public static final int LENGTH_UNSET = -1;
  
  /**
   * Together with the field initializer, this makes all four limits start at -1.
   */
  public GridView()
  {
    _minColumns = LENGTH_UNSET;
    _maxRows = LENGTH_UNSET;
    _minRows = LENGTH_UNSET;
  }
  
  
  public void setMaxRows(int val)
  {
    _maxRows = val;
  }
  
  public void setMinRows(int val)
  {
    _minRows = val;
  }
  
  public void setMinColumns(int val)
  {
    _minColumns = val;
  }
  
  public void setMaxColumns(int val)
  {
    _maxColumns = val;
  }

  /**
   * Store the templates used for creating new items. Templates are registered with 
   * GridView so that their IDs get assigned and their GridView is set.
   */
  public void registerTemplateElements(Row row, Column column, Cell cell)
  {
    // The cell template is linked to the row and column templates, and it gets its own marker
    // "@celementid@" rather than TEMPLATE_ELEMENT.
    _columnTemplate = column;
    _rowTemplate = row;
    _cellTemplate = cell;
    _columnTemplate.setGridView(this);
    _columnTemplate.setIdentifier(TEMPLATE_ELEMENT);
    _rowTemplate.setGridView(this);
    _rowTemplate.setIdentifier(TEMPLATE_ELEMENT);
    _cellTemplate.setGridView(this);
    _cellTemplate.setIdentifier("@celementid@");
    _cellTemplate.setColumn(_columnTemplate);
    _cellTemplate.setRow(_rowTemplate);
  }
  
  
  public List<Column> getColumnElements()
  {
    // The sort by getPosition changes _colList in place, and the live list is returned, so this
    // order also applies to getCell(int,int) and to later loops.
    GenericFieldComparator<Column> comp = new GenericFieldComparator<Column>( "getPosition",  Column.class );
    Collections.sort(_colList, comp);
    return _colList;
  }
  
  public List<Row> getRowElements()
  {
    GenericFieldComparator<Row> comp = new GenericFieldComparator<Row>( "getPosition",  Row.class );
    Collections.sort(_rowList, comp);

    return _rowList;
  }
  
  
  public void addRow(Row ctrl)
  {
   _rowList.add(ctrl);
   // The identifier comes from the zero-based index and the position is one-based, so the first
   // row gets "r0" and position 1.
   ctrl.setIdentifier("r" +String.valueOf(_rowList.size()-1));
   ctrl.setGridView(this);
   ctrl.setPosition(_rowList.size());
   
   if(getIsReadOnly())
   {
   	ctrl.setIsReadOnly(true);
   }
  }
  
  public void addColumn(Column ctrl)
  {
    _colList.add(ctrl);
    ctrl.setIdentifier("c" +String.valueOf(_colList.size()-1));
    ctrl.setGridView(this);
    ctrl.setPosition(_colList.size());

    if(getIsReadOnly())
    {
    	ctrl.setIsReadOnly(true);
    }
  }
  
  public void addCell(Row row, Column col, Cell cell)
  {
    Map<Column,Cell> map = _cellMap.get(row);
    
    // If no map has been allocated yet- allocate one.
    if(map==null)
    {
      map = new HashMap<Column,Cell>();
      _cellMap.put(row,map);
    }
    
    cell.setGridView(this);
    cell.setColumn(col);
    cell.setRow(row);
    // Concatenates the two identifiers, so row "r0" and column "c2" give "r0c2"; adding a cell
    // again for the same pair replaces the earlier one.
    cell.setIdentifier(row.getIdentifier() + col.getIdentifier());
    map.put(col,cell);

    if(getIsReadOnly())
    {
    	cell.setIsReadOnly(true);
    }
  }
  
  public Cell getCell(Row row, Column col)
  {
   Map<Column,Cell> map = _cellMap.get(row);
   
   // Returns null when the row has no cells at all, and map.get also returns null when only that
   // column is missing.
   if(map==null)
     return null;
   
   return map.get(col);
  }
  
  /**
   * Returns the Cell using indices of the column and row instead of using the objects.
   */
  public Cell getCell(int rowInt, int colInt)
  {
    // The indices refer to the current list order, which changes whenever getRowElements or
    // getColumnElements sorts a list; an index outside the list makes List.get throw
    // IndexOutOfBoundsException.
    Row row = _rowList.get(rowInt);
    Column col = _colList.get(colInt);
    Cell cell = getCell(row,col);
    return cell;
  }

 @Override
 public void setIsReadOnly(boolean val)
  {
	super.setIsReadOnly(val);
	// Only true is passed down; setting false leaves the children's flags unchanged.
	if(val)
	{
		// Propagate this property down to any rows, cells and columns
		if(_rowList != null && _rowList.size() > 0)
		{
	    for(Row row : _rowList)
	    {
	    	row.setIsReadOnly(true);
	      for(Column column : _colList)
	      {
	        // Cells can only be reached through rows, so when there are no rows only the columns
	        // are updated.
	        Cell theCell = getCell(row,column);
	        
	        if(theCell != null)
	          theCell.setIsReadOnly(true);
	        column.setIsReadOnly(true);
	      }
	    }
		}
		else
		{
			// If there are not Row objects, then let's try the columns
      for(Column column : _colList)
      {
      	column.setIsReadOnly(true);
      }			
		}
	}
  }

	@Override
	public Type getType()
	{
		return IGridElement.Type.GRID;		
	}
  
  public String getColumnLabel()
  {
    return _columnLabel;
  }
  
  public void setColumnLabel(String val)
  {
    _columnLabel = val;
  }

  public String getAddColumnLabel()
  {
    return _addColumnLabel;
  }
  
  public void setAddColumnLabel(String val)
  {
    _addColumnLabel = val;
  }

  public String getTitle()
  {
    return _title;
  }
  
  public void setTitle(String val)
  {
    _title = val;
  }
  
  public String getSummary()
  {
    return _summary;
  }
  
  public void setSummary(String val)
  {
    _summary = val;
  }  

  public String getRowLabel()
  {
    return _rowLabel;
  }
  
  public void setRowLabel(String val)
  {
    _rowLabel = val;
  }
  
  public String getAddRowLabel()
  {
    return _addRowLabel;
  }
  
  public void setAddRowLabel(String val)
  {
    _addRowLabel = val;
  }

	@Override
	public String getStartHtml() throws JspTagException
	{
    String gridViewStartHtml = "";
    // The mode string "START" selects which part is rendered, and any exception from the renderer
    // is wrapped in a JspTagException.
    GridViewRenderer renderer = new GridViewRenderer("START", getElementId());
    try {
      gridViewStartHtml = renderer.render();
      return gridViewStartHtml;
    } catch (Exception e) {
    	throw new JspTagException("Exception in getStartHtml()- GridViewRenderer.render() " + e);
    }  
      
	}
  

	@Override
	public String getEditHtml() throws JspTagException
	{
		// Edit and view give the same markup; the read-only flag reaches the renderers as an
		// argument instead.
		return getHtml();
	}

	@Override
	public String getViewHtml() throws JspTagException
	{
		return getHtml();
	}


	@Override
	public String getElementId()
	{
		return "grid." + getIdentifier();
	}

  public String getTemplateHtml() throws JspTagException
	{
  	
    String gridViewTemplateHtml = "";
    // Passes the current counts, the four limits and the formatted edit markup of each template,
    // so this throws if the templates were never registered.
    GridViewRenderer renderer = new GridViewRenderer("TEMPLATE", getIsReadOnly(), getIdentifier(), _colList.size(), _rowList.size(), _minRows, _maxRows, _minColumns, _maxColumns, TextFormat.format(_rowTemplate.getEditHtml(),0), TextFormat.format(_columnTemplate.getEditHtml(),0), TextFormat.format(_cellTemplate.getEditHtml(),0));
    try {
      gridViewTemplateHtml = renderer.render();
      return gridViewTemplateHtml;
    } catch (Exception e) {
    	throw new JspTagException("Exception in getStartHtml()- GridViewRenderer.render() " + e);
    }
  
	}

	@Override
	public String getHtml() throws JspTagException
	{
		StringBuilder sb = new StringBuilder();
	  
		sb.append(getControlBar());
    // The templates and hidden attributes go inside this hideoff div, separate from the visible
    // table.
    sb.append("<div class=\"hideoff\">");
		sb.append(getTemplateHtml());
		sb.append(getAttributeHtml(this.getIdentifier()));
    sb.append("</div>");

	
		//first lets render the start of the table
		sb.append(getStartHtml());
		
		sb.append(getColumnHeaders());

		sb.append("<tbody>");

		// Rows are emitted in the current order of _rowList, which is not sorted here, while
		// getColumnElements sorts the columns again for each row; a missing cell is skipped with
		// no placeholder.
		for(Row row : _rowList)
		{
			sb.append(row.getStartHtml());
			sb.append(row.getHtml());
			
			for(Column col  : getColumnElements())
			{
			 Cell cell = getCell(row,col);
			 if(cell!=null)
			   sb.append(cell.getHtml());
			}
			
			sb.append(row.getEndHtml());
		}
	  
	 sb.append("</tbody>");
	
	  sb.append(getEndHtml());
	  
		return sb.toString();
	}

	/**
	 * Returns an empty string, so this grid adds no control bar unless a subclass overrides the
	 * method.
	 */
	public String getControlBar() throws JspTagException {
		return "";
	}
	
	/**
	 * Creates and returns the column headers for the table.
	 */
	public String getColumnHeaders() throws JspTagException
	{
		StringBuilder sb = new StringBuilder();
		
    for(Column col : getColumnElements())
    {
      sb.append(col.getHtml());
      sb.append("\r\n");
    }
		
		String columnHeadersHtml = sb.toString();
		String gridViewColumnHeadersHtml = "";

		
		// The header markup is built first in column order and then handed to the renderer
		// together with the column count and the labels.
		GridViewRenderer renderer = new GridViewRenderer("COL_HEADER", getIdentifier(), _colList.size(), getAddColumnLabel(), StringUtil.valueOf(_columnLabel, "&nbsp;"), StringUtil.valueOf(getRowLabel(), "&nbsp;"), columnHeadersHtml);
		try {
      gridViewColumnHeadersHtml = renderer.render();
    return gridViewColumnHeadersHtml;
    
    } catch (Exception e) {
      throw new JspTagException("Exception in getColumnHeaders()- GridViewRenderer.render() " + e);
    }

		
    
	}

	@Override
	public String getEndHtml() throws JspTagException
	{
    String gridViewEndHtml = "";
    
    // The end part gets the read-only flag and the add-row label as well as the column count.
    GridViewRenderer renderer = new GridViewRenderer("END", getIsReadOnly(), getIdentifier(), _colList.size(), getAddRowLabel());
    try {
      gridViewEndHtml = renderer.render();
    return gridViewEndHtml;
    
    } catch (Exception e) {
      throw new JspTagException("Exception in getEndHtml()- GridViewRenderer.render() " + e);
    }
    
	}


  @Override
  public void setIsSafeEditMode(boolean val)
  {
    super.setIsSafeEditMode(val);
    // Passes the flag down the same way setIsReadOnly does: only true is pushed to the children,
    // and cells are reached only through rows.
    if(val)
    {
      // Propagate this property down to any rows, cells and columns
      if(_rowList != null && _rowList.size() > 0)
      {
        for(Row row : _rowList)
        {
          row.setIsSafeEditMode(true);
          for(Column column : _colList)
          {
            Cell theCell = getCell(row,column);
            
            if(theCell != null)
              theCell.setIsSafeEditMode(true);
            column.setIsSafeEditMode(true);
          }
        }
      }
      else
      {
        // If there are not Row objects, then let's try the columns
        for(Column column : _colList)
        {
          column.setIsSafeEditMode(true);
        }     
      }
    }
  }	

	
}
