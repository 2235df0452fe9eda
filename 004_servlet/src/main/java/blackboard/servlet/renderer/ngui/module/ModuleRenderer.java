/*
 * Holds the fixed display settings of a single module and writes them into a module template when
 * rendered. The settings are its body HTML, identifiers, title, settings and detach URLs, and
 * flags for editing, collapsing, removal, detaching, reordering and hiding the title. Only the ID,
 * title and reorderable flag can be read back. ModuleColumnRenderer collects instances and renders
 * each one into its column.
 */
package blackboard.servlet.renderer.ngui.module;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class ModuleRenderer extends BaseRenderer
{
  /**
   * Arguments are stored as given, with no null checks. suppressTitle comes before settingsUrl and
   * detachUrl follows detachable, so positional calls must keep this order of mixed strings and
   * booleans.
   */
  public ModuleRenderer(final String bodyHtml, final String id, final String extId, final String title,
                        boolean suppressTitle, final String settingsUrl,  final boolean editable,
                        final boolean collapsible, final boolean collapsed, final boolean removable,
                        boolean detachable, final String detachUrl, final boolean reorderable)
  {
    _bodyHtml = bodyHtml;
    _id = id;
    _title = title;
    _settingsUrl = settingsUrl;
    _editable = editable;
    _collapsible = collapsible;
    _collapsed = collapsed;
    _removable = removable;
    _detachable = detachable;
    _detachUrl = detachUrl;
    _reorderable = reorderable;
    _suppressTitle = suppressTitle;
    _extId = extId;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("module/module.vm");
    template.setParameter("bodyHtml", _bodyHtml);
    template.setParameter("id", _id);
    // The external ID is passed under the lowercase key extid, which differs from the field name,
    // so the template must refer to that key.
    template.setParameter("extid", _extId);
    template.setParameter("title", _title);
    template.setParameter("settingsUrl", _settingsUrl);
    template.setParameter("editable", _editable);
    template.setParameter("collapsible", _collapsible);
    template.setParameter("collapsed", _collapsed);
    template.setParameter("removable", _removable);
    template.setParameter("detachable", _detachable);
    template.setParameter("detachUrl", _detachUrl);
    template.setParameter("reorderable", _reorderable);
    // Every field is set on each call, so one instance can be rendered repeatedly with identical
    // parameters.
    template.setParameter("suppressTitle", _suppressTitle);
    template.evaluate(w);
  }

  public String getId() {
    return _id;
  }

  public String getTitle() {
    return _title;
  }

  public boolean isReorderable() {
    return _reorderable;
  }

  private final String _bodyHtml;
  private final String _id;
  private final String _extId;
  private final String _title;
  private final String _settingsUrl;
  private final String _detachUrl;
  private final boolean _editable;
  private final boolean _collapsible;
  private final boolean _collapsed;
  private final boolean _removable;
  private final boolean _detachable;
  private final boolean _reorderable;
  private final boolean _suppressTitle;
}
