/*
 * Exposes the text field, select list, operator and inline-body settings held in inherited fields
 * as JSP tag attributes, with each getter and setter reading or writing one field directly. Nested
 * SearchOptionTag elements read the select value to mark which option starts selected.
 */
package blackboard.servlet.tags;

/**
 * Implementation of the base search bar tag.
 */
public class SearchBarTag extends BaseSearchBarTag
{ 

  public String getTextfieldName() {
    return _textfieldName;
  }

  public void setTextfieldName(String _textfieldName) {
    this._textfieldName = _textfieldName;
  }

  public String getTextfieldValue() {
    return _textfieldValue;
  }

  public void setTextfieldValue(String _textfieldValue) {
    this._textfieldValue = _textfieldValue;
  }

  /**
   * SearchOptionTag compares each option's value with this one to decide which option is selected.
   */
  public String getSelectValue() {
    return _selectValue;
  }

  public void setSelectValue(String _selectValue) {
    this._selectValue = _selectValue;
  }
  
  public String getSelectName() {
    return _selectName;
  }

  public void setSelectName(String name) {
    _selectName = name;
  }
  
  public String getOperatorName() {
    return _operatorName;
  }

  public void setOperatorName(String operatorName) {
    _operatorName = operatorName;
  }

  public String getOperatorValue() {
    return _operatorValue;
  }

  public void setOperatorValue(String operatorValue) {
    _operatorValue = operatorValue;
  }

  public String getSelectLabel() {
    return _selectLabel;
  }

  public void setSelectLabel(String selectLabel) {
    _selectLabel = selectLabel;
  }
  
  public String getOperatorLabel() {
    return _operatorLabel;
  }

  public void setOperatorLabel(String operatorLabel) {
    _operatorLabel = operatorLabel;
  }  
  
  public boolean getRenderBodyContentInLine() {
    return _renderBodyContentInLine;
  }
  
  public void setRenderBodyContentInLine(boolean renderBodyContentInLine) {
    _renderBodyContentInLine = renderBodyContentInLine;
  }

  /**
   * The getter always returns false and the setter ignores its argument, so pages may still set
   * this attribute but it has no effect.
   */
  @Deprecated
  public boolean getRenderBodyContentAfterGoButton()
  {
    return false;
  }

  @Deprecated
  public void setRenderBodyContentAfterGoButton(boolean renderBodyContentAfterGoButton)
  {
  }
  


}
