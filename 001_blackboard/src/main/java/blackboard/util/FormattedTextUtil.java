package blackboard.util;

import blackboard.base.FormattedText;

/**
 * Helpers for FormattedText values.
 */
public class FormattedTextUtil
{
  private FormattedTextUtil()
  {
  }

  /**
   * Null-safe inequality: true when exactly one is null, or both are set and differ in text or type.
   */
  public static boolean notEqual( FormattedText ft1, FormattedText ft2 )
  {
    // Two nulls are equal. Otherwise the check uses FormattedText.equals.
    return ft1 == null ? ft2 != null : !ft1.equals( ft2 );
  }
}
