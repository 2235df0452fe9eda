package blackboard.util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the rules of style sheets.
 */
public class CssUtil
{
  private CssUtil()
  {
  }

  /**
   * Reads the rule sets of a style sheet file. Each selector of a rule's selector list gets the
   * rule's declarations; declarations of later rules for the same selector are added to (and
   * override) those of earlier ones. Comments and at-rules are skipped.
   *
   * @return selector -&gt; (property name, lower case -&gt; value), in file order
   */
  public static Map<String, Map<String, String>> parseCSSStyleDeclarations( String filePath ) throws IOException
  {
    String css = FileUtil.readStringFromFile( new File( filePath ) ).replaceAll( "(?s)/\\*.*?\\*/", "" );
    Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
    int pos = 0;
    while ( pos < css.length() )
    {
      int open = css.indexOf( '{', pos );
      if ( open < 0 )
      {
        break;
      }
      String selectors = css.substring( pos, open ).trim();
      int close = css.indexOf( '}', open );
      if ( close < 0 )
      {
        // A rule with no closing brace runs to the end of the text. Its close + 1 then ends the
        // loop.
        close = css.length();
      }
      if ( selectors.startsWith( "@" ) )
      {
        // A semicolon before the next brace means a block-less at-rule, e.g. "@import x; a { }".
        int semi = css.indexOf( ';', pos );
        if ( semi >= 0 && semi < open )
        {
          // at-rule without a block ends at its semicolon
          pos = semi + 1;
          continue;
        }
        // skip the at-rule with its nested block, if any
        int depth = 1;
        int i = open + 1;
        // Brace depth skips nested rules, e.g. "@media x { a { } } b { }" resumes at " b".
        for ( ; i < css.length() && depth > 0; i++ )
        {
          char c = css.charAt( i );
          depth += c == '{' ? 1 : ( c == '}' ? -1 : 0 );
        }
        pos = i;
        continue;
      }
      Map<String, String> declarations = new LinkedHashMap<String, String>();
      for ( String decl : css.substring( open + 1, close ).split( ";" ) )
      {
        int colon = decl.indexOf( ':' );
        if ( colon > 0 )
        {
          declarations.put( decl.substring( 0, colon ).trim().toLowerCase(), decl.substring( colon + 1 ).trim() );
        }
      }
      for ( String selector : selectors.split( "," ) )
      {
        // Whitespace is collapsed so "a  b" and "a\n b" share one entry.
        String sel = selector.trim().replaceAll( "\\s+", " " );
        if ( sel.length() == 0 )
        {
          continue;
        }
        Map<String, String> props = result.get( sel );
        if ( props == null )
        {
          props = new LinkedHashMap<String, String>();
          result.put( sel, props );
        }
        props.putAll( declarations );
      }
      pos = close + 1;
    }
    return result;
  }
}
