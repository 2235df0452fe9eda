package blackboard.servlet.tags;

import blackboard.util.StringUtil;

/**
 * Tag for pop up window to launch new or edit existing instrument for Caliper
 * 
 */
public class InstrumentPickerTag extends BasePickerTag 
{
  
  public static final String TYPE_KEY_PARAM = "typeKey";
  private static final String TAG_NAME = "InstrumentPickerTag";

  // base url with no params - use setParam methods to add params
  private static final String PICKER_URL = "/webapps/caliper/execute/instrumentPicker?dispatch=openPicker";
  
  // optional parameters - set to null initially

  // Type of the Instruments to be displayed. If null, all instruments will be shown.
  private String _typeKey = null;

  // Instrument info of this context will be highlighted.
  private String _copyContextId = null;

  // Instrument info of this context will be copied to deploy to the user.
  private String _deployContextId = null;
  
  private String _closeWindowDelay = null;
  
  /**
   * Defaults to "true", so the parameter is sent unless it is explicitly set to empty.
   */
  private String _showInstantEvaluated = "true";

  /**
   * {@inheritDoc}
   */
  protected String getTagName() 
  {
    return TAG_NAME;
  }

  /**
   * {@inheritDoc}
   */
  protected String getPickerUrl() 
  {
    //Start with the default url and then add other params here
    StringBuilder urlBuf = new StringBuilder();
    // The URL always ends with "&", even when no optional parameter is added.
    urlBuf.append(PICKER_URL).append("&");
    
    // Add optional Parameters to the url
    if (StringUtil.notEmpty(getTypeKey()))
      urlBuf.append(TYPE_KEY_PARAM).append("=").append(getTypeKey()).append("&");
    
    if(StringUtil.notEmpty(getCopyContextId()))
      urlBuf.append("copyContextId=").append(getCopyContextId()).append("&");
    
    if(StringUtil.notEmpty(getDeployContextId()))
      urlBuf.append("deployContextId=").append(getDeployContextId()).append("&");
    
    if (StringUtil.notEmpty(getCloseWindowDelay()))
      urlBuf.append("closeWindowDelay=").append(getCloseWindowDelay()).append("&");
    
    if (StringUtil.notEmpty(getShowInstantEvaluated()))
      urlBuf.append("showInstantEvaluated=").append(getShowInstantEvaluated()).append("&");
    
    return urlBuf.toString();
  }

  /**
   * Gets the close Window Delay attribute
   * 
   * @return String
   */
  public String getCloseWindowDelay()
  {
    return _closeWindowDelay;
  }

  /**
   * Sets the close Window Delay attribute
   * 
   * @param closeWindowDelay
   */
  public void setCloseWindowDelay(String closeWindowDelay)
  {
    _closeWindowDelay = closeWindowDelay;
  }


  /** 
   * Sets the typekey attribute
   * @param typeKey
   */
  public void setTypeKey(String typeKey)
  {
    _typeKey = typeKey;
  }

  /** 
   * Gets the typekey attribute
   * @return String
   */
  public String getTypeKey()
  {
    return _typeKey;
  }

  /** 
   * Sets the context id attribute
   * @param copyContextId
   */
  public void setCopyContextId(String copyContextId)
  {
    _copyContextId = copyContextId;
  }

  /** 
   * Gets the context id attribute
   * @return String
   */
  public String getCopyContextId()
  {
    return _copyContextId;
  }

  /** 
   * Sets the deploy context id attribute
   * @param deployContextId
   */
  public void setDeployContextId(String deployContextId)
  {
    _deployContextId = deployContextId;
  }

  /** 
   * Gets the deploy context id attribute
   * @return String
   */
  public String getDeployContextId()
  {
    return _deployContextId;
  }
  
  /**
   * Get the showInstantEvaluated attribute.
   * @return String
   */
  public String getShowInstantEvaluated()
  {
    return _showInstantEvaluated;
  }

  /** 
   * Sets the showInstantEvaluated attribute
   * @param instantEvaluated
   */
  public void setShowInstantEvaluated(String instantEvaluated)
  {
    _showInstantEvaluated = instantEvaluated;
  }
}
