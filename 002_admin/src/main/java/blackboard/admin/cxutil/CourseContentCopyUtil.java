/*
 * Rewrites ids shaped like "_12_1" inside a string, using a map from old to new ids. The text
 * variant replaces any mapped id wherever it occurs, while the file variant replaces it only where
 * a path separator comes right before it. For example, on Linux with "_12_1" mapped to "_34_1",
 * "/files/_12_1/a.txt" becomes "/files/_34_1/a.txt".
 */
package blackboard.admin.cxutil;

import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CourseContentCopyUtil
{
  /**
   * group(0) is the whole token, such as "_12_1", and that token is the map key.
   */
  private static final Pattern IDMATCHER = Pattern.compile("_(\\d+)_(\\d+)");
  
  public static String resolveTextBasedMapping(Map<String, String> map, String src)
  {
    if (map == null || src == null)
    {
      return src;
    }
    
    Matcher matches = getIdMatches(src);
    String value = null;
    // The matcher scans the original text, so replacements made in src do not shift or restart the
    // search.
    while (matches.find())
    {
      value = map.get(matches.group(0));
      
      // Unable to replace it
      if (value == null)
      {
        continue;
      }
      src = StringUtil.replace(src, matches.group(0), value);
    }
    
    return src;
  }
  
  public static String resolveFileBasedMapping(Map<String, String> map, String src)
  {
    if (map == null || src == null)
    {
      return src;
    }
    
    Matcher matches = getIdMatches(src);
    String value = null;
    String key = null;
    while (matches.find())
    {
      value = map.get(matches.group(0));
      
      // Unable to replace it
      if (value == null)
      {
        continue;
      }
      
      // On Windows the key is two separator characters followed by the id, so only ids after a
      // doubled backslash are rewritten.
      if (PlatformUtil.osIsWindows())
      {
        key = File.separator + File.separator + matches.group(0);
        value = File.separator + File.separator + value;
      }
      else
      {
        key = File.separator + matches.group(0);
        value = File.separator + value;
      }
      src = StringUtil.replace(src, key, value);
    }
    
    return src;
  }

  private static Matcher getIdMatches(String text)
  {
    Matcher m = null;
    try
    {
      m = IDMATCHER.matcher(text);
    }
    catch (PatternSyntaxException pse)
    {
    }
    return m;
  }

}
