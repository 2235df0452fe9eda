package blackboard.platform.tinymce;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The TinyMCE based text editor.
 */
public interface TinyMceService
{
  /**
   * The URL the editor's scripts are served under, ending with "/".
   */
  public String getBaseUrl();

  /**
   * Whether HTML typed in the editor is validated when submitted.
   */
  public boolean isAutoValidateHtmlOn();

  /**
   * The editor configuration for the given settings; the entry "TINYMCE_SETTING" holds the text box
   * tag being rendered.
   */
  public Properties generateTinyMceConfig(Map<String, Object> param) throws Exception;

  /**
   * Replaces the MathML in the text by images of the formulas.
   */
  public String getImageForMathml(String text, HttpServletRequest request) throws Exception;
}
