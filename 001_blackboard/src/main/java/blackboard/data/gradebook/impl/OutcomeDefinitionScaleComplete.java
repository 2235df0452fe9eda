package blackboard.data.gradebook.impl;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * The OutcomeDefinitionScale represents a Scale
 */
@Deprecated
public class OutcomeDefinitionScaleComplete extends OutcomeDefinitionScale
{

  private static final long serialVersionUID = -6904253378851556289L;

  private static final BundleManager _bundleManager = BundleManagerFactory
      .getInstance();

  /**
   * Return an html string representing a grade.
   * 
   * @param grade
   *          String version of a score, e.g. '88' or 'C+'
   * @param score
   *          score value (raw)
   * @param pointsPossible
   *          The total possible score/points for the item.
   * @return html string representing a grade ("complete", etc.)
   */
  public String getHTMLGrade(String grade, float score, float pointsPossible)
  {
    // All arguments are ignored; every grade shows the same checkmark, with the localized
    // "complete" text as its alt.
    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");
    String complete = bundle.getString("gradebook.complete");

    return "<img src=\"/images/ci/icons/checkmark_ia.gif\" border=\"0\" alt=\"" + complete + "\">";
  }

  /**
   * Return a text string representing a grade.
   * 
   * @param grade
   *          String version of a score, e.g. '88' or 'C+'
   * @param score
   *          score value (raw)
   * @param pointsPossible
   *          The total possible score/points for the item.
   * @return text string representiong the grade
   */
  public String getTextGrade(String grade, float score, float pointsPossible)
  {
    // This returns the same localized text as the alt text in getHTMLGrade, whatever the score.
    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");
    return bundle.getString("gradebook.complete");
  }

}
