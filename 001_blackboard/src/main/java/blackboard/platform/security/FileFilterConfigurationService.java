package blackboard.platform.security;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File filter configuration read from the settings "bbconfig.upload.blocked.mimetypes",
 * "bbconfig.upload.blocked.filetypes", "bbconfig.upload.filtered.mimetypes" and
 * "bbconfig.upload.filtered.filetypes" (comma-separated, case-insensitive). By default nothing is
 * blocked and HTML and SVG content is filtered.
 */
public class FileFilterConfigurationService implements FileFilterConfiguration
{
  /**
   * Holds the one instance. The settings are read once, when it is created, so later changes to
   * the properties are not seen by it.
   */
  private static volatile FileFilterConfigurationService _instance;

  private final Set<String> _blockedMime;
  private final Set<String> _blockedType;
  private final Set<String> _filteredMime;
  private final Set<String> _filteredType;

  private FileFilterConfigurationService()
  {
    // An empty default means nothing is blocked unless the setting lists something.
    _blockedMime = read("bbconfig.upload.blocked.mimetypes", "");
    _blockedType = read("bbconfig.upload.blocked.filetypes", "");
    _filteredMime = read("bbconfig.upload.filtered.mimetypes", "text/html,application/xhtml+xml,image/svg+xml");
    _filteredType = read("bbconfig.upload.filtered.filetypes", "html,htm,xhtml,svg");
  }

  public static FileFilterConfiguration getInstance()
  {
    if (_instance == null)
    {
      _instance = new FileFilterConfigurationService();
    }
    return _instance;
  }

  private static Set<String> read(String key, String defaultValue)
  {
    Set<String> set = new HashSet<String>();
    String value = ConfigurationServiceFactory.getInstance().getBbProperty(key, defaultValue);
    // Entries are trimmed and lowercased, and blank ones are dropped. For example, " Text/HTML ,
    // ,svg" gives {"text/html", "svg"}.
    for (String s : value.split(","))
    {
      if (s.trim().length() > 0)
      {
        // Lowercasing with English rules keeps the result the same whatever the server locale.
        set.add(s.trim().toLowerCase(Locale.ENGLISH));
      }
    }
    return set;
  }

  private static boolean in(Set<String> set, String value)
  {
    // Null never matches, so a null type counts as permitted and as not filtered. Lookups are
    // case-insensitive because both sides are lowercased.
    return value != null && set.contains(value.toLowerCase(Locale.ENGLISH));
  }

  public boolean isUploadPermittedMimeType(String mimeType)
  {
    return !in(_blockedMime, mimeType);
  }

  public boolean isUploadPermittedFileType(String fileType)
  {
    // The file type is compared as a whole word: "html" matches a configured "html", but ".html"
    // does not.
    return !in(_blockedType, fileType);
  }

  public boolean isFilteredMimeType(String mimeType)
  {
    return in(_filteredMime, mimeType);
  }

  public boolean isFilteredFileType(String fileType)
  {
    return in(_filteredType, fileType);
  }
}
