package blackboard.platform.gradebook2.impl;

/**
 * Whether the anonymous grading setting of a gradable item can be changed, and if not, the resource
 * key of the reason.
 */
public class CanToggleAnonymousGradingSettingData
{
  private final boolean _canToggle;
  private final String _reasonKey;

  /**
   * Both values are final and set only here, so an instance never changes after construction.
   */
  public CanToggleAnonymousGradingSettingData( boolean canToggle, String reasonKey )
  {
    _canToggle = canToggle;
    _reasonKey = reasonKey;
  }

  public boolean isCanToggle()
  {
    return _canToggle;
  }

  public String getReasonKey()
  {
    return _reasonKey;
  }
}
