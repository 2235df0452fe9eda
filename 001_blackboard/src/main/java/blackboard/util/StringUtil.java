package blackboard.util;

import blackboard.base.FormattedText;

import java.util.Collection;
import java.util.Iterator;

/**
 * Null-safe helpers for working with strings.
 */
public class StringUtil
{
  public static final String EMPTY_STRING = "";

  private StringUtil()
  {
  }

  /**
   * @return true if the given text is null or has no characters.
   */
  public static boolean isEmpty( CharSequence str )
  {
    return str == null || str.length() == 0;
  }

  /**
   * @return true if the given text is not null and has at least one character.
   */
  public static boolean notEmpty( CharSequence str )
  {
    return !isEmpty( str );
  }

  /**
   * @return true if the formatted text is null or its text is null or empty.
   */
  public static boolean isEmpty( FormattedText text )
  {
    // Unlike isEmptyEx, text made only of whitespace counts as not empty.
    return text == null || isEmpty( text.getText() );
  }

  /**
   * @return true if the formatted text is null or its text is empty or only whitespace.
   */
  public static boolean isEmptyEx( FormattedText text )
  {
    // Whitespace-only text counts as empty here, e.g. "  ".
    return text == null || text.getText() == null || text.getText().trim().length() == 0;
  }

  /**
   * @return true if the formatted text is not null and holds some text.
   */
  public static boolean notEmpty( FormattedText text )
  {
    return text != null && notEmpty( text.getText() );
  }

  /**
   * Null-safe equality: two nulls are equal.
   */
  public static boolean isEqual( String s1, String s2 )
  {
    return s1 == null ? s2 == null : s1.equals( s2 );
  }

  /**
   * Null-safe case-insensitive equality: two nulls are equal.
   */
  public static boolean isEqualIgnoreCase( String s1, String s2 )
  {
    return s1 == null ? s2 == null : s1.equalsIgnoreCase( s2 );
  }

  /**
   * @return str, or defaultValue when str is null.
   */
  public static String valueOf( String str, String defaultValue )
  {
    return str == null ? defaultValue : str;
  }

  /**
   * @return obj.toString(), or defaultValue when obj is null.
   */
  public static String valueOf( Object obj, String defaultValue )
  {
    return obj == null ? defaultValue : obj.toString();
  }

  /**
   * @return str trimmed, or null when str is null.
   */
  public static String trim( String str )
  {
    return str == null ? null : str.trim();
  }

  /**
   * @return true if both are non-null and str contains searchStr.
   */
  public static boolean contains( String str, String searchStr )
  {
    return str != null && searchStr != null && str.contains( searchStr );
  }

  /**
   * @return the index of searchStr in str regardless of case, or -1 (also when either is null).
   */
  public static int indexOfIgnoreCase( String str, String searchStr )
  {
    if ( str == null || searchStr == null )
    {
      return -1;
    }
    int len = searchStr.length();
    // The bound keeps each compared region inside str. An empty searchStr matches at 0.
    for ( int i = 0; i + len <= str.length(); i++ )
    {
      if ( str.regionMatches( true, i, searchStr, 0, len ) )
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Replaces every occurrence of oldStr in str by newStr (literally, no regular expression).
   *
   * @return the new string; str itself when str or oldStr is null or empty.
   */
  public static String replace( String str, String oldStr, String newStr )
  {
    // str itself is returned, so null stays null. An empty oldStr would match at every position.
    if ( isEmpty( str ) || isEmpty( oldStr ) )
    {
      return str;
    }
    StringBuilder sb = new StringBuilder( str );
    replace( sb, oldStr, newStr );
    return sb.toString();
  }

  /**
   * Replaces, in place, every occurrence of oldStr in the buffer by newStr.
   *
   * @return the given buffer.
   */
  public static StringBuilder replace( StringBuilder sb, String oldStr, String newStr )
  {
    if ( sb == null || isEmpty( oldStr ) )
    {
      return sb;
    }
    // A null newStr deletes the occurrences.
    String with = newStr == null ? EMPTY_STRING : newStr;
    int idx = sb.indexOf( oldStr );
    while ( idx >= 0 )
    {
      sb.replace( idx, idx + oldStr.length(), with );
      // The search resumes after the inserted text, so newStr is never rescanned. Replacing "a"
      // with "aa" in "aa" gives "aaaa", not an endless loop.
      idx = sb.indexOf( oldStr, idx + with.length() );
    }
    return sb;
  }

  /**
   * Joins the string forms of the items, separated by delimiter.
   */
  public static String join( Collection<?> items, String delimiter )
  {
    if ( items == null )
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for ( Iterator<?> it = items.iterator(); it.hasNext(); )
    {
      // Null items are appended as "null". An empty collection gives "".
      sb.append( it.next() );
      if ( it.hasNext() )
      {
        sb.append( delimiter );
      }
    }
    return sb.toString();
  }

  /**
   * Joins the string forms of the items, separated by delimiter.
   */
  public static String join( Object[] items, String delimiter )
  {
    return items == null ? null : join( java.util.Arrays.asList( items ), delimiter );
  }

  /**
   * Removes one pair of double or single quotes around the string, if present.
   */
  public static String stripEnclosingQuotes( String str )
  {
    if ( str != null && str.length() >= 2 )
    {
      char first = str.charAt( 0 );
      // Both ends must be the same quote character. "\"\"" gives "", and a single quote character
      // alone is returned unchanged.
      if ( ( first == '"' || first == '\'' ) && str.charAt( str.length() - 1 ) == first )
      {
        return str.substring( 1, str.length() - 1 );
      }
    }
    return str;
  }

  /**
   * Cuts str to at most maxLength characters.
   */
  public static String truncate( String str, int maxLength )
  {
    return truncate( str, maxLength, false );
  }

  /**
   * Cuts str to at most maxLength characters; with addEllipsis, a cut string ends in "..."
   * (which counts towards maxLength).
   */
  public static String truncate( String str, int maxLength, boolean addEllipsis )
  {
    return truncateString( str, maxLength, addEllipsis ? "..." : EMPTY_STRING );
  }

  /**
   * Cuts str to at most maxLength characters.
   */
  public static String truncateString( String str, int maxLength )
  {
    return truncateString( str, maxLength, EMPTY_STRING );
  }

  /**
   * Cuts str so that it, with suffix appended when cut, is at most maxLength characters long.
   */
  public static String truncateString( String str, int maxLength, String suffix )
  {
    // Null, and any string within maxLength, come back unchanged and without a suffix.
    if ( str == null || str.length() <= maxLength )
    {
      return str;
    }
    String end = suffix == null ? EMPTY_STRING : suffix;
    // The suffix takes room from maxLength, e.g. "abcdefghij" with 5 and "..." keeps 2 characters
    // and gives "ab...".
    int keep = Math.max( 0, maxLength - end.length() );
    // When the suffix is at least maxLength long, the plain cut is returned without it, e.g. 3
    // with "..." gives "abc". A negative maxLength gives "".
    if ( keep == 0 )
    {
      return str.substring( 0, Math.max( 0, maxLength ) );
    }
    return str.substring( 0, keep ) + end;
  }
}
