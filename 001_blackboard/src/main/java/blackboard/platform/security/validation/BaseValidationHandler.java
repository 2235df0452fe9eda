package blackboard.platform.security.validation;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Input validation used when no validation handler extension is installed: conservative
 * whitelist patterns.
 */
public class BaseValidationHandler implements ValidationHandler
{
  /**
   * Allows '.', '/', '\', ':' and spaces, so separators and drive letters pass. ".." is rejected
   * separately in isValidDirectoryPath.
   */
  private static final Pattern DIRECTORY = Pattern.compile("^[\\w\\-./\\\\: ]+$");
  private static final Pattern FILENAME = Pattern.compile("^[\\w\\-. ()]+$");
  /**
   * 32 hex digits in groups of 8-4-4-4-12, with the hyphens optional. Both the hyphenated form and
   * the plain 32-digit form match.
   */
  private static final Pattern GUID = Pattern.compile("^[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}$");
  /**
   * "-12.5" and "7" match; "+1", ".5" and "1e3" do not.
   */
  private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?$");
  /**
   * The empty string matches.
   */
  private static final Pattern SAFE_TEXT = Pattern.compile("^[^<>\"'%;()&+\\\\]*$");
  private static final Pattern SAFE_PARAMETER = Pattern.compile("^[\\w\\-.,: ]*$");
  /**
   * The (?i) applies only to the direction, so "name Desc" matches. Exactly one space may separate
   * the field from the direction.
   */
  private static final Pattern SORT_BY = Pattern.compile("^[\\w.]+( (?i)(asc|desc))?$");
  /**
   * For example, "_123_1" matches.
   */
  private static final Pattern PK_ID = Pattern.compile("^_\\d+_\\d+$");
  private static final Pattern EMAIL = Pattern.compile("^[\\w.%+\\-']+@[\\w.\\-]+\\.[A-Za-z]{2,}$");
  private static final Pattern URL = Pattern.compile("^(https?|ftp)://[^\\s<>\"]+$");
  private static final Pattern LOCAL_URL = Pattern.compile("^/[^\\s<>\"]*$");
  private static final Pattern ROLE_ID = Pattern.compile("^[\\w\\-]+$");

  /**
   * A null input never matches.
   */
  private static boolean matches(Pattern p, String input)
  {
    return input != null && p.matcher(input).matches();
  }

  private static boolean matches(Pattern p, String input, int maxLength)
  {
    // The length is checked only after the match, so a null input is rejected before length() is
    // reached.
    return matches(p, input) && input.length() <= maxLength;
  }

  /**
   * The ".." test also rejects names such as "a..b".
   */
  public boolean isValidDirectoryPath(String path) { return matches(DIRECTORY, path) && !path.contains(".."); }
  public boolean isValidFilename(String filename) { return matches(FILENAME, filename) && !filename.contains(".."); }
  public boolean isValidGuid(String input) { return matches(GUID, input); }
  public boolean isValidNumber(String input) { return matches(NUMBER, input); }
  public boolean isValidNumber(String input, int maxLength) { return matches(NUMBER, input, maxLength); }
  public boolean isValidSafeText(String input) { return matches(SAFE_TEXT, input); }
  public boolean isValidSafeText(String input, int maxLength) { return matches(SAFE_TEXT, input, maxLength); }
  public boolean isValidSafeParameter(String input) { return matches(SAFE_PARAMETER, input); }
  public boolean isValidSafeParameter(String input, int maxLength) { return matches(SAFE_PARAMETER, input, maxLength); }
  public boolean isValidSortBy(String input) { return matches(SORT_BY, input); }
  public boolean isValidPkId(String pkId) { return matches(PK_ID, pkId); }
  public boolean isValidEmail(String email) { return matches(EMAIL, email); }
  public boolean isValidURL(String url) { return matches(URL, url); }
  public boolean isValidRoleId(String roleId) { return matches(ROLE_ID, roleId); }

  public boolean isValidEnumeratedType(Enum<?> input, String typeName)
  {
    // getDeclaringClass keeps constants that have their own bodies comparable to the enum's name.
    return input != null && input.getDeclaringClass().getSimpleName().equals(typeName);
  }

  /** A local URL starts with '/'; unless validation of extended characters is skipped, it must be ASCII. */
  public boolean isValidLocalURL(String input, String skipValidationForExtendedCharacters)
  {
    // LOCAL_URL alone would accept "//" and "/\", so those starts are rejected here. "/" on its
    // own passes.
    if (!matches(LOCAL_URL, input) || input.startsWith("//") || input.startsWith("/\\"))
    {
      return false;
    }
    // Only "true", in any case, skips the ASCII check; null or any other text requires every char
    // to be below 128.
    return Boolean.parseBoolean(skipValidationForExtendedCharacters) || input.chars().allMatch(c -> c < 128);
  }

  public boolean isValidUntrustedText(String input)
  {
    // Only a "<script" substring, in any case, is rejected; all other text passes.
    return input != null && !input.toLowerCase().contains("<script");
  }

  public boolean isValidListItem(String item, List<String> validList)
  {
    return item != null && validList != null && validList.contains(item);
  }

  /** Keys name the patterns above ("SafeText", "Email", ...); an unknown key fails. */
  public boolean isValidInput(String input, String key)
  {
    // The key also serves as the name; the name never affects the result.
    return isValidInput(input, key, key, Integer.MAX_VALUE);
  }

  public boolean isValidInput(String input, String key, String name)
  {
    return isValidInput(input, key, name, Integer.MAX_VALUE);
  }

  public boolean isValidInput(String input, String key, String name, int maxSize)
  {
    // The size limit is checked before dispatch. Integer.MAX_VALUE from the shorter overloads
    // means no limit.
    if (input == null || input.length() > maxSize || key == null)
    {
      return false;
    }
    // Keys are case-sensitive: "email" falls to the default and fails.
    switch (key)
    {
      case "DirectoryPath": return isValidDirectoryPath(input);
      case "Filename": return isValidFilename(input);
      case "Guid": return isValidGuid(input);
      case "Number": return isValidNumber(input);
      case "SafeText": return isValidSafeText(input);
      case "SafeParameter": return isValidSafeParameter(input);
      case "SortBy": return isValidSortBy(input);
      case "PkId": return isValidPkId(input);
      case "Email": return isValidEmail(input);
      case "URL": return isValidURL(input);
      case "RoleId": return isValidRoleId(input);
      default: return false;
    }
  }
}
