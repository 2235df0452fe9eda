/*
 * Extends the list-based picker tag with a JavaScript variable name and a read-only flag. end()
 * first checks that the row header id names one of the child columns. It then optionally registers
 * the list init script and renders the list. reset() clears both extra settings after the
 * inherited state.
 */
package blackboard.servlet.tags.ngui.list;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.ngui.picker.PickerListRenderer;
import blackboard.servlet.tags.ngui.picker.BaseListBasedPickerTag;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;

/**
 * Renders the markup and javascript for a mini list.
 * Requires child miniListElement tags to specify the columns for the list.
 */
public class MiniListTag extends BaseListBasedPickerTag
{
  private String _jsListVarName;
  private boolean _readOnly;

  /**
   * {@inheritDoc}
   */
  @Override
  public String start()
  {
    // For example, _var "picker" with _jsListVarName "items" gives "picker_table_items"; with no
    // variable name it gives "picker_table".
    return _var + "_table" + (StringUtil.notEmpty(_jsListVarName) ? "_" + _jsListVarName : "");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void end(PickerListRenderer listRenderer, String listInitJs) throws JspException
  {
    if(StringUtil.isEmpty(_rowHeaderId))
    {
      throw new IllegalArgumentException(
              "The rowHeaderId must be specified for the minilist tag so that the " +
              "right table headers will get rendered for accessibility compliance.");
    }

    // The row header id must be a key of the column metadata that the child element tags
    // collected.
    if(!_columnMetadata.containsKey(_rowHeaderId))
    {
      throw new IllegalArgumentException(
              "There are no child miniListElement tag ids corresponding to the " +
              "rowHeaderId specified.");
    }

    try
    {
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      // The snippet assigns listInitJs to the named JavaScript variable on load, so page scripts
      // can reach the list; it is skipped when no name is set.
      if(resourceIncludeUtil.isEnabled() && StringUtil.notEmpty(_jsListVarName))
      {
        resourceIncludeUtil.addOnLoadJsSnippet(_jsListVarName + " = " + listInitJs + ";");
      }
      listRenderer.setReadOnly(_readOnly);
      listRenderer.render(pageContext.getOut());
    }
    catch(Exception e)
    {
      throw new JspException();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {
    super.reset();

    _jsListVarName = null;
    _readOnly = false;
  }

  public void setJsListVarName(String jsListVarName)
  {
    _jsListVarName = jsListVarName;
  }

  public void setReadOnly(String readOnly)
  {
    // Only "true", in any letter case, gives true; null or any other text gives false.
    _readOnly = Boolean.parseBoolean(readOnly);
  }
}
