/*
 * Adds one option to the select list of the enclosing search bar. At its start the tag checks that
 * it sits inside a SearchBarTag at any depth and that both label and value are set. It then marks
 * the option selected when its value matches the bar's select value, registers it with the bar,
 * and lets its body be processed.
 */
package blackboard.servlet.tags;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.SearchOption;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class SearchOptionTag extends TagSupport
{  
  private String _value;
  private String _label;
  
  public SearchOptionTag() {
  }
  
  public String getValue() {
    return _value;
  }
  public void setValue(String value) {
    this._value = value;
  }
  
  public String getLabel() {
    return _label;
  }
  public void setLabel(String label) {
    this._label = label;
  }

  public int doStartTag() throws JspException
  {
    SearchBarTag searchBar = (SearchBarTag)TagSupport.findAncestorWithClass(this, SearchBarTag.class);
    if (searchBar == null)
    {
      LogService logSvc = LogServiceFactory.getInstance();
      logSvc.logError("SearchOptionsTag must be used only within a SearchBarTag");
      throw new JspTagException("SearchOptionsTag must be used only within a SearchBarTag");
    }
    
    // Either missing attribute is logged and fails the page; an empty string passes this check.
    if (_label == null || _value == null)
    {
      LogService logSvc = LogServiceFactory.getInstance();
      logSvc.logError("label and value attributes are required.");
      throw new JspTagException("label and value attributes are required.");
    }
    String selectValue = searchBar.getSelectValue();
    boolean isSelected = false;
    
    // The match is exact and case-sensitive; a null select value on the bar means no option is
    // selected.
    if (_value.equals(selectValue) ) {
      isSelected = true;
    }
    
    searchBar.addSearchByOption(new SearchOption(_label,_value, isSelected));
    
    return EVAL_BODY_INCLUDE;
  }

}
