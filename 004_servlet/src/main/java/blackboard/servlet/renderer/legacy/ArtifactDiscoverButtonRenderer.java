/*
 * Renders the legacy discover-content action bar. It fills the legacyDiscoverActionItem template
 * with localized text from the cs_content bundle and with the JavaScript call for its button. The
 * text covers four interface strings, plus a label for each of five artifact types taken from that
 * type's resource key. Each type's name from getName is also passed, so the template can pair each
 * displayed label with its name. The bundle is fetched again on every render.
 */
package blackboard.servlet.renderer.legacy;

import blackboard.platform.contentsystem.data.artifact.ArtifactType;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class ArtifactDiscoverButtonRenderer extends BaseRenderer
{
  private final String _buttonJsCall;

  public ArtifactDiscoverButtonRenderer( String buttonJsCall)
  {
    _buttonJsCall = buttonJsCall;
  }
  
  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/actionmenu/legacyDiscoverActionItem.vm");

    // Every string below comes from this one bundle, so a missing key shows up here, not in the
    // template.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("cs_content");
    String skipActionLinks = bundle.getString("artifact.discover.skip.actionLinks");
    String discoverTitleLabel = bundle.getString("artifact.discover.content.title");
    String goButtonLabel = bundle.getString("artifact.discover.content.go");
    String hideBar = bundle.getString("artifact.discover.hide");
    // These labels are looked up through each artifact type's own resource key, not through a
    // fixed key like the four above.
    String assignmentLabel = bundle.getString(ArtifactType.ASSIGNMENT.getResourceKey());
    String courseContentLabel = bundle.getString(ArtifactType.COURSE_CONTENT.getResourceKey());
    String discussionTopicLabel = bundle.getString(ArtifactType.DISCUSSION_TOPIC.getResourceKey());
    String htmlLabel = bundle.getString(ArtifactType.HTML.getResourceKey());
    String gradebookLabel = bundle.getString(ArtifactType.GRADEBOOK.getResourceKey());

    // Names come from the types themselves and are not localized, unlike the labels above.
    String assignmentName = ArtifactType.ASSIGNMENT.getName();
    String courseContentName = ArtifactType.COURSE_CONTENT.getName();
    String discussionTopicName = ArtifactType.DISCUSSION_TOPIC.getName();
    String htmlName = ArtifactType.HTML.getName();
    String gradebookName = ArtifactType.GRADEBOOK.getName();

    template.setParameter("skipActionLinks", skipActionLinks);
    template.setParameter("discoverTitleLabel", discoverTitleLabel);
    template.setParameter("goButtonLabel", goButtonLabel);
    template.setParameter("hideBar", hideBar);
    template.setParameter("assignmentLabel", assignmentLabel);
    template.setParameter("courseContentLabel", courseContentLabel);
    template.setParameter("discussionTopicLabel", discussionTopicLabel);
    template.setParameter("htmlLabel", htmlLabel);
    template.setParameter("gradebookLabel", gradebookLabel);
    template.setParameter("assignmentName", assignmentName);
    template.setParameter("courseContentName", courseContentName);
    template.setParameter("discussionTopicName", discussionTopicName);
    template.setParameter("htmlName", htmlName);
    template.setParameter("gradebookName", gradebookName);
    // The call text is passed unchanged from the constructor.
    template.setParameter("buttonJsCall", _buttonJsCall);
    
    template.evaluate(w);
  }

}
