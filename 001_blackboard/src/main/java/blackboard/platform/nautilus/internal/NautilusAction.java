package blackboard.platform.nautilus.internal;

/**
 * An action offered on a notification, e.g. to view or grade the item it is about.
 */
public class NautilusAction
{
  /**
   * What the action does: open a page, or change the notification in place.
   */
  public static enum ActionKind
  {
    NAVIGATE, UPDATE
  }

  private final String _actionKey;
  private final String _labelKey;
  private final ActionKind _kind;

  /**
   * @param actionKey the key the action is dispatched by
   * @param labelKey the resource bundle key of the action's label
   * @param kind what the action does
   */
  public NautilusAction( String actionKey, String labelKey, ActionKind kind )
  {
    // The values are stored as given, with no null check.
    _actionKey = actionKey;
    _labelKey = labelKey;
    _kind = kind;
  }

  public String getActionKey()
  {
    return _actionKey;
  }

  /**
   * Despite the method name, this returns the label key.
   */
  public String getActionNameKey()
  {
    return _labelKey;
  }

  public ActionKind getKind()
  {
    return _kind;
  }
}
