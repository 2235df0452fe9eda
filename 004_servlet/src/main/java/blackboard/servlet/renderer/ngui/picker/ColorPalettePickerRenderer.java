package blackboard.servlet.renderer.ngui.picker;

import blackboard.servlet.data.ColorPaletteBean;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * This class is used to support new style color palette picker.
 *
 */
public class ColorPalettePickerRenderer extends BaseRenderer
{
  /**
   * Renders the color palette picker. The template highlights currentPalette among the palettes
   * list.
   */
  private String _name = "";
  /**
   * The JSON string is passed to the template unchanged. The renderer does no parsing.
   */
  private String _themeExtRefToThemeTypeJson = "";
  private List<ColorPaletteBean> _palettes = null;
  private ColorPaletteBean _currentPalette = null;
  private boolean _showDownloadButton = false;
  private boolean _inStepTag = false;
  
  /**
   * @param name This is the name of the hidden input
   * @param palettes A list of color palettes.
   * @param currentPalette This is the color palette which will be highlighted.
   * @param showDownloadButton
   * @param inStepTag True if the color palette picker is rendered inside a step tag.
   * @param themeExtRefToThemeTypeJson
   */
  public ColorPalettePickerRenderer(String name, List<ColorPaletteBean> palettes, ColorPaletteBean currentPalette, boolean showDownloadButton, boolean inStepTag, String themeExtRefToThemeTypeJson)
  {
    // Every field is replaced by the constructor arguments, so the field initialisers only matter
    // before the constructor runs.
    super();
    this._name = name;
    this._palettes = palettes;
    this._currentPalette = currentPalette;
    this._showDownloadButton = showDownloadButton;
    this._inStepTag = inStepTag;
    this._themeExtRefToThemeTypeJson = themeExtRefToThemeTypeJson;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("picker/colorPalettePicker.vm");
    tagTemplate.setParameter("name", _name);
    tagTemplate.setParameter("themeExtRefToThemeTypeJson", _themeExtRefToThemeTypeJson);
    tagTemplate.setParameter("palettes", _palettes);
    tagTemplate.setParameter("currentPalette", _currentPalette);
    tagTemplate.setParameter("showDownloadButton", _showDownloadButton);
    tagTemplate.setParameter("inStepTag", _inStepTag);
    tagTemplate.evaluate(w);
  }
}
