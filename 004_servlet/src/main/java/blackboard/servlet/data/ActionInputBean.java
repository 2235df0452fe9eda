package blackboard.servlet.data;

/**
 * An action of an action bar rendered as an input field, whose value is submitted as the named
 * form input.
 */
public class ActionInputBean extends ActionItemBean
{
  private final String _formInput;
  private final String _onClick;
  private final String _inputSize;

  /**
   * The first five arguments go to the action item. formInput names the submitted input, and
   * inputSize is kept as text.
   */
  public ActionInputBean(String title, String href, String imgUrl, String target, String folder, String formInput,
                         String onClick, String inputSize)
  {
    super(title, href, imgUrl, target, folder);
    _formInput = formInput;
    _onClick = onClick;
    _inputSize = inputSize;
  }

  public String getFormInput()
  {
    return _formInput;
  }

  public String getOnClick()
  {
    return _onClick;
  }

  public String getInputSize()
  {
    return _inputSize;
  }
}
