package blackboard.servlet.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the Symbol font in formatted text: text set in &lt;font face="Symbol"&gt; relies on the
 * Symbol font mapping Latin letters to Greek ones, which browsers no longer apply. The parser
 * replaces such font tags by their content with the letters turned into the Unicode Greek letters
 * they stand for.
 */
public class SymbolParser
{
  /**
   * Quotes around the face are optional and case is ignored. The lazy group stops at the first
   * closing font tag, and DOTALL lets it span lines.
   */
  private static final Pattern SYMBOL_FONT = Pattern.compile( "<font\\s+face\\s*=\\s*[\"']?symbol[\"']?\\s*>(.*?)</font>",
                                                              Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

  /** The Symbol font glyphs of the letters A-Z and a-z. */
  private static final String UPPER = "\u0391\u0392\u03A7\u0394\u0395\u03A6\u0393\u0397\u0399\u03D1\u039A\u039B\u039C"
                                      + "\u039D\u039F\u03A0\u0398\u03A1\u03A3\u03A4\u03A5\u03C2\u03A9\u039E\u03A8\u0396";
  /**
   * Each table holds 26 glyphs indexed by the letter's offset from 'A' or 'a', so 'c' picks the
   * third.
   */
  private static final String LOWER = "\u03B1\u03B2\u03C7\u03B4\u03B5\u03C6\u03B3\u03B7\u03B9\u03D5\u03BA\u03BB\u03BC"
                                      + "\u03BD\u03BF\u03C0\u03B8\u03C1\u03C3\u03C4\u03C5\u03D6\u03C9\u03BE\u03C8\u03B6";

  private final String _text;

  public SymbolParser( String text )
  {
    _text = text;
  }

  /**
   * @return the text with every Symbol font tag replaced by its content in Greek letters
   */
  public String handleSymbols()
  {
    // Skips the regex when the word is absent; null comes back unchanged.
    if ( _text == null || _text.toLowerCase().indexOf( "symbol" ) < 0 )
    {
      return _text;
    }
    Matcher m = SYMBOL_FONT.matcher( _text );
    StringBuffer result = new StringBuffer();
    while ( m.find() )
    {
      // quoteReplacement stops a '$' or '\' in the converted content from being read as a group
      // reference or escape.
      m.appendReplacement( result, Matcher.quoteReplacement( toGreek( m.group( 1 ) ) ) );
    }
    m.appendTail( result );
    return result.toString();
  }

  /**
   * Converts the letters outside of markup (tags and entities) to their Symbol font glyphs.
   */
  private static String toGreek( String s )
  {
    StringBuilder sb = new StringBuilder( s.length() );
    boolean inTag = false;
    boolean inEntity = false;
    for ( char c : s.toCharArray() )
    {
      // Letters inside tags and entities are copied as they are, so the markup keeps working.
      if ( c == '<' )
      {
        inTag = true;
      }
      else if ( c == '>' )
      {
        inTag = false;
      }
      else if ( c == '&' && !inTag )
      {
        inEntity = true;
      }
      else if ( c == ';' )
      {
        inEntity = false;
      }
      else if ( !inTag && !inEntity )
      {
        if ( c >= 'A' && c <= 'Z' )
        {
          c = UPPER.charAt( c - 'A' );
        }
        else if ( c >= 'a' && c <= 'z' )
        {
          c = LOWER.charAt( c - 'a' );
        }
      }
      sb.append( c );
    }
    return sb.toString();
  }
}
