package blackboard.servlet.data.ngui;

public class ViewToggleItem {

    /** title of the button 
     */
    protected String _title;

    /** location id attribute
     */
    protected String _id;

    /** location href 
     */
    protected String _href;

    /** location onclick
     */
    protected String _onClick;

    /** snippet of HTML that will be inserted in the button, optional, leave empty to omit 
     */
    protected String _extraHtml;

    /** flag indicating whether this item is currently selected. At least one item must have this flag set to true
     */
    protected boolean _isActive;

    /** flag indicating whether separator is added after this button. defaults to false
     */
    protected boolean _hasEndBorder;
    
    /** text flow to support internationalization
     */
    protected String _textFlow;

    /**
     * Href defaults to "#". The full constructor stores whatever href is passed, including null.
     */
    public ViewToggleItem() {
        super();
        _isActive = false;
        _href = "#";
    }

    /**
     * Arguments are stored exactly as given, with no defaults applied, so a null href stays null.
     */
    public ViewToggleItem(
                String title,
                String id,
                String href,
                String onClick,
                String extraHtml,
                boolean isActive,
                boolean hasEndBorder,
                String textFlow) {

        _title = title;
        _extraHtml = extraHtml;
        _href = href;
        _id = id;
        _isActive = isActive;
        _onClick = onClick;
        _hasEndBorder = hasEndBorder;
        _textFlow = textFlow;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getHref() {
        return _href;
    }

    public void setHref(String href) {
        this._href = href;
    }

    public String getOnClick() {
        return _onClick;
    }

    public void setOnClick(String onClick) {
        this._onClick = onClick;
    }

    public String getExtraHtml() {
        return _extraHtml;
    }

    public void setExtraHtml(String extraHtml) {
        this._extraHtml = extraHtml;
    }

    /**
     * The "get" prefix on a boolean keeps the property name isActive for bean-style access.
     */
    public boolean getIsActive() {
        return _isActive;
    }

    public void setIsActive(boolean isActive) {
        this._isActive = isActive;
    }
    
    public boolean getHasEndBorder() {
        return _hasEndBorder;
    }

    public void setHasEndBorder(boolean hasEndBorder) {
        this._hasEndBorder = hasEndBorder;
    }
    
    public String getTextFlow() {
        return _textFlow;
    }

    public void setTextFlow(String textFlow) {
        this._textFlow = textFlow;
    }
     
}
