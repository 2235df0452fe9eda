package blackboard.platform.gradebook2;

/**
 * How the grade center shows the cells of the columns of a tool. By default all indicators are shown.
 */
public class GradebookColumnDisplaySettings
{
  /**
   * All three fields are set to true by the constructor below.
   */
  private boolean _showAttemptCount;
  private boolean _showNeedsGradingIcon;
  private boolean _showInProgressIcon;

  public boolean isShowAttemptCount()
  {
    return _showAttemptCount;
  }

  public void setShowAttemptCount( boolean showAttemptCount )
  {
    _showAttemptCount = showAttemptCount;
  }

  public boolean isShowNeedsGradingIcon()
  {
    return _showNeedsGradingIcon;
  }

  public void setShowNeedsGradingIcon( boolean showNeedsGradingIcon )
  {
    _showNeedsGradingIcon = showNeedsGradingIcon;
  }

  public boolean isShowInProgressIcon()
  {
    return _showInProgressIcon;
  }

  public void setShowInProgressIcon( boolean showInProgressIcon )
  {
    _showInProgressIcon = showInProgressIcon;
  }

  /**
   * Without these assignments the booleans would start false and every indicator would be hidden
   * by default.
   */
  public GradebookColumnDisplaySettings()
  {
    _showAttemptCount = true;
    _showNeedsGradingIcon = true;
    _showInProgressIcon = true;
  }
}
