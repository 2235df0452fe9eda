/*
 * Renders a learning unit's table of contents panel. Rendering has two outputs: script files,
 * localized JS messages and onload snippets are registered on the thread's JspResourceIncludeUtil,
 * and the panel markup is written to the writer from a Velocity template. The onload snippet
 * builds the client-side panel from the helper's learning unit and course ids plus the view,
 * expansion, location and size settings. In the student view the panel embeds a
 * LearningUnitNavControlsRenderer built from the same helper and warning; the instructor view gets
 * a refresh label instead.
 */
package blackboard.servlet.renderer.ngui.learningUnit;

import blackboard.platform.content.LearningUnitNavigationHelper;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.learningUnit.TocLocation;
import blackboard.servlet.tags.ngui.learningUnit.TocSize;

import java.io.IOException;
import java.io.Writer;

public class LearningUnitTocRenderer extends BaseRenderer
{
  /**
   * Creates the table of contents renderer.
   * 
   * @param helper The navigation helper which will be used to supply the learning unit info to the TOC renderer.
   * @param instructorView true if the view should support drag and drop, false otherwise.
   */
  public LearningUnitTocRenderer(LearningUnitNavigationHelper helper, boolean instructorView, boolean expandAll, TocLocation location, TocSize size, String warning)
  {
    super();
    _helper           = helper;
    _instructorView   = instructorView;
    _expandAll        = expandAll;
    // Null location and size fall back to Side and Normal, so render can call toExternalString on
    // both without a null check.
    _location         = (location == null)? TocLocation.Side : location;
    _size             = (size == null)? TocSize.Normal: size;
    _warning          = warning;
  }

  public void render(Writer w) throws IOException
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("ng_tags");    
    // The includes and snippets go to the per-thread instance, not to the writer, so they appear
    // wherever that utility's output is emitted for the current request.
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

    // Add JS includes, and JS-Strings.
    resourceIncludeUtil.addJsFile("/javascript/ngui/tree.js");
    // The scripts are registered in a fixed order: tree.js, then cookie.js, then
    // learningUnitToc.js.
    resourceIncludeUtil.addJsFile("/javascript/cookie.js");
    resourceIncludeUtil.addJsFile("/javascript/ngui/learningUnitToc.js");
    resourceIncludeUtil.addJsBundleMessage(bundle, "dynamictree.expand");
    resourceIncludeUtil.addJsBundleMessage(bundle, "dynamictree.collapse");
    resourceIncludeUtil.addJsBundleMessage(bundle, "dynamictree.expand.folder");
    resourceIncludeUtil.addJsBundleMessage(bundle, "dynamictree.collapse.folder");

    // Add js onload() command which builds the table of contents.
    String onloadJS = "jsTocObject = new learningUnitToc.LearningUnitTocPanel( '%s', %s, '%s', %s, '%s', '%s' );";
    // The format has six placeholders: the unit id, course id, location and size go into
    // single-quoted strings, while the two booleans are inserted unquoted as true or false; for an
    // instructor view without expand-all, the second and fourth arguments become true and false.
    resourceIncludeUtil.addOnLoadJsSnippet(String.format(onloadJS, _helper.getLearningUnit().getId().toExternalString(), Boolean.valueOf(_instructorView), _helper.getLearningUnit().getCourseId().toExternalString(), Boolean.valueOf(_expandAll), _location.toExternalString(), _size.toExternalString()));

    if (_warning != null)
    {
      onloadJS = "learningUnitWarning = \"%s\";";
      // The encoded warning sits inside a double-quoted JS string and is added as a second onload
      // snippet, after the one that creates the panel.
      resourceIncludeUtil.addOnLoadJsSnippet(String.format(onloadJS,  JsResource.encodeHTML(_warning)));
    }

    // Render the UI from template.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("learningUnit/learningUnitToc.vm");
    
    // Every label is read from the ng_tags bundle, the same bundle that supplies the JS messages
    // above.
    template.setParameter("tocLabel", bundle.getString("learningunit.toc.label") );
    template.setParameter("minimizeLabel", bundle.getString("learningunit.toc.minimize"));
    template.setParameter("collapseLabel", bundle.getString("learningunit.toc.collapse"));
    template.setParameter("expandLabel", bundle.getString("learningunit.toc.expand"));
    template.setParameter("maximizeLabel", bundle.getString("learningunit.toc.maximize"));
    template.setParameter("moveSideLabel", bundle.getString("learningunit.toc.move.side"));
    template.setParameter("moveBottomLabel", bundle.getString("learningunit.toc.move.bottom"));
    
    // Each render sets exactly one of navControls or refreshLabel, depending on the view.
    if (!_instructorView)
    {
      // The nav controls are built from the same helper and warning, so the embedded page links
      // match the table of contents.
      template.setParameter("navControls", new LearningUnitNavControlsRenderer(_helper, _warning).render());
    }
    else
    {
      template.setParameter("refreshLabel", bundle.getString("learningunit.toc.refresh"));
    }
    
    template.evaluate(w);
  }

  private LearningUnitNavigationHelper _helper  = null;
  private boolean                      _instructorView = false;
  private boolean                      _expandAll  =  false;
  private TocLocation                  _location = null;
  private TocSize                      _size  = null;
  private String                       _warning     = null;
}
