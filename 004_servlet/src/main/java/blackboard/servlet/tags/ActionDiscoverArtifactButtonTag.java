package blackboard.servlet.tags;

import blackboard.platform.contentsystem.data.artifact.ArtifactLearningObjectType;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Add the Artifact Discover button to the actionBar. 
 * 
 * It must be used inside the actionBar tag. The learning object type selects the
 * artifact type, and the optional addPageQueryString is appended to the add url.
 * 
 * @unity.tag
 */
public class ActionDiscoverArtifactButtonTag extends BodyTagSupport
{
  /**
   * Defaults to ALL, which makes the bar show a toggleable div instead of opening the picker at
   * once.
   */
  private String _type = ArtifactLearningObjectType.ALL.getName();
  private String _addPageQueryString;

  /**
   * Get the query string that will be sent to the child window when this object is created or edited.
   * 
   * @unity.facesTagAttribute description="query string that will be sent to the child window when this object is created or edited."
   */
  public String getAddPageQueryString()
  {
    return _addPageQueryString;
  }

  /**
   * Set the query string that will be sent to the child window when this object is created or edited.
   * 
   * @param addPageQueryString  
   */
  public void setAddPageQueryString(String addPageQueryString)
  {
    _addPageQueryString = addPageQueryString;
  }

  /**
   * Get the type of learning object for the New button (image, media, file, etc)
   * 
   * @unity.facesTagAttribute description="type of learning object for the new button (image, media, file, etc)"
   */
  public String getType()
  {
    return _type;
  }

  /**
   * Set the type of learning object for the New button (image, media, file, etc)
   * 
   * @param type Value of the learning object type
   */
  public void setType(String type)
  {
    // Empty input keeps the current type and does not clear it.
    if( !StringUtil.isEmpty(type) )
    {
      _type = type.trim();
    }
  }

  /**
   * Find the ActionBarTag parent and set the new button properties
   */
  @Override
  public int doStartTag() throws JspTagException
  {
    ActionBarTag bar = (ActionBarTag) BodyTagSupport.findAncestorWithClass(this, ActionBarTag.class);
    if (bar == null)
    {
      throw new JspTagException("ActionDiscoverArtifactButtonTag must have enclosing ActionBarTag.");
    }
    
    String type = getType();
    // The parsed type is passed straight to getUrl, so a fromName that returns null for an unknown
    // name would throw here.
    ArtifactLearningObjectType learningObjectType = ArtifactLearningObjectType.fromName(type);
    bar.setArtifactLearningObjectType(learningObjectType);
    
    if( !StringUtil.isEmpty(learningObjectType.getUrl()) )
    {
      bar.setAddLearningObjectUrl(createAddLearningObjectUrl(learningObjectType.getUrl()));
    }
    
    // Handed to the bar on its own as well, even though it was already added to the add URL above.
    if( !StringUtil.isEmpty(getAddPageQueryString()) )
    {
      bar.setAddLearningObjectUrlQueryParams(getAddPageQueryString());      
    }
        
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    reset();
    return super.doEndTag();
  }

  private String createAddLearningObjectUrl(String baseUrl)
  {
    String addLearningObjectUrl = baseUrl;
    
    if( !StringUtil.isEmpty(baseUrl) && !StringUtil.isEmpty(_addPageQueryString) )
    {
      // Uses '?' for a URL with no query yet, else '&'; for example "a?x=1" with "y=2" gives
      // "a?x=1&y=2".
      int i = baseUrl.indexOf('?');
      
      if( i < 0 )
      {
        addLearningObjectUrl = baseUrl + '?' + _addPageQueryString;
      }
      else
      {
        addLearningObjectUrl = baseUrl + '&' + _addPageQueryString;
      }
    }
    
    return addLearningObjectUrl;
  }

  /**
   * Release or reset this tag.
   */
  protected void reset()
  {
    // Sets the type to null, not ALL, so a reused instance with no type attribute passes null to
    // fromName.
    _type = null;
    _addPageQueryString = null;
  }

}
