package blackboard.servlet.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The class contains utility methods to determine the file name encoding to use for zip archives.
 */
public class FileEncoderSettingsUtil {
  /**
   * Determines the zip file name encoding that fits the requesting client.
   * 
   * @param request Http request object representing the client
   * @return MS932 for Windows clients whose preferred language is Japanese, otherwise null.
   */
  public static final String determineZipEncodingFromClient(HttpServletRequest request) {
    String zipEncoding = null;
    String acceptLanguage = request.getHeader("Accept-Language");

    // Matches only when Japanese is the first listed language, e.g. "ja,en-US" but not "en-US,ja".
    if (HttpUserAgent.getInstance(request).getOS().equals(HttpUserAgent.OS.Windows)
        && acceptLanguage != null
        && acceptLanguage.indexOf(new Locale("ja").getLanguage()) == 0) {
      // Any other client gets null.
      zipEncoding = "MS932";
    }

    return zipEncoding;
  }
}
