/*
 * Renders one group of steps as two separate pieces from the same stepGroup template: a tab
 * showing the group's number, title and active state, and a body that wraps the joined output of
 * its step renderers. The group number stays 0 unless setNumber is called before either piece is
 * rendered. Active and unsaved-change state can also be changed after construction and are read at
 * render time.
 */
package blackboard.servlet.renderer.ngui.datacollection;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

/**
 * Renders out content for the StepGroup data collection tag.
 * This class only needs to track anything body and attribute related.
 * All other logic and output should be in the DataCollectionRenderer class.
 */
public class StepGroupRenderer extends BaseRenderer
{

  private int _number = 0;
  private final String _title;
  private boolean _active;
  private final List<StepRenderer> _stepRenderers;
  private boolean _markUnsavedChanges;

  public StepGroupRenderer(String title, boolean active, List<StepRenderer> stepRenderers)
  {
    _title = title;
    _active = active;
    _stepRenderers = stepRenderers;
    _markUnsavedChanges = false;
  }

  /**
   * Default renderer.
   *
   * @param w
   */
  @Override
  public void render(Writer w)
  {
    // Callers must ask for the tab and body separately; any call through the generic Writer entry
    // point fails with IllegalArgumentException.
    throw new IllegalArgumentException("use renderBody and renderTab");
  }

  /**
   * Renders the body for the data collection step group.
   */
  public String renderBody(boolean showWrapper) throws Exception
  {
    StringBuilder stepHtml = new StringBuilder();
    // Steps are rendered in list order and their output is joined with no separator; an empty list
    // yields an empty step area.
    for(StepRenderer r : _stepRenderers)
    {
      stepHtml.append(r.render());
    }

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("data-collection/stepGroup.vm");
    // The template switches on mode, "body" here and "tab" in renderTab, so both pieces come from
    // one template file.
    template.setParameter("mode", "body");
    template.setParameter("number", _number);
    template.setParameter("title", _title);
    template.setParameter("active", _active);
    template.setParameter("showWrapper", showWrapper);
    template.setParameter("stepHtml", stepHtml);
    StringWriter sw = new StringWriter();
    template.evaluate(sw);
    return sw.toString();
  }

  /**
   * Renders the tab for the data collection step group.
   */
  public String renderTab() throws Exception
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("data-collection/stepGroup.vm");
    template.setParameter("mode", "tab");
    template.setParameter("number", _number);
    template.setParameter("title", _title);
    template.setParameter("active", _active);
    // The unsaved-changes flag is passed only to the tab, never to the body.
    template.setParameter("markUnsavedChanges", _markUnsavedChanges);
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    // Localized text for the active tab comes from the ng_tags bundle.
    template.setParameter("activeTabStr", bundle.getString("tab.active"));
    StringWriter sw = new StringWriter();
    template.evaluate(sw);
    return sw.toString();
  }

  public void setNumber(int number)
  {
    _number = number;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setMarkUnsavedChanges(boolean markUnsavedChanges)
  {
    _markUnsavedChanges = markUnsavedChanges;
  }

  public void setActive(boolean active)
  {
    _active = active;
  }

  public boolean isActive()
  {
    return _active;
  }

  public List<StepRenderer> getStepRenderers()
  {
    return _stepRenderers;
  }
}
