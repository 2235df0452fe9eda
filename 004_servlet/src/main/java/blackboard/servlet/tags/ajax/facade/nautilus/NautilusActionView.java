package blackboard.servlet.tags.ajax.facade.nautilus;

import blackboard.platform.nautilus.internal.NautilusAction;

/**
 * The view of a notification action sent to the client: its key and kind, with the label already
 * resolved.
 */
public class NautilusActionView
{
  private final String _actionKey;
  private final NautilusAction.ActionKind _kind;
  private final String _label;

  /**
   * The key and kind are copied when the view is built, so the view does not follow later changes
   * to the action.
   */
  public NautilusActionView(NautilusAction action, String label)
  {
    _actionKey = action.getActionKey();
    _kind = action.getKind();
    _label = label;
  }

  public String getActionKey()
  {
    return _actionKey;
  }

  public NautilusAction.ActionKind getKind()
  {
    return _kind;
  }

  public String getLabel()
  {
    return _label;
  }
}
