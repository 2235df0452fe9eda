package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.helper.InventoryListHelper;
import blackboard.util.StringUtil;

import java.util.Comparator;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Handles the list element tag that creates a column and column header within the inventory
 * list table. This necessitates not displaying any output itself, rather it just creates a
 * ListElementMetadata object and adds it to the InventoryListHelper attached to the nearest
 * parent InventoryListTag and captures the tag's body (i.e. the column data for a particular
 * row).
 */
public class ListElementTag extends BodyTagSupport
{
  /**
   * Required of subclasses of {@link javax.servlet.jsp.tagext.BodyTagSupport}.
   */
  private static final long serialVersionUID = 6192675421825597067L;

  /** Name / identification. **/
  protected String _name;
  
  /** Display label. Defaults to the empty String value. **/
  protected String _label = "";

  /** Optional Comparator to use for comparing values. **/
  private Comparator<?> _comparator;
 
  /** Optional: The no wrap (true or false) to be applied to the column.**/
  protected String _nowrap;

  /** Optional: The 'is row header' (true or false).**/
  protected String _isRowHeader;
  
  /**
   * Optional class name for this specific table data cell.
   */
  private String _tdClass;
  
  
  /**
   * Our default to be true for displaying the list element.
   */
  private boolean _displayElement = true;
  
  /**
   * Whether to only use the label for accessibility only and not view the contents of the column.
   */
  private boolean _accessibilityLabelOnly = false;
  
  /**
   * Optional class name for the row, applied when this element is the row header.
   */
  private String _trClass;
  
  /**
   * class for the column header cell.
   */
  private String _columnHeaderCellClass;
  
  
  /**
   * Constructor that does nothing.
   */
  public ListElementTag()
  {
  }
  
  /**
   * Checks that this tag sits inside an InventoryListTag.
   * @return the flag to buffer the body
   */
  public int doStartTag()
  {
    // Only checks that some InventoryListTag encloses this tag, at any depth; doEndTag looks the
    // same ancestor up again rather than keeping it.
    InventoryListTag parent = (InventoryListTag)findAncestorWithClass(this, InventoryListTag.class);

    if (parent == null)
      throw new IllegalArgumentException("ListElementTag must be directly below an InventoryListTag");

    // The body is buffered so doEndTag can read it as this column's cell data instead of writing
    // it to the page.
    return EVAL_BODY_BUFFERED;
  }

  /**
   * Adds the column metadata and the body as column data to the parent's list helper.
   * @return the flag to evaluate the rest of the page
   */
  public int doEndTag()
  {
    // A missing or empty nowrap attribute means false; any text other than "true" (case ignored)
    // also gives false.
    boolean noWrap = false;
    
    if (StringUtil.notEmpty(_nowrap))
    {
      noWrap = Boolean.valueOf(_nowrap).booleanValue();
    }
            
    boolean isRowHeader = false;
        
    // Same rule as nowrap: only "true" (case ignored) makes this column the row header.
    if (StringUtil.notEmpty(_isRowHeader))
    {
      isRowHeader = Boolean.valueOf(_isRowHeader).booleanValue();
    }

    // When the element is for accessibility only, the column is typed ICONS instead of NORMAL.
    ListElementMetadata metadata = new ListElementMetadata(_accessibilityLabelOnly ? ListElementMetadata.Type.ICONS : ListElementMetadata.Type.NORMAL, _name, _label, _comparator, noWrap, isRowHeader, _displayElement);

    // Not null-checked here because doStartTag already threw when no InventoryListTag encloses
    // this tag.
    InventoryListTag parent = (InventoryListTag)findAncestorWithClass(this, InventoryListTag.class);

    InventoryListHelper helper = parent.getListHelper();
    
    // set the cell classes on the metadata
    metadata.setTdClass(_tdClass);
    metadata.setColumnHeaderCellClass(_columnHeaderCellClass);
    
    // Metadata is added once per tag use, so each row adds its column metadata again; the helper
    // decides what to do with repeats.
    helper.addColumnMetadata(metadata);

    // now get the body content and add it to the list helper
    helper.addColumnDataToCurrentRow(loadColumnData());

    // The row class is passed on only by the row header element, so a class set on other elements
    // is dropped.
    if(isRowHeader)
    {
      helper.setTrClass(_trClass);
    }

    // reset to defaults
    reset();

    // Fields are reset before returning because the container may reuse this tag instance for the
    // next row or the next use.
    return EVAL_PAGE;
  }

  /**
   * Returns the tag body as the column data for the current row.
   * 
   * @return the body content, or the empty String if there is none
   */
  private String loadColumnData()
  {
    // Gives the empty String rather than null when there is no body, so every row always gets a
    // cell for this column.
    StringBuilder columnDataString = new StringBuilder();

    BodyContent body = getBodyContent();

    if(body != null)
    {
        columnDataString.append(body.getString());
    }

    return columnDataString.toString();
  }

  /** Reset values to the defaults. **/
  private void reset()
  {
    // Defaults here must match the field initialisers, or a reused instance would behave
    // differently from a new one.
    _name = null;
    _label = "";
    _comparator = null;
    _nowrap = null;
    _isRowHeader = null;
    _displayElement = true;
    _accessibilityLabelOnly = false;
    _tdClass = null;
    _trClass = null;
    _columnHeaderCellClass = null;
  }

  /**
   * Set the name of parameter
   * @param name
   */
  public void setName(String name)
  {
    _name = name;
  }
  
  /**
   * @param label
   */
  public void setLabel(String label)
  {
    _label = label;
  }
  
  public String getLabel()
  {
    return _label;
  }
  
  /**
   * @param comparator
   */
  public void setComparator(Comparator<?> comparator)
  {
    _comparator = comparator;
  }
    
  /**
   * @param nowrap
   */
  public void setNowrap(String nowrap)
  {
    _nowrap = nowrap;
  }

  /**
  * @param isRowHeader
  */
  public void setIsRowHeader(String isRowHeader)
  {
   _isRowHeader = isRowHeader;
  }
 
  
  /**
   * @return the class to be applied to cell representing this list element.
   */
  public String getTdClass() {
    return _tdClass;
  }

  /**
   * @param tdClass the class to be applied to cell representing this list element.
   */
  public void setTdClass(String tdClass) {
    _tdClass = tdClass;
  }
 
  
  /**
   * @param display the display element to set
   */
  public void setDisplayElement(boolean display)
  {
    _displayElement = display;
  }
  
  /**
   * Use only for accessibility and not the contents of the column.
   * @return the accessibilityLabelOnly
   */
  public boolean isAccessibilityLabelOnly()
  {
    return _accessibilityLabelOnly;
  }

  /**
   * 
   * @param accessibilityLabelOnly the accessibilityLabelOnly to set
   */
  public void setAccessibilityLabelOnly(boolean accessibilityLabelOnly)
  {
    _accessibilityLabelOnly = accessibilityLabelOnly;
  }
  
  /**
   * 
   * @param className class name to set for row.
   */
  public void setTrClass(String className)
  {
    _trClass = className;
  }

  /**
   * @return the class to be applied to the column header cell.
   */
  public String getColumnHeaderCellClass()
  {
    return _columnHeaderCellClass;
  }

  /**
   * 
   * @param columnHeaderCellClass the class to be applied to the column header cell.
   */
  public void setColumnHeaderCellClass(String columnHeaderCellClass)
  {
    _columnHeaderCellClass = columnHeaderCellClass;
  }

}
