package blackboard.servlet.renderer.ngui.content;

import blackboard.data.course.CourseSettingCXHelper;
import blackboard.servlet.data.ContentCheckBox;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Renders the content check box list: one check box (or radio button) per content area or tool to
 * include, with the course settings that can be included too.
 */
public class ContentCheckBoxListRenderer extends BaseRenderer
{
  private final List<ContentCheckBox> _checkboxes;
  private final String _formName;
  /** Name of the availability rule option */
  private final String _availabilityRuleName;
  /** Ids of the course menu entries listed */
  private final List<String> _courseTocIdList;
  /** Course settings that can be included, or null */
  private final List<CourseSettingCXHelper.DisplayVO> _subSettings;
  private final boolean _preselectHistoricImportSettings;
  private final boolean _preselectHistoricCopySettings;

  /**
   * Lists are kept by reference and read only when render runs. subSettings may be null.
   */
  public ContentCheckBoxListRenderer(List<ContentCheckBox> checkboxes, String formName,
                                     String availabilityRuleName, List<String> courseTocIdList,
                                     List<CourseSettingCXHelper.DisplayVO> subSettings,
                                     boolean preselectHistoricImportSettings,
                                     boolean preselectHistoricCopySettings)
  {
    _checkboxes = checkboxes;
    _formName = formName;
    _availabilityRuleName = availabilityRuleName;
    _courseTocIdList = courseTocIdList;
    _subSettings = subSettings;
    _preselectHistoricImportSettings = preselectHistoricImportSettings;
    _preselectHistoricCopySettings = preselectHistoricCopySettings;
  }

  @Override
  public void render(Writer w)
  {
    // Both preselect flags go to the template independently, so both may be true at once.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("content/contentCheckBoxList.vm");
    template.setParameter("checkboxes", _checkboxes);
    template.setParameter("formName", _formName);
    template.setParameter("availabilityRuleName", _availabilityRuleName);
    template.setParameter("courseTocIdList", _courseTocIdList);
    template.setParameter("subSettings", _subSettings);
    template.setParameter("preselectHistoricImportSettings", _preselectHistoricImportSettings);
    template.setParameter("preselectHistoricCopySettings", _preselectHistoricCopySettings);
    template.evaluate(w);
  }
}

