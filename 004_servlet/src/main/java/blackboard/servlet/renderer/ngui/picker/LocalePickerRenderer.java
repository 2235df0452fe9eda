/*
 * Renders a language selection control by filling "picker/localePicker.vm" with the target URL,
 * the option list and display flags, then evaluating it into the given Writer. The constructor
 * stores the values and replaces a null option list with an empty one. The localized labels and
 * the alignment are looked up on each render call.
 */
package blackboard.servlet.renderer.ngui.picker;

import blackboard.platform.intl.LocalizationUtil;
import blackboard.servlet.data.LocalePickerOption;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.util.TagUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class LocalePickerRenderer extends BaseRenderer
{
  private final String _targetUrl;
  private final boolean _hasOptionsMoreThanOne;
  private final int _iSize;
  private final boolean _isInline;
  /**
   * Never null after construction; a supplied list is stored by reference, not copied.
   */
  private List<LocalePickerOption> _optionList;
  private final String _script;
  private final boolean _isReadOnly;

  public LocalePickerRenderer(String targetUrl, boolean hasOptionsMoreThanOne, int iSize, boolean isInline, List<LocalePickerOption> optionList,
                              String script, boolean isReadOnly)
  {
    _targetUrl = targetUrl;
    _hasOptionsMoreThanOne = hasOptionsMoreThanOne;
    _iSize = iSize;
    _isInline = isInline;
    // A null option list becomes an empty ArrayList, so the template always gets a list to
    // iterate.
    if (optionList == null)
    {
      _optionList = new ArrayList<LocalePickerOption>();
    }
    else
    {
      _optionList = optionList;
    }
    _script = script;
    _isReadOnly = isReadOnly;
  }

  @Override
  public void render(Writer w)
  {
    // Uses the alignment opposite to the current text direction, as TagUtil resolves it, and
    // passes it as "align".
    String align = TagUtil.getAlignAttrValue(TagUtil.RelativeAlignment.INVERSE);
    String chooseLanguageLabel = LocalizationUtil.getBundleString("navigation", "portal.locale.label"); // i18n
    String availableLanguagesLabel;
    // Inline pickers get their own "gateway.available.languages" label; otherwise both label
    // parameters carry the same "portal.locale.label" text.
    if (_isInline)
    {
      availableLanguagesLabel = LocalizationUtil.getBundleString("navigation", "gateway.available.languages"); // i18n
    }
    else
    {
      availableLanguagesLabel = chooseLanguageLabel;
    }
    String noLocaleLabel = LocalizationUtil.getBundleString("navigation", "no.locale.label"); // i18n

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("picker/localePicker.vm");

    template.setParameter("targetUrl", _targetUrl);
    template.setParameter("hasOptionsMoreThanOne", _hasOptionsMoreThanOne);
    // The constructor's iSize reaches the template under the name "selectSize".
    template.setParameter("selectSize", _iSize);
    template.setParameter("isInline", _isInline);
    template.setParameter("chooseLanguageLabel", chooseLanguageLabel);
    template.setParameter("availableLanguagesLabel", availableLanguagesLabel);
    template.setParameter("noLocaleLabel", noLocaleLabel);
    template.setParameter("optionList", _optionList);
    template.setParameter("script", _script);
    template.setParameter("align", align);
    template.setParameter("isReadOnly", _isReadOnly);

    template.evaluate(w);
  }

}
