package blackboard.servlet.tags;

import blackboard.servlet.data.FilePickerRenderer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * An implementation of a simple file picker
 */
public class FilePickerTag extends TagSupport 
{
  
  //instance fields
  private boolean _bAlwaysMakePublic = false;
  /**
   * Defaults hold until the matching setter is called: files only, select mode, both content
   * system and local pickers enabled, validation on.
   */
  private boolean _bFileOnly = true;
  private boolean _bIsSelect = true;
  private boolean _localReadOnly = false;
  private boolean _multipleFiles = false;
  private boolean _overrideLocalBehavior = false;
  private boolean _pickCS = true;
  private boolean _pickLS = true;
  private boolean _validate = true;
  private boolean _hiddenTextElement = false;
  
  private String  _csLabel;
  private String  _displayName = "";
  private String  _formName;
  private String  _javascriptCallback = "";
  private String  _localLabel;
  private String  _pickerName;
  private String  _principal;

  /**
   * Set the form name of the HTML form in which this picker resides
   * @param formName
   */
  public void setFormName(String formName)
  {
    _formName = formName;
  }

  public void setPrincipal(String val)
  {
    _principal = val;
  }

  public void setIsSelect(boolean val)
  {
    _bIsSelect = val;
  }

  public void setLocalReadOnly(boolean val)
  {
    _localReadOnly = val;
  }
  /**
   * Set the name of this file picker.
   * @param pickerName
   */
  public void setPickerName(String pickerName)
  {
    _pickerName = pickerName;
  }
  
  /**
   * Set the display name that is shown to the user (empty by default)
   * @param displayName
   */
  public void setDisplayName(String displayName)
  {
    _displayName = displayName;
  }
  
  /**
   * Set to true if this is a multiple selection file picker; default is false
   * @param multipleFiles
   */
  public void setMultipleFiles(boolean multipleFiles)
  {
    _multipleFiles = multipleFiles;
  }
  
  /**
   * Set to true if this is a picker for files only; default is true
   * @param val
   */
  public void setIsFileOnly(boolean val)
  {
    _bFileOnly = val;
  }

  public void setOverrideLocalBehavior(boolean val)
  {
    _overrideLocalBehavior = val;
  }

  /**
   * Sets the text displayed beside the content system file select button
   * @param label
   */
  public void setCsLabel(String label)
  {
    _csLabel = label;
  }
  

  /**
   * Sets the text displayed beside the local file select button
   * @param label
   */
  public void setLocalLabel(String label)
  {
    _localLabel = label;
  }

  /**
   * Set to true if the selected file should always be made public; default is false
   * @param val
   */
  public void setAlwaysMakePublic(boolean val)
  {
    _bAlwaysMakePublic = val;
  }

  /**
   * Turns off content system picking; setCSOnly is its opposite, and the last one called wins.
   */
  public void setLSOnly()
  {
    _pickCS = false;
    _pickLS = true;
  }
  
  public void setCSOnly()
  {
    _pickCS = true;
    _pickLS = false;
  }

  /**
   * @return Name of the function to call after the file has been uploaded
   */
  public String getJavascriptCallback()
  {
    return _javascriptCallback;
  }

  /**
   * Set the name of the function to call after the file has been uploaded
   * @param callback
   */
  public void setJavascriptCallback(String callback)
  {
    _javascriptCallback = callback;
  }

  /**
   * @param hide true to suppress the rendering of the field that normally contains the name of the file 
   * the user uploaded
   */
  public void setHideTextElement(boolean hide)
  {
    _hiddenTextElement = hide;
  }

  public void setValidate(boolean validate)
  {
    _validate = validate;
  }

  /**
   * Renders the file picker
   * @return SKIP_BODY
   * @throws JspException
   */
  @Override
  public int doStartTag() throws JspException
  {
    try
    {
      // The hidden text flag goes both to the constructor and to setHiddenTextElement, so both
      // receive the same value.
      FilePickerRenderer renderer = new FilePickerRenderer(_formName, _pickerName, _displayName,
          _multipleFiles, _pickLS, _pickCS, _hiddenTextElement);
      renderer.setIsFileOnly(_bFileOnly);
      renderer.setOverrideLocalBehavior(_overrideLocalBehavior);
      renderer.setJavascriptCallback(_javascriptCallback);
      renderer.setAlwaysMakePublic(_bAlwaysMakePublic);
      renderer.setPrincipal(_principal);
      renderer.setCSLabel(_csLabel);
      renderer.setLocalLabel(_localLabel);
      renderer.setHiddenTextElement(_hiddenTextElement);
      renderer.setValidate(_validate);
      renderer.setIsSelect(_bIsSelect);
      renderer.setLocalReadOnly(_localReadOnly);
      
      renderer.render(pageContext);
    }
    catch (IOException e)
    {
      // IOException and ServletException are wrapped so doStartTag throws only JspException.
      throw new JspException(e);
    }
    catch (ServletException e)
    {
      throw new JspException(e);
    }
    // No body is rendered; the renderer writes all output itself.
    return SKIP_BODY;
  }

}
