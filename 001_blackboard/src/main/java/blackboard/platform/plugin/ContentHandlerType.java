package blackboard.platform.plugin;

/**
 * Where a content handler is offered in the content area menus (its action type) and the text
 * its menu entry is created with.
 */
public class ContentHandlerType
{
  /** The content area menu a handler appears in. */
  public enum ActionType
  {
    build, assess, tool, publisher, mashup, collaborate
  }

  /** The verb shown with the handler's menu entry. */
  public enum CreateText
  {
    none, create, add
  }

  private final ActionType _actionType;
  private final CreateText _createText;

  public ContentHandlerType(ActionType actionType, CreateText createText)
  {
    _actionType = actionType;
    // A null create text becomes none, so getCreateText never returns null. actionType is kept as
    // given, even null.
    _createText = (createText == null) ? CreateText.none : createText;
  }

  public ActionType getActionType()
  {
    return _actionType;
  }

  public CreateText getCreateText()
  {
    return _createText;
  }
}
