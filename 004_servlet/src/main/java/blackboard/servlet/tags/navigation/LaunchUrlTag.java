package blackboard.servlet.tags.navigation;

import blackboard.persist.Id;
import blackboard.platform.integration.launch.LaunchHandler;
import blackboard.servlet.data.LaunchUrlRenderer;

import java.io.IOException;

import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * This tag is used to specify and appropriately render the contents of an anchor tag to launch a url
 */
public class LaunchUrlTag extends SimpleTagSupport
{
  private LaunchHandler.Type _type = null;
  private Id _id = null;
  private String _url = null;
  
  public void setType(LaunchHandler.Type type)
  {
    _type = type;
  }

  public void setId(Id id)
  {
    _id = id; 
  }
  
  public void setUrl(String url)
  {
    _url = url; 
  }
  
  /**
   * The attributes are passed to LaunchUrlRenderer as set, so any attribute the page leaves out
   * reaches the renderer as null.
   */
  public void doTag() throws IOException
  {
    new LaunchUrlRenderer(_type, _id, _url).render(getJspContext().getOut());
  }
}
