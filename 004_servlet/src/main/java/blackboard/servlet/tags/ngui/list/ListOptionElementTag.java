package blackboard.servlet.tags.ngui.list;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.helper.BaseListHelper;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.container.BaseListContainerRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListOptionElementRenderer;
import blackboard.servlet.tags.ngui.container.BaseListContainerTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Generic list element tag that is responsible for rendering: radio buttons, selection checkboxes and
 * list elements with icons, etc.
 * 
 */
public class ListOptionElementTag extends SimpleTagSupport
{

  /**
   * Cell content used when the option is hidden, so the row keeps the same number of cells.
   */
  public final static String NO_CHECKBOX_OR_RADIO_VALUE = ""; 
  
  /**
   * unique id
   */
  protected String _id;
  
  /**
   * used as per name value pair.
   */
  protected String _name;
  
  /**
   * store value of name value pair.
   */
  protected String _value;
  
  /**
   * Add Title for option.
   */
  protected String _title;
  
  /**
   * Label for the option.
   */
  protected String _label;
  
  /**
   * The cell's class. Specifies the class of the cell using the specified style sheet.
   */
  private String _className;
  
  
  /**
   * Whether or not to show the option. When false, an empty cell is added instead.
   */
  private boolean _showOption = true;
  
  /**
   * Whether the element is disabled on initial rendering; taken from the enclosing InventoryListTag
   * when there is one. Defaults to false.
   */
  private boolean _disableOnInitialRendering = false; 
  
  /**
   * Indicate the input type for the element. i.e checkbox, radio.
   */
  private ListElementMetadata.Type _inputType = null;
  
  
  /**
   * Parent delegate to determine what we will render.
   */
  protected ListComponentRendererDelegate _listComponentRendererDelegate;
  
  
  /**
   * Constructor that does nothing...
   */
  public ListOptionElementTag()
  {
  }
  
  /**
   * Renders the option element and adds it to the enclosing list.
   */
  public void doTag() throws IOException, JspException
  {
    BaseListContainerRendererDelegate listDelegate = RendererDelegateHelper.findRendererDelegate(this, BaseListContainerRendererDelegate.class, false);

    if (listDelegate == null)
    {
        // _inputType must already be set; if it is null, building this message throws a
        // NullPointerException instead.
        throw new JspException(_inputType.getTypeValue() + "List option element tags must be within parent tags (i,e InventoryListTag, ContentListTag, CanvasTag)  that implement BaseListContainerRendererDelegate .");
    }

    BaseListContainerTag parent = (BaseListContainerTag) findAncestorWithClass(this, BaseListContainerTag.class);
    
    // The column name is the input type value, with no label and no comparator.
    ListElementMetadata metadata = new ListElementMetadata(_inputType, _inputType.getTypeValue(), null, null, false, false);
 
    InventoryListTag inventoryListTag = (InventoryListTag)findAncestorWithClass(this, InventoryListTag.class);
    // Only inside an InventoryListTag is the list's disable-on-initial-rendering setting used;
    // otherwise the field keeps its value, false after a reset.
    if(null != inventoryListTag)
    {
        // Use the value of the inventory list tag's property
        _disableOnInitialRendering = inventoryListTag.isDisableCheckboxRadioOnInitialRendering();
      // Add the JavaScript to process checkbox and radio tags.
      if (_disableOnInitialRendering)
      {
        // Each value is escaped because it is placed inside single-quoted JavaScript text.
        JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("inventoryList.enableCheckboxesAndRadioButtons('"
                + escapeJs(inventoryListTag.getListId()) + "', '" + escapeJs(_name) + "', '" + escapeJs(_value) + "')");
      }
    }

    ListOptionElementRenderer renderer = new ListOptionElementRenderer(_inputType.getTypeValue(), _id, _name, _value, _title, parent.getListId(), _label, _className, _disableOnInitialRendering);
    
    // extract the associated list helper associated with the current tag.
    BaseListHelper helper = parent.getListHelper();
    
    // With a list helper the option becomes a cell of the current row; without one it is given to
    // the delegate by id.
    if (helper != null)
    {
      helper.addColumnMetadata(metadata);
      if (_showOption)
      {
        helper.addColumnDataToCurrentRow(renderer.render());
      }
      else
      {
        helper.addColumnDataToCurrentRow(NO_CHECKBOX_OR_RADIO_VALUE);
      }
    }
    else
    {
      listDelegate.addListOptionElementRenderer(_id, renderer.render());
    }
    
    // _id and _inputType are not reset, so they carry over to a reused instance unless set again.
    reset();
  }  
  
  /**
   * Escapes a value for use inside a single-quoted JavaScript string.
   */
  private static String escapeJs(String value)
  {
    if (value == null)
    {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003C");
  }
  
  /**
   * Always returns true; the only effect is finding the ListComponentRendererDelegate once and
   * caching it until reset.
   */
  public boolean showInteractiveElements()
  {
    if (_listComponentRendererDelegate == null)
    {
      //initialize only when needed, only for tags who needs it.
      _listComponentRendererDelegate = RendererDelegateHelper.findRendererDelegate(this, ListComponentRendererDelegate.class, false);
    }
    
    return true;
  }

  
  
  
  /**
   * reset values to defaults.
   */
  public void reset()
  {
    _name = null;
    _value = null;
    _title = null;
    _label = null;
    _className = null;
    _showOption = true;
    _listComponentRendererDelegate = null;
    _disableOnInitialRendering = false;
  }

  /**
   * The input type the tag is referring to. i.e radio or checkbox.
   * @param inputType
   */
  public void setInputType(ListElementMetadata.Type inputType)
  {
    _inputType = inputType;
  }
  
  /**
   * The display label for the group.
   * @param label
   */
  public void setLabel(String label)
  {
    _label = label;
  }
  
  /**
   * Name of the element
   * @param name
   */
  public void setName(String name)
  {
    _name = name;
  }
  
  /**
   * Value
   * @param value
   */
  public void setValue(String value)
  {
    _value = value;
  }

  /**
   * Set Title
   * @param title
   */
  public void setTitle(String title)
  {
    _title = title;
  }
  
  /**
   * Whether to show the option.
   * @param showOption
   */
  public void setShowOption(boolean showOption)
  {
    _showOption = showOption;
  }
  
  /**
   * Set an id explicitly.
   * @param id - id for the list element.
   */
  public void setId(String id)
  {
    _id = id;
  }
  
  /**
   * Set the class name for the cell.
   * @param className
   */
  public void setClassName(String className)
  {
    _className = className;
  }
}
