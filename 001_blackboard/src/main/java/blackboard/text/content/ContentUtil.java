package blackboard.text.content;

import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.platform.security.EscapeUtility;
import blackboard.text.html.EmbeddedObject;
import blackboard.util.FileUtil;
import blackboard.util.UrlUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for rendering the files of content items.
 */
public class ContentUtil
{
  /**
   * Entries are lower case and are compared with the lower-cased extension from getType.
   */
  private static final Set<String> IMAGE_TYPES = new HashSet<String>(Arrays.asList("gif", "jpg", "jpeg", "png", "bmp"));
  private static final Set<String> AUDIO_TYPES = new HashSet<String>(Arrays.asList("mp3", "wav", "ogg", "m4a"));
  private static final Set<String> VIDEO_TYPES = new HashSet<String>(Arrays.asList("mp4", "webm", "ogv", "mov", "m4v"));
  private static final Set<String> FLASH_TYPES = new HashSet<String>(Arrays.asList("swf"));

  /**
   * The URL the file of the content item is served from.
   */
  public static String getContentFileUrl(HttpServletRequest request, Content content, ContentFile contentFile)
  {
    return UrlUtil.getContentFileUrl(request, content, contentFile);
  }

  /**
   * Whether a file of this name can be shown inline instead of in a frame.
   */
  public static boolean isValidContentForEmbed(String fileName)
  {
    String ext = getType(fileName);
    return IMAGE_TYPES.contains(ext) || AUDIO_TYPES.contains(ext) || VIDEO_TYPES.contains(ext)
        || FLASH_TYPES.contains(ext);
  }

  /**
   * The HTML showing the file at srcUrl inline, chosen by the file's extension.
   */
  public static EmbeddedObject getEmbedForFile(String srcUrl, String fileName)
  {
    String ext = getType(fileName);
    // Both values are escaped because they are placed inside HTML attributes or element text.
    String src = EscapeUtility.escapeForHTMLAttribute(srcUrl);
    String name = EscapeUtility.escapeForHTMLAttribute(fileName);
    String html;
    if (IMAGE_TYPES.contains(ext))
    {
      html = "<img src=\"" + src + "\" alt=\"" + name + "\">";
    }
    else if (AUDIO_TYPES.contains(ext))
    {
      html = "<audio src=\"" + src + "\" controls=\"controls\">" + name + "</audio>";
    }
    else if (VIDEO_TYPES.contains(ext))
    {
      html = "<video src=\"" + src + "\" controls=\"controls\">" + name + "</video>";
    }
    else
    {
      html = "<object type=\"application/x-shockwave-flash\" data=\"" + src + "\"><param name=\"movie\" value=\""
          + src + "\"></object>";
    }
    return new EmbeddedObject(html);
  }

  private static String getType(String fileName)
  {
    // The English locale keeps the lower-casing locale-independent. For example, "GIF" under a
    // Turkish default would become "gıf" and match nothing.
    return FileUtil.getFileExtension(fileName).toLowerCase(Locale.ENGLISH);
  }
}
