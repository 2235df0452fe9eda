package blackboard.servlet.data.ngui;

import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

/**
 * This holds one option for a select element. Only the value is escaped when read. The label and
 * dynaAttr are returned as stored.
 */
public class SelectOptionItem {

    /**
     * value that gets passed to server during form submit
     **/
    private String _value;

    /**
     * text label of the select item, e.g. a term, a content name, a grade. The
     * label is displayed as text value in a standard select option.
     **/
    private String _optionLabel;

    private boolean _isSelected;

    /**
     * This is any dyanamic attribute that will be added to the Select Option tag. This would be a place
     * to store additional information for use at run time 
     */
    private String _dynaAttr;

    /**
     * The label starts empty instead of null, while value and dynaAttr start as null.
     */
    public SelectOptionItem() {
        super();
        _isSelected = false;
        _optionLabel = "";
    }

    /**
     * The label may be null here, unlike with the default constructor.
     */
    public SelectOptionItem(String value, String optionLabel, boolean isSelected, String dynaAttr) {
        super();
        this._value = value;
        this._optionLabel = optionLabel;
        this._isSelected = isSelected;
        this._dynaAttr = dynaAttr;
    }

    /**
     * Null and empty values are returned as stored. Any other value is passed through
     * TextFormat.escape on every read, so the stored value stays unescaped.
     */
    public String getValue() {
        if(StringUtil.isEmpty(_value)) {
            return _value;
        } else {
            return TextFormat.escape(_value);
        }
    }
    
    public void setValue(String value) {
        this._value = value;
    }

    public String getDynaAttr() {
        return _dynaAttr;
    }

    public void setDynaAttr(String dynaAttr) {
        this._dynaAttr = dynaAttr;
    }   

    public String getOptionLabel() {
        return _optionLabel;
    }

    public void setOptionLabel(String optionLabel) {
        this._optionLabel = optionLabel;
    }

    public boolean isSelected() {
        return _isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this._isSelected = isSelected;
    }

    
}
