package blackboard.servlet.tags;

import blackboard.util.UrlUtil;

/**
 * Base of the work context pickers. The picker returns the picked work contexts in the hidden
 * fields "hidden.&lt;param&gt;.ckbox" that WorkContextPickerUtil reads.
 */
public abstract class BaseWorkContextPickerTag extends BasePickerTag
{
  private static final long serialVersionUID = 1L;

  private static final String PICKER_URL = "/webapps/blackboard/execute/workContextPicker";

  private String _param;

  /**
   * @return the url of the work context picker for this tag's parameter name
   */
  protected String getBasePickerUrl()
  {
    // Only a null param leaves the parameter off. An empty one is still added to the url.
    return _param == null ? PICKER_URL : UrlUtil.addParameterToUrl( PICKER_URL, "param", _param, false );
  }

  public void setParam( String param )
  {
    _param = param;
  }
}
