package blackboard.servlet.util;

import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Some helper function for Textbox Tiny MCE provider.
 */
public class TextboxTinyMceUtil
{

  public enum TextboxTinyMceProperty
  {
    textboxParam("textboxParam"),
    helpText("helpText"),
    isDisplayOnly("isDisplayOnly"),
    isLegacy("isLegacy");

    private final String _value;

    TextboxTinyMceProperty(String value)
    {
      _value = value;
    }

    public String getValue()
    {
      return _value;
    }

  }

  public enum MathEditorProperty
  {
    mathEditorParam("mathEditorParam");

    private final String _value;

    MathEditorProperty(String value)
    {
      _value = value;
    }

    public String getValue()
    {
      return _value;
    }
  }

  //Wiris math editor attributes to locate the image url.
  public static final String MATH_IMAGES_DIR = "Math Images";
  private static final String WIRIS_FORMULA = "Wirisformula";
  private static final Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");


  // Mathml has some special characters that would break the content layer.
  // Encoded here to save them, and decoded back when displayed.

  /**
   * Method to encode Mathml data to be persisted into the database. Only reserves the special characters that will
   * break the content layer.
   *
   * @param mathmlData
   * @return a string that has only been encoded with special character list.
   */
  public static String wrsMathmlEncode(String mathmlData)
  {
    // Each special character becomes a named entity marker; the order matters little because no
    // marker contains the characters replaced after it.
    StringBuilder result = new StringBuilder(mathmlData);
    StringUtil.replace(result, "<", "&laquo;");
    StringUtil.replace(result, ">", "&raquo;");
    StringUtil.replace(result, "'", "`");
    StringUtil.replace(result, "\"", "&uml;");

    return result.toString();
  }
  /**
   * Method to decode Mathml data based on the initial encoding. These elements were encoded because they
   * would break the content layer.
   *
   * @param mathmlData
   * @return a Mathml string decoded with special character reservations.
   */
  public static String wrsMathmlDecode(String mathmlData)
  {
    StringBuilder result = new StringBuilder();
    //To handle unicode characters.
    for (int i = 0; i < mathmlData.length(); i++)
    {
      // Every code point above 128 becomes a numeric entity, e.g. a character with code point 945
      // becomes "&#945;". For a surrogate pair the low half is skipped after the full code point.
      if (mathmlData.codePointAt(i) > 128)
      {
        result.append("&#" + mathmlData.codePointAt(i) + ";");
        i += Character.charCount(mathmlData.codePointAt(i)) - 1;
      }
      else
      {
        result.append(mathmlData.charAt(i));
      }
    }

    //Decode the encoded special character list.
    StringUtil.replace(result, "&laquo;", "<");
    StringUtil.replace(result, "&raquo;", ">");
    // Decoding maps the marker back to a double quote only; single quotes use the backtick marker.
    StringUtil.replace(result, "&uml;", "\"");
    StringUtil.replace(result, "&#171;", "<");
    StringUtil.replace(result, "&#187;", ">");
    StringUtil.replace(result, "&#168;", "\"");
    StringUtil.replace(result, "&#167;", "&");
    // A backtick is always turned into a single quote, whether or not it came from encoding.
    StringUtil.replace(result, "`", "'");

    return result.toString();
  }


  /**
   * Compares the source image url in the bodyText to the provided textSrc (wiris formula id), and extract the image
   * directory, specifically for Wiris mathml editor.
   * @param bodyText
   * @param textSrc
   * @param targetCSFolder
   * @return the content system folder path.
   */
  public static String getWirisMathmlImageLocation(String bodyText, String textSrc, String targetCSFolder)
  {
    // Without the formula marker anywhere in the body, no scan is done and the target folder is
    // returned as is.
    if (StringUtil.notEmpty(bodyText) && bodyText.contains(WIRIS_FORMULA))
    {
      Matcher m = pattern.matcher(bodyText);
      while (m.find())
      {
        String token = m.group(0);
        String src = m.group(1);
        // The match is by containment of the image src within textSrc, so the first image whose
        // src appears there decides the result.
        if (StringUtil.notEmpty(token) && textSrc.contains(src))
        {
          // If the formula is not mathml, just save it at the current folder
          if (!token.contains(WIRIS_FORMULA))
          {
            return targetCSFolder;
          }

          // If the formula already exist we can just use its original location
          // Unless it does not exist, in case we will create it
          try
          {
            DocumentManagerEx mgr = ContentSystemServiceExFactory.getInstance()
                    .getDocumentManagerEx();
            try
            {
              // A failed load is taken to mean the folder is absent, and it is then created under
              // the target folder.
              mgr.loadFolder(targetCSFolder + "/" + MATH_IMAGES_DIR);
            }
            catch (Exception e)
            {
              // The "Math Images" folder was never created yet; creating it now
              mgr.createFolder(targetCSFolder, MATH_IMAGES_DIR);
            }
            // Otherwise, we store it in the dedicated folder used for storing Wiris Math Images
            return targetCSFolder + "/" + MATH_IMAGES_DIR;
          }
          catch (Exception e)
          {
            // On any content system failure the error is logged and scanning continues with the
            // next image; if none succeeds the target folder is returned.
            LogServiceFactory.getInstance().logError("Unable to create wiris mathml image location to persist", e);
          }
        }
      }
    }
    return targetCSFolder;
  }

}
