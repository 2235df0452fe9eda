/*
 * Extends a filter criterion category with two extra settings, an auto-complete URL and a text box
 * label, both stored as given and exposed through plain getters and setters; the id, label and
 * expanded flag stay with the parent class.
 */
package blackboard.servlet.data.activefilter;

public class AutoCompleteCriterionCategory extends CriterionCategory {
  private String _autoCompleteUrl;
  private String _textboxLabel;

  public AutoCompleteCriterionCategory(String id, String label, boolean isExpanded, String autoCompleteUrl,
      String textboxLabel) {
    super(id, label, isExpanded);
    _autoCompleteUrl = autoCompleteUrl;
    _textboxLabel = textboxLabel;
  }

  /**
   * The label is left null here, as the two-argument parent constructor does not set one.
   */
  public AutoCompleteCriterionCategory(String id, boolean isExpanded, String autoCompleteUrl, String textboxLabel) {
    super(id, isExpanded);
    _autoCompleteUrl = autoCompleteUrl;
    _textboxLabel = textboxLabel;
  }

  public String getAutoCompleteUrl() {
    return _autoCompleteUrl;
  }

  public void setAutoCompleteUrl(String url) {
    _autoCompleteUrl = url;
  }

  public String getTextboxLabel() {
    return _textboxLabel;
  }

  public void setTextboxLabel(String textboxLabel) {
    _textboxLabel = textboxLabel;
  }
}
