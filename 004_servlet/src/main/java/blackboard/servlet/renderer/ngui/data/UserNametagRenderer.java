/*
 * Renders a user nametag by copying eight values fixed at construction into data/userNametag.vm
 * and evaluating it into the writer. It does no lookups of its own. Callers such as
 * UserNametagRendererUtil must resolve the profile id, avatar path, toggle id, CSS class and link
 * target before constructing it.
 */
package blackboard.servlet.renderer.ngui.data;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.data.UserNametagTag;

import java.io.IOException;
import java.io.Writer;

public class UserNametagRenderer extends BaseRenderer
{
  private final UserNametagTag.DisplayType _displayType;
  private final boolean _isProfileProviderAvailable;
  private final String _nameInformation;
  private final String _userProfileIdStr;
  private final String _userAvatarPath;
  private final String _toggleId;
  private final String _cssClass;
  private final String _target;

  public UserNametagRenderer(UserNametagTag.DisplayType displayType, boolean isProfileProviderAvailable,
      String nameInformation, String userProfileIdStr, String userAvatarPath, String toggleId, String cssClass, String target)
  {
    _displayType = displayType;
    _isProfileProviderAvailable = isProfileProviderAvailable;
    _nameInformation = nameInformation;
    _userProfileIdStr = userProfileIdStr;
    _userAvatarPath = userAvatarPath;
    _toggleId = toggleId;
    _cssClass = cssClass;
    _target = target;
  }

  @Override
  public void render(Writer writer) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("data/userNametag.vm");

    // The display type reaches the template as its enum constant name, so a null display type
    // fails here at name().
    template.setParameter("displayType", _displayType.name());
    template.setParameter("isProfileProviderAvailable", _isProfileProviderAvailable);
    // The remaining values are passed exactly as the caller gave them, with no null checks or
    // defaults applied in this class.
    template.setParameter("nameInformation", _nameInformation);
    template.setParameter("userProfileIdStr", _userProfileIdStr);
    template.setParameter("userAvatarPath", _userAvatarPath);
    template.setParameter("toggleId", _toggleId);
    template.setParameter("cssClass", _cssClass);
    template.setParameter("target", _target);

    template.evaluate(writer);
  }
}
