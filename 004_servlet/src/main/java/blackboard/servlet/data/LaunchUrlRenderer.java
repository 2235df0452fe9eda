package blackboard.servlet.data;

import blackboard.persist.Id;
import blackboard.platform.integration.launch.InternalLaunchHelper;
import blackboard.platform.integration.launch.LaunchHandler;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a launch URL from either a type and id or an id and URL; the type and id pair wins when
 * both forms are supplied.
 */
public class LaunchUrlRenderer
    extends BaseRenderer
{
  private LaunchHandler.Type _type = null;
  private Id _id = null;
  private String _url = null;
  
  public LaunchUrlRenderer(final LaunchHandler.Type type, final Id id, final String url) 
  {
    super();
    _type = type;
    _id = id;
    _url = url;
  }
 
  @Override
  public void render(final Writer w)
      throws IOException
  {
    // Primary form of the launch handler tag -- link by type and id
    if ((_type != null) && Id.isValid(_id)) {
      // A null URL is passed here because the type and id alone identify the target.
      w.write(InternalLaunchHelper.getInstance().getUrl(_type, _id, null));
    } else if (Id.isValid(_id) && StringUtil.notEmpty(_url)) {  
      // Alternate form of the launch handler tag -- link by id and url
      w.write(InternalLaunchHelper.getInstance().getUrl(LaunchHandler.Type.Url, _id, _url));
    } else {
      // Reached when the id is invalid, or when the type is null and the URL is empty; no partial
      // output is written before the throw.
      throw new RuntimeException("Invalid launch tag invocation");
    }
  }
}
