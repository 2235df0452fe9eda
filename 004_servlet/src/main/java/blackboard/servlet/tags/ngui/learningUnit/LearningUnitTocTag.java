/*
 * Simple JSP tag that writes a learning unit's table of contents. It first renders an external tag
 * adaptor found by class name, then passes the helper, view flags, location, size and warning to a
 * table-of-contents renderer that writes to the current output.
 */
package blackboard.servlet.tags.ngui.learningUnit;

import blackboard.platform.content.LearningUnitNavigationHelper;
import blackboard.servlet.renderer.ngui.learningUnit.LearningUnitTocRenderer;
import blackboard.servlet.util.IExternalTagAdaptor;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class LearningUnitTocTag extends SimpleTagSupport {
  /**
   * The class is looked up by name at run time, so this module has no compile-time link to it.
   */
  private static final String LIGHTBOX_TAG_CLASSNAME = "blackboard.plugin.goal.tag.AlignmentLightboxJSDependenciesTagAdapter";
  private LearningUnitNavigationHelper _helper = null;
  /**
   * Unset booleans stay false and unset object attributes stay null when passed to the renderer.
   */
  private boolean _instructorView = false;
  private boolean _expandAll = false;
  private TocLocation _location = null;
  private TocSize _size = null;
  private String _warning = null;

  @Override
  public void doTag() throws JspException, IOException {
    // Every failure, I/O ones included, is rethrown as a JspException wrapping the cause.
    try
    {
      // Include alignment lightbox resources on the page.
      IExternalTagAdaptor adaptor = IExternalTagAdaptor.Factory.getInstance(LIGHTBOX_TAG_CLASSNAME);
      adaptor.render();

      LearningUnitTocRenderer renderer = new LearningUnitTocRenderer(_helper, _instructorView, _expandAll,
          _location, _size, _warning);
      renderer.render(getJspContext().getOut());
    }
    catch (Exception e) { throw new JspException(e); }
  }

  public void setHelper(LearningUnitNavigationHelper helper) { this._helper = helper; }
  public void setInstructorView(boolean instructorView) { this._instructorView = instructorView; }
  public void setExpandAll(boolean expandAll) { this._expandAll = expandAll; }
  public void setLocation(TocLocation location) { this._location = location; }
  public void setSize(TocSize size) { this._size = size; }
  public void setWarning(String warning) { this._warning = warning; }
}
