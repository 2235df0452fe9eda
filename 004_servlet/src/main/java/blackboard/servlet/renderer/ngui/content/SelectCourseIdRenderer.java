package blackboard.servlet.renderer.ngui.content;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders a course id field, with its browse controls, for picking one or more courses.
 */
public class SelectCourseIdRenderer extends BaseRenderer
{
  /** Name of the course id field */
  private final String _tfName;
  private final String _label;
  private final boolean _useDomains;
  private final boolean _selectMultiple;
  private final String _sourceType;
  private final String _courseType;
  private final boolean _fromControlPanel;
  private final boolean _isRequired;
  private final boolean _isReadOnly;
  private final String _tfValue;
  /** Input type of the field (text or hidden) */
  private final String _fieldType;
  private final String _browseHtml;

  /** Which cross-listed courses the course search shows. */
  private String _crossListFilterMode = "";
  /** External id of a course the course search leaves out, or empty. */
  private String _excludeCourseId = "";

  /**
   * Only the constructor values are required; the cross-list filter and excluded course default to
   * empty strings.
   */
  public SelectCourseIdRenderer(String tfName, String label, boolean useDomains, boolean selectMultiple,
                                String sourceType, String courseType, boolean fromControlPanel,
                                boolean isRequired, boolean isReadOnly, String tfValue, String fieldType,
                                String browseHtml)
  {
    _tfName = tfName;
    _label = label;
    _useDomains = useDomains;
    _selectMultiple = selectMultiple;
    _sourceType = sourceType;
    _courseType = courseType;
    _fromControlPanel = fromControlPanel;
    _isRequired = isRequired;
    _isReadOnly = isReadOnly;
    _tfValue = tfValue;
    _fieldType = fieldType;
    _browseHtml = browseHtml;
  }

  /**
   * Optional. Without a call the template gets an empty string, not null.
   */
  public void setCrossListFilterMode(String crossListFilterMode)
  {
    _crossListFilterMode = crossListFilterMode;
  }

  /**
   * Optional. Without a call the template gets an empty string, not null.
   */
  public void setExcludeCourseId(String excludeCourseId)
  {
    _excludeCourseId = excludeCourseId;
  }

  @Override
  public void render(Writer w)
  {
    // Each render reads the current setter values, so a setter called between renders changes the
    // next output.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("content/selectCourseId.vm");
    template.setParameter("tfName", _tfName);
    template.setParameter("label", _label);
    template.setParameter("useDomains", _useDomains);
    template.setParameter("selectMultiple", _selectMultiple);
    template.setParameter("sourceType", _sourceType);
    template.setParameter("courseType", _courseType);
    template.setParameter("fromControlPanel", _fromControlPanel);
    template.setParameter("isRequired", _isRequired);
    template.setParameter("isReadOnly", _isReadOnly);
    template.setParameter("tfValue", _tfValue);
    template.setParameter("fieldType", _fieldType);
    template.setParameter("browseHtml", _browseHtml);
    template.setParameter("crossListFilterMode", _crossListFilterMode);
    template.setParameter("excludeCourseId", _excludeCourseId);
    template.evaluate(w);
  }
}

