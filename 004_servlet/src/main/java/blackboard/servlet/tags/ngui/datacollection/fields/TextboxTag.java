package blackboard.servlet.tags.ngui.datacollection.fields;

import blackboard.base.FormattedText;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.WysiwygText;
import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.form.NguiTagsHolder;
import blackboard.servlet.renderer.ngui.datacollection.fields.BaseTextboxTinyMceRenderer;
import blackboard.servlet.tags.TextboxParameters;
import blackboard.servlet.tags.ngui.datacollection.DataElementTag;
import blackboard.servlet.util.SpellCheckUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.sf.json.JSON;

/**
 * The text box of a data element: the visual text box editor, or (spellcheck only) a plain text
 * area with spell check. The tag holds the editor settings (TextboxParameters) that the editor page
 * reads; doEndTag renders the editor.
 */
public class TextboxTag extends BodyTagSupport implements TextboxParameters
{
  private static final long serialVersionUID = 1L;

  /** Page attribute counting the text boxes of the page. */
  private static final String TAG_INDEX_ATTRIBUTE = TextboxTag.class.getName() + ".index";

  /** Format codes of the format attribute. */
  public static final String FORMAT_HTML = "H";
  public static final String FORMAT_SMART_TEXT = "S";
  public static final String FORMAT_PLAIN_TEXT = "P";

  /** Upload support codes of the supportUpload attribute: content system, local, both. */
  public static final String UPLOAD_CS_ONLY = "C";
  /**
   * Any other value, including the default "CL", means both upload sources are offered.
   */
  public static final String UPLOAD_LOCAL_ONLY = "L";

  private JSON _addedToolbarButtonsJson;
  private boolean _allowToggle = true;
  private boolean _addNegativeTableMargin = false;
  /**
   * Rows and columns stay strings, as they are given to the editor without parsing.
   */
  private String _cols = "65";
  private String _rows = "15";
  private String _copyFileId;
  private String _currentFileId;
  private String _customConfig;
  private FileLocation _fileLocation;
  private boolean _isContentLinking = false;
  private boolean _isCopyToPrivateDoc = false;
  private boolean _isMathML = true;
  private boolean _isRow2Collapsed = false;
  private boolean _isRow3Collapsed = false;
  private boolean _isSpellcheck = true;
  private boolean _isSpellcheckOnly = false;
  private boolean _isStandalonePage = false;
  private boolean _isUrlLink = true;
  private String _label;
  private List<ContextMenuItem> _mashupItems;
  private String _maxLength;
  private String _minLength;
  private String _name;
  private String _saveAsArtifactCheckBoxValue;
  private String _saveAsArtifactLocationValue;
  private String _saveAsArtifactName;
  private String _saveAsArtifactOverwriteValue;
  private String _saveAsArtifactType;
  private boolean _showArtifactVTBEFooter = false;
  private String _vtbeOnOffToolKey;
  private String _parentId;
  private String _parentIdTypeKey;
  private boolean _isAutoInitialize = true;
  private boolean _formatOnly = false;
  private boolean _loadDynamically = false;
  private boolean _autoSpellCheck = false;
  private String _basePath;
  private String _pickerMode;
  private String _helpText;
  private String _supportUpload = "CL";
  private String _text;
  private String _format;
  private FormattedText _ftext;
  private HttpServletRequest _httpServletRequest;
  private boolean _isActiveX = true;
  private Integer _tagIndex;

  /**
   * Works out the settings that depend on others: the editor is the visual text box editor unless
   * the box is spellcheck only, and the box gets the next index of the page.
   */
  public void init()
  {
    // Worked out from spellcheck only at init, so setting isSpellcheckOnly after init has no
    // effect on the editor chosen.
    _isActiveX = !_isSpellcheckOnly;
    // A request set by hand is kept; the page request is used only when none was set.
    if ( _httpServletRequest == null && pageContext != null )
    {
      _httpServletRequest = (HttpServletRequest) pageContext.getRequest();
    }
    // Example: the third text box on a page reads 1 from the attribute, takes 2 and stores 2. A
    // box that already has an index keeps it.
    if ( _tagIndex == null && pageContext != null )
    {
      Integer last = (Integer) pageContext.getAttribute( TAG_INDEX_ATTRIBUTE );
      _tagIndex = last == null ? 0 : last + 1;
      pageContext.setAttribute( TAG_INDEX_ATTRIBUTE, _tagIndex );
    }
  }

