/*
 * Holds one tab of a tabbed view (title, id, body HTML and active flag), each set and read through
 * plain accessors with no checks.
 */
package blackboard.servlet.data.ngui;

public class TabViewTab {

    private String _title;
    private String _id;
    private String _bodyHtml;
    /**
     * Defaults to false, so a new tab is inactive until setActive(true) is called.
     */
    private boolean _isActive;

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public String getBodyHtml() {
        return _bodyHtml;
    }

    public void setBodyHtml(String bodyHtml) {
        this._bodyHtml = bodyHtml;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public boolean isActive() {
        return _isActive;
    }

    public void setActive(boolean isActive) {
        this._isActive = isActive;
    }

}
