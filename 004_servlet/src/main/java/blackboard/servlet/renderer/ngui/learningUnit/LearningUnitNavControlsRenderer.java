/*
 * Renders the previous/next navigation controls and the "page x of y" label for a learning unit
 * through a Velocity template. All page data comes from the LearningUnitNavigationHelper given at
 * construction; the optional warning is HTML-encoded and handed to the same template. If the
 * helper reports no pages, nothing is written to the writer.
 */
package blackboard.servlet.renderer.ngui.learningUnit;

import blackboard.platform.content.LearningUnitNavigationHelper;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.TextFormat;

import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

public class LearningUnitNavControlsRenderer extends BaseRenderer
{
  /**
   * The warning may be null, in which case the template never receives a warning parameter.
   */
  public LearningUnitNavControlsRenderer(LearningUnitNavigationHelper helper, String warning)
  {
    super();
    _warning = warning;
    _helper = helper;
  }

  /*
   * Render the next and previous learning unit controls to the screen. 
   */
  public void render(Writer w) throws IOException
  {
    // Should render no controls IFF there are no pages.
    if (_helper.getPageCount() == 0)
    {
      // Returning before the bundle and template are loaded means the writer receives no output at
      // all, not an empty template.
      return;
    }
    
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    // The pageInfo value is the pagexofy bundle message filled with the current page number and
    // the page count as strings; for page 2 of 5 the arguments are {"2", "5"}.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("learningUnit/learningUnitNavControls.vm");
    
    // Create the pageInfo: x of y
    template.setParameter("pageInfo", bundle.getString("learningunit.nav.pagexofy",
                                 new String[] {
                                    String.valueOf(_helper.getCurrentPageNumber()),
                                    String.valueOf(_helper.getPageCount()) }));
    
    LearningUnitNavigationHelper.Page prevPage = _helper.getPrevPage();
    LearningUnitNavigationHelper.Page nextPage = _helper.getNextPage();

    // A fresh random UUID is made on every call, so two controls rendered on one page get
    // different uuid values.
    UUID uuid = UUID.randomUUID();
    template.setParameter("uuid", uuid.toString());
    // With no previous page, none of the prev parameters are set, so the template gets no previous
    // link; the next block works the same way.
    if (prevPage != null)
    {
      // The title is escaped with TextFormat.escape before it goes to the template, while the URL
      // is passed unchanged.
      String prevTitle = TextFormat.escape(prevPage.getTitle());
      String prevImgAlt  = bundle.getString("learningunit.nav.previous");

      template.setParameter("prevUrl", prevPage.buildUrl());      
      template.setParameter("prevImgAlt",  prevImgAlt);
      template.setParameter("prevTitle", prevTitle);
    }

    if (nextPage != null)
    {
      String nextTitle = TextFormat.escape(nextPage.getTitle());
      String nextImgAlt = bundle.getString("learningunit.nav.next");

      template.setParameter("nextUrl", nextPage.buildUrl());
      template.setParameter("nextImgAlt", nextImgAlt);
      template.setParameter("nextTitle", nextTitle);
    }
    
    if (_warning != null)
    {
      template.setParameter("warning", JsResource.encodeHTML(_warning));
    }

    // The writer is written to only here, after every parameter has been set.
    template.evaluate(w);
  }
  
  private LearningUnitNavigationHelper _helper = null;
  private String _warning = null;

}