  @Override
  public int doStartTag() throws JspException
  {
    init();
    // The body is skipped; all settings come from attributes.
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      BaseTextboxTinyMceRenderer renderer = new BaseTextboxTinyMceRenderer( this,
                                                                            (HttpServletRequest) pageContext.getRequest(),
                                                                            (HttpServletResponse) pageContext.getResponse(),
                                                                            pageContext.getServletContext(),
                                                                            _helpText, false, !_isActiveX );
      renderer.render( pageContext.getOut() );
    }
    catch ( Exception e )
    {
      throw new JspException( e );
    }
    finally
    {
      // Reset in finally, so a failed render does not pass this box's settings or index to the
      // next use of the handler.
      reset();
    }
    return EVAL_PAGE;
  }

  private void reset()
  {
    _addedToolbarButtonsJson = null;
    _allowToggle = true;
    _addNegativeTableMargin = false;
    _cols = "65";
    _rows = "15";
    _copyFileId = null;
    _currentFileId = null;
    _customConfig = null;
    _fileLocation = null;
    _isContentLinking = false;
    _isCopyToPrivateDoc = false;
    _isMathML = true;
    _isRow2Collapsed = false;
    _isRow3Collapsed = false;
    _isSpellcheck = true;
    _isSpellcheckOnly = false;
    _isStandalonePage = false;
    _isUrlLink = true;
    _label = null;
    _mashupItems = null;
    _maxLength = null;
    _minLength = null;
    _name = null;
    _saveAsArtifactCheckBoxValue = null;
    _saveAsArtifactLocationValue = null;
    _saveAsArtifactName = null;
    _saveAsArtifactOverwriteValue = null;
    _saveAsArtifactType = null;
    _showArtifactVTBEFooter = false;
    _vtbeOnOffToolKey = null;
    _parentId = null;
    _parentIdTypeKey = null;
    _isAutoInitialize = true;
    _formatOnly = false;
    _loadDynamically = false;
    _autoSpellCheck = false;
    _basePath = null;
    _pickerMode = null;
    _helpText = null;
    _supportUpload = "CL";
    _text = null;
    _format = null;
    _ftext = null;
    _httpServletRequest = null;    _isActiveX = true;
    // A null index makes the next init take a new index from the page.
    _tagIndex = null;
  }

  public boolean getIsActiveX()
  {
    return _isActiveX;
  }

  public boolean getAncestorDataElementIsRequired()
  {
    // Same lookup as the form element tags: the enclosing data element first, then the one of the
    // thread holder; false when neither exists.
    DataElementTag det = (DataElementTag) findAncestorWithClass( this, DataElementTag.class );
    if ( det == null && NguiTagsHolder.getThreadInstance() != null )
    {
      det = NguiTagsHolder.getThreadInstance().getCurrentDataElementTag();
    }
    return det != null && det.getIsRequired();
  }

  public String getCourseId() throws UnsetContextException
  {
    // Needs a course in the current context.
    return ContextManagerFactory.getInstance().getContext().getCourse().getCourseId();
  }

  public String getCoursePkId() throws UnsetContextException
  {
    return ContextManagerFactory.getInstance().getContext().getCourseId().toExternalString();
  }

  /**
   * @return the text to edit, made ready for the editor
   */
  public String getDisplayText() throws UnsetContextException
  {
    FormattedText ftext = getFormattedText();
    // No text, or a formatted text holding null, gives the empty string.
    if ( ftext == null || ftext.getText() == null )
    {
      return "";
    }
    return new WysiwygText( ftext, _fileLocation, _httpServletRequest ).getWysiwygEditableText();
  }

  /**
   * @return the format code: from the formatted text when one is set, else the format attribute
   */
  public String getFormat()
  {
    // A formatted text with a type overrides the format attribute.
    if ( _ftext != null && _ftext.getType() != null )
    {
      return TextFormat.getFormatTypeAsString( _ftext.getType() );
    }
    return _format;
  }

  public void setFormat( String format )
  {
    _format = format;
  }

  /**
   * @return the formatted text set on the tag, or the text attribute in the format of the format
   *         attribute (HTML when none), or null when neither is set
   */
  public FormattedText getFormattedText()
  {
    // The formatted text wins over the text and format attributes.
    if ( _ftext != null )
    {
      return _ftext;
    }
    if ( _text == null )
    {
      return null;
    }
    // A format of "H", null or any unknown code gives HTML.
    FormattedText.Type type = FormattedText.Type.HTML;
    if ( FORMAT_SMART_TEXT.equals( _format ) )
    {
      type = FormattedText.Type.SMART_TEXT;
    }
    else if ( FORMAT_PLAIN_TEXT.equals( _format ) )
    {
      type = FormattedText.Type.PLAIN_TEXT;
    }
    return new FormattedText( _text, type );
  }

  public void setFtext( FormattedText ftext )
  {
    _ftext = ftext;
  }

  public boolean getIsFormattedText()
  {
    return _ftext != null;
  }

  public boolean getIsCSOnly()
  {
    // True only for exactly "C"; the default "CL" gives false here and in getIsLocalOnly.
    return UPLOAD_CS_ONLY.equals( _supportUpload );
  }

  public boolean getIsLocalOnly()
  {
    return UPLOAD_LOCAL_ONLY.equals( _supportUpload );
  }

  public String getLabelForErrors()
  {
    // Null and empty labels both fall back to the name.
    return StringUtil.notEmpty( _label ) ? _label : _name;
  }

  public Integer getTagIndex()
  {
    return _tagIndex;
  }

  public HttpServletRequest getHttpServletRequest()
  {
    return _httpServletRequest;
  }

  public void setHttpServletRequest( HttpServletRequest httpServletRequest )
  {
    _httpServletRequest = httpServletRequest;
  }

  public JSON getAddedToolbarButtonsJson()
  {
    return _addedToolbarButtonsJson;
  }

  public void setAddedToolbarButtonsJson( JSON addedToolbarButtonsJson )
  {
    _addedToolbarButtonsJson = addedToolbarButtonsJson;
  }

  public boolean getAllowToggle()
  {
    return _allowToggle;
  }

  public void setAllowToggle( boolean allowToggle )
  {
    _allowToggle = allowToggle;
  }

  public boolean getAddNegativeTableMargin()
  {
    return _addNegativeTableMargin;
  }

  public void setAddNegativeTableMargin( boolean addNegativeTableMargin )
  {
    _addNegativeTableMargin = addNegativeTableMargin;
  }

  public String getCols()
  {
    return _cols;
  }

  public void setCols( String cols )
  {
    _cols = cols;
  }

  public String getRows()
  {
    return _rows;
  }

  public void setRows( String rows )
  {
    _rows = rows;
  }

  public String getCopyFileId()
  {
    return _copyFileId;
  }

  public void setCopyFileId( String copyFileId )
  {
    _copyFileId = copyFileId;
  }

  public String getCurrentFileId()
  {
    return _currentFileId;
  }

  public void setCurrentFileId( String currentFileId )
  {
    _currentFileId = currentFileId;
  }

  public String getCustomConfig()
  {
    return _customConfig;
  }

  public void setCustomConfig( String customConfig )
  {
    _customConfig = customConfig;
  }

  public FileLocation getFileLocation()
  {
    return _fileLocation;
  }

  public void setFileLocation( FileLocation fileLocation )
  {
    _fileLocation = fileLocation;
  }

  public boolean getIsContentLinking()
  {
    return _isContentLinking;
  }

  public void setIsContentLinking( boolean isContentLinking )
  {
    _isContentLinking = isContentLinking;
  }

  public boolean getIsCopyToPrivateDoc()
  {
    return _isCopyToPrivateDoc;
  }

  public void setIsCopyToPrivateDoc( boolean isCopyToPrivateDoc )
  {
    _isCopyToPrivateDoc = isCopyToPrivateDoc;
  }

  public boolean getIsMathML()
  {
    return _isMathML;
  }

  public void setIsMathML( boolean isMathML )
  {
    _isMathML = isMathML;
  }

  public boolean getIsRow2Collapsed()
  {
    return _isRow2Collapsed;
  }

  public void setIsRow2Collapsed( boolean isRow2Collapsed )
  {
    _isRow2Collapsed = isRow2Collapsed;
  }

  public boolean getIsRow3Collapsed()
  {
    return _isRow3Collapsed;
  }

  public void setIsRow3Collapsed( boolean isRow3Collapsed )
  {
    _isRow3Collapsed = isRow3Collapsed;
  }

  /**
   * @return whether the box offers spell check: as set, and only if spell check is on for the system
   */
  public boolean getIsSpellcheck()
  {
    // An explicit true still gives false when spell check is off for the system.
    return _isSpellcheck && SpellCheckUtil.isSpellCheckEnabled();
  }

  public void setIsSpellcheck( boolean isSpellcheck )
  {
    _isSpellcheck = isSpellcheck;
  }

  public boolean getIsSpellcheckOnly()
  {
    return _isSpellcheckOnly;
  }

  public void setIsSpellcheckOnly( boolean isSpellcheckOnly )
  {
    _isSpellcheckOnly = isSpellcheckOnly;
  }

  public boolean getIsStandalonePage()
  {
    return _isStandalonePage;
  }

  public void setIsStandalonePage( boolean isStandalonePage )
  {
    _isStandalonePage = isStandalonePage;
  }

  public boolean getIsUrlLink()
  {
    return _isUrlLink;
  }

  public void setIsUrlLink( boolean isUrlLink )
  {
    _isUrlLink = isUrlLink;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel( String label )
  {
    _label = label;
  }

  public List<ContextMenuItem> getMashupItems()
  {
    return _mashupItems;
  }

  public void setMashupItems( List<ContextMenuItem> mashupItems )
  {
    _mashupItems = mashupItems;
  }

  public String getMaxLength()
  {
    return _maxLength;
  }

  public void setMaxLength( String maxLength )
  {
    _maxLength = maxLength;
  }

  public String getMinLength()
  {
    return _minLength;
  }

  public void setMinLength( String minLength )
  {
    _minLength = minLength;
  }

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getSaveAsArtifactCheckBoxValue()
  {
    return _saveAsArtifactCheckBoxValue;
  }

  public void setSaveAsArtifactCheckBoxValue( String saveAsArtifactCheckBoxValue )
  {
    _saveAsArtifactCheckBoxValue = saveAsArtifactCheckBoxValue;
  }

  public String getSaveAsArtifactLocationValue()
  {
    return _saveAsArtifactLocationValue;
  }

  public void setSaveAsArtifactLocationValue( String saveAsArtifactLocationValue )
  {
    _saveAsArtifactLocationValue = saveAsArtifactLocationValue;
  }

  public String getSaveAsArtifactName()
  {
    return _saveAsArtifactName;
  }

  public void setSaveAsArtifactName( String saveAsArtifactName )
  {
    _saveAsArtifactName = saveAsArtifactName;
  }

  public String getSaveAsArtifactOverwriteValue()
  {
    return _saveAsArtifactOverwriteValue;
  }

  public void setSaveAsArtifactOverwriteValue( String saveAsArtifactOverwriteValue )
  {
    _saveAsArtifactOverwriteValue = saveAsArtifactOverwriteValue;
  }

  public String getSaveAsArtifactType()
  {
    return _saveAsArtifactType;
  }

  public void setSaveAsArtifactType( String saveAsArtifactType )
  {
    _saveAsArtifactType = saveAsArtifactType;
  }

  public boolean getShowArtifactVTBEFooter()
  {
    return _showArtifactVTBEFooter;
  }

  public void setShowArtifactVTBEFooter( boolean showArtifactVTBEFooter )
  {
    _showArtifactVTBEFooter = showArtifactVTBEFooter;
  }

  public String getVtbeOnOffToolKey()
  {
    return _vtbeOnOffToolKey;
  }

  public void setVtbeOnOffToolKey( String vtbeOnOffToolKey )
  {
    _vtbeOnOffToolKey = vtbeOnOffToolKey;
  }

  public String getParentId()
  {
    return _parentId;
  }

  public void setParentId( String parentId )
  {
    _parentId = parentId;
  }

  public String getParentIdTypeKey()
  {
    return _parentIdTypeKey;
  }

  public void setParentIdTypeKey( String parentIdTypeKey )
  {
    _parentIdTypeKey = parentIdTypeKey;
  }

  public boolean getIsAutoInitialize()
  {
    return _isAutoInitialize;
  }

  public void setIsAutoInitialize( boolean isAutoInitialize )
  {
    _isAutoInitialize = isAutoInitialize;
  }

  public boolean getFormatOnly()
  {
    return _formatOnly;
  }

  public void setFormatOnly( boolean formatOnly )
  {
    _formatOnly = formatOnly;
  }

  public boolean isLoadDynamically()
  {
    return _loadDynamically;
  }

  public void setLoadDynamically( boolean loadDynamically )
  {
    _loadDynamically = loadDynamically;
  }

  public boolean isAutoSpellCheck()
  {
    return _autoSpellCheck;
  }

  public void setAutoSpellCheck( boolean autoSpellCheck )
  {
    _autoSpellCheck = autoSpellCheck;
  }

  public String getBasePath()
  {
    return _basePath;
  }

  public void setBasePath( String basePath )
  {
    _basePath = basePath;
  }

  public String getPickerMode()
  {
    return _pickerMode;
  }

  public void setPickerMode( String pickerMode )
  {
    _pickerMode = pickerMode;
  }

  public String getHelpText()
  {
    return _helpText;
  }

  public void setHelpText( String helpText )
  {
    _helpText = helpText;
  }

  public String getSupportUpload()
  {
    return _supportUpload;
  }

  public void setSupportUpload( String supportUpload )
  {
    _supportUpload = supportUpload;
  }

  public String getText()
  {
    return _text;
  }

  public void setText( String text )
  {
    _text = text;
  }
}
