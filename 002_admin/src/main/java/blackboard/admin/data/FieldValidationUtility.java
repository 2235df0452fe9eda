package blackboard.admin.data;

import java.util.regex.Pattern;

/**
 * Field checks used by the validate methods of the admin objects.
 */
public class FieldValidationUtility
{
  /**
   * True when the value is allowed: null or empty only if bNullable, and no longer than nMaxLength.
   */
  public static boolean isValidString(String value, boolean bNullable, int nMaxLength)
  {
    // An empty string counts as null: it is valid only when bNullable, whatever nMaxLength is.
    if (value == null || value.length() == 0)
    {
      return bNullable;
    }
    return value.length() <= nMaxLength;
  }

  /**
   * True when any part of the value matches the pattern of forbidden characters.
   */
  public static boolean containsInvalidCharacters(String value, Pattern invalid)
  {
    // Uses find, not matches, so one forbidden character anywhere is enough. Null never contains
    // one.
    return value != null && invalid.matcher(value).find();
  }

  /**
   * True when every character of the value is 7-bit ASCII; null counts as ASCII.
   */
  public static boolean isAscii(String value)
  {
    if (value == null)
    {
      return true;
    }
    for (int i = 0; i < value.length(); i++)
    {
      // Compares UTF-16 chars, so é (233) fails, and so does each half of a surrogate pair.
      if (value.charAt(i) > 127)
      {
        return false;
      }
    }
    return true;
  }
}
