package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.Arrays;

/**
 * The Lesson is a learning unit content folder
 *
 */
@PublicAPI
public class Lesson extends ContentFolder
{
  private static final long serialVersionUID = 5011207924407144173L;
  
  /* Data Type definition */
  public static final DataType DATA_TYPE = new DataType(Lesson.class);
  
  // Extended data keys
  private static final String HIERARCHY_DISPLAY = "HierarchyDisplay";
  private static final String SHOULD_HIDE_TOC = "ShouldHideToc";
  
  
  /**
   * Enumeration to govern the hierarchical numbering for the Lesson's TOC
   */
  public static enum HierarchyDisplay
  {
    None,
    Letter,
    Mixed,
    Number,
    RomanNumeral;

    /**
      *  Return the default hierarchy display for a learning unit
      */
    public static HierarchyDisplay getDefault()
    {
      return HierarchyDisplay.None;
    }
    
    /**
     *  Get the name of the hierarchy display
     *  @return the name for the display option
     */
    public String getName()
    {
      return name();
    }

    /**
     * counters hold one value per nesting level, with the current item last; only Number uses the
     * outer levels.
     */
    public String render(int[] counters)
    {
      switch( this )
      {
        case Number :
          return renderAsNumbers( counters );
        case None :
          return "";
        case Letter :
          return renderAsLetters( counters );
        case RomanNumeral :
          return renderAsRomanNumerals( counters );
        case Mixed :
          return renderAsMixed( counters );
          default :
            throw new RuntimeException( "Unrecognized hierarchy display" );
      }
    }
    
    //Internal Utility Methods
    private String renderAsNumbers( int[] counters ){
      String str = ""; 
      BbResourceBundle bundle = BundleManagerFactory.getInstance()
                                        .getBundle("common");
      for( int counter:counters )
      {
        // Levels are joined through the "common.pair.period" pattern, so {2, 3} renders as 2
        // followed by 3 in that pattern.
        if( str.length() > 0 )
          str = bundle.getString("common.pair.period", str, String.valueOf(counter));
        else
          str = String.valueOf(counter);
      }
      return str;
    }
    private String renderAsLetters( int[] counters ){
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
      String ALPHABET = bundle.getString("learningunit.toc.outline.alphabet");
      
      // Values start at 1; with a 26-letter alphabet, 3 gives one letter "c", 26 gives one last
      // letter, 28 gives "bb" and 52 gives the last letter twice.
      int value = counters[counters.length-1];
      char[] chars = null;
      //figure out remainder and quotient
      int quotient = value / ALPHABET.length();
      int remainder = value % ALPHABET.length();
      
      if( quotient == 0 )
      {
        //single character case, 1 -> a
        chars = new char[]{ ALPHABET.charAt(remainder-1) };
      }
      else 
      {
        if( remainder == 0 )
        {
          //repeating case: the last letter, once per full pass through the alphabet
          chars = new char[quotient];
          Arrays.fill( chars, ALPHABET.charAt(ALPHABET.length()-1) ); 

        }
        else
        {
          //n+1 repeating case: the letter for the remainder, one more time than full passes
          chars = new char[quotient+1];
          Arrays.fill( chars, ALPHABET.charAt(remainder-1) );
        }
      }
      
      // Top level keeps the alphabet's case from the bundle; nested levels are lowercased.
      if( counters.length == 1 )
        return new String(chars);
      else
        return new String(chars).toLowerCase();      
    }
    
    private static final String[] NUMERAL = 
      { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
    private static final int[] DECIMAL = 
      { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
    /**
     * Greedy subtraction from the largest value, e.g. 1994 gives M, CM, XC, IV; 0 yields an empty
     * string.
     */
    private String renderAsRomanNumerals( int[] counters ){
      int value = counters[counters.length-1];
      StringBuilder str = new StringBuilder();
      
      for( int i = 0; i < DECIMAL.length; i++ )
      {
        while( value >= DECIMAL[i] )
        {
          str.append(NUMERAL[i]);
          value -= DECIMAL[i];
        }
        
        if( value == 0 ) 
          break;
      } 
      if( counters.length == 1 )
        return str.toString();
      else
        return str.toString().toLowerCase();
    }    
    
    private String renderAsMixed( int[] counters ){
      String str = null;
      
      // Only the current counter is passed, so each renderer treats it as top level; lowercasing
      // for nested levels is done at the end of this method.
      int[] value = { counters[counters.length-1] };
      
      // Styles cycle by depth: depth 1 Roman, 2 letters, 3 numbers, then Roman again at depth 4.
      int marker = counters.length % 3;
      if( marker == 1 ){
        str =  renderAsRomanNumerals(value);
      }
      else if( marker == 2 ){
        str = renderAsLetters( value );
      }
      else {
        str = renderAsNumbers( value );
      }
     return counters.length > 1 ? str.toLowerCase() : str; 
    }  
    
  } // HierarchyDisplay
  
  public Lesson()
  {
    super();
    // Lesson flags and handle live in the attributes, and the default hierarchy display is written
    // to extended data at construction.
    _bbAttributes.setBoolean( "IsLesson", true );
    _bbAttributes.setBoolean( "IsSequential", false );
    _bbAttributes.setString( "ContentHandler",
                             ContentHandlerInfo.LearningUnit.getHandle() );
    setHierarchyDisplay(HierarchyDisplay.getDefault());
  }
  
  /**
   * Learning Units cannot contain other learning units.
   */
  @Override
  public boolean acceptsType(String handler)
  {
    // Only a nested learning unit is refused; every other handler is accepted.
    if( ContentHandlerInfo.LearningUnit.getHandle().equals( handler ) )
      return false;
    
    return true;
  }
  
  /**
   * Returns the data type for a Lesson.
   *
   * @return the Lesson data type metadata object
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  

  /**
   * Gets the type name for the Lesson content type.
   *
   * @return Returns the content type name, always ContentHandlerInfo.LearningUnit.getHandle().
   */
  @Override
  public String getContentHandler()
  {
    return ContentHandlerInfo.LearningUnit.getHandle();
  }
  
  /**
   * A Lesson is always a lesson.
   * 
   * @return always returns true
   */
  @Override
  public boolean getIsLesson()
  {
    return true;
  }

  /** 
   * Determines if the table of contents should be hidden
   */
  public boolean getShouldHideToc()
  {
    // A missing value or any text other than "true" (ignoring case and surrounding spaces) reads
    // as false.
    String str = getExtendedData().getValue( SHOULD_HIDE_TOC );
    if ( str != null )
      return Boolean.valueOf(str.trim());
    else
      return false;
  }
  
  /** 
   * Sets whether the table of contents should be hidden
   */
  public void setShouldHideToc(boolean shouldHideToc)
  {
    getExtendedData().setValue( SHOULD_HIDE_TOC, String.valueOf(shouldHideToc) );
  }

  public HierarchyDisplay getHierarchyDisplay()
  {
    String str = getExtendedData().getValue( HIERARCHY_DISPLAY );
    
    if ( str != null )
    {
      try 
      {
       // An unrecognised stored name falls back to the default instead of failing.
       return HierarchyDisplay.valueOf( str );
      } catch (Exception e){}
    }
    return HierarchyDisplay.getDefault();
  }
  public void setHierarchyDisplay( HierarchyDisplay display )
  {
    // Null is stored as the default, so the stored value is always a valid name.
    if( display == null ){
      display = HierarchyDisplay.getDefault();
    }      
    getExtendedData().setValue(HIERARCHY_DISPLAY, display.name() );
  }

}
