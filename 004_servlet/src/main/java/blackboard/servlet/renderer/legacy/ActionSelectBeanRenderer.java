/*
 * Renders a legacy action select control from the legacyActionSelectBean template. It gets a
 * title, link, target, alignment flag, option groups, plain options and a selected index. Each
 * value goes to the template under its own key. The index is passed twice, once as a number and
 * once as a text id.
 */
package blackboard.servlet.renderer.legacy;

import blackboard.servlet.data.ActionOption;
import blackboard.servlet.data.ActionOptionGroup;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

public class ActionSelectBeanRenderer extends BaseRenderer
{
  private final String _title;
  private final String _href;
  private String _imgUrl;
  private final String _target;
  private final boolean _rightAlign;
  private final List<ActionOptionGroup> _optionGroups;
  private final List<ActionOption> _options;
  private final int _selectIndex;

  public ActionSelectBeanRenderer(String title, String href, String target, boolean rightAlign, List<ActionOptionGroup> optionGroups, List<ActionOption> options, int index)
  {
    _title = title;
    _href = href;
    _target = target;
    _rightAlign = rightAlign;
    // The constructor keeps the caller's list objects, not copies. Changes the caller makes before
    // render show up in the output.
    _optionGroups = optionGroups;
    _options = options;
    _selectIndex = index;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/actionmenu/legacyActionSelectBean.vm");
    template.setParameter("title", _title);
    template.setParameter("href", _href);
    template.setParameter("target", _target);
    template.setParameter("imgUrl", _imgUrl);
    template.setParameter("rightAlign", _rightAlign);
    template.setParameter("optionGroups", _optionGroups);
    template.setParameter("options", _options);
    template.setParameter("selectIndex", _selectIndex);
    // For example, index 2 gives the text select2, while selectIndex carries the number 2.
    template.setParameter("selectIndexText", "select" + _selectIndex);
    
    template.evaluate(w);
  }

}
