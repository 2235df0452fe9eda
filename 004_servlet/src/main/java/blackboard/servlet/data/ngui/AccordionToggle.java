/*
 * Immutable holder for one accordion toggle: an id, two HTML fragments and an optional CSS class,
 * all set once in the constructor.
 */
package blackboard.servlet.data.ngui;

public class AccordionToggle {
  private String _id;
  private String _bodyHtml;
  private String _contentHtml;
  private String _customClass;
  
  public AccordionToggle(String id, String bodyHtml, String contentHtml, String customClass){
    this._id = id;
    this._bodyHtml = bodyHtml;
    this._contentHtml = contentHtml;
    this._customClass = customClass;
  }
  
  public String getId() {
    return _id;
  }
  
  public String getBodyHtml() {
    return _bodyHtml;
  }
  
  public String getContentHtml() {
    return _contentHtml;
  }
  
  /**
   * A null class comes back as an empty string, so callers can append it to a class attribute
   * without a null check.
   */
  public String getCustomClass() {
    return _customClass == null ? "" : _customClass;
  }
}
