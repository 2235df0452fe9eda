package blackboard.servlet.helper;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * List helper of the nested (hierarchical) list. Besides the cells of each row it keeps the row's
 * hierarchy details (level of the next row, display text, ids, images, check box and radio values,
 * child count) that the row header element of the nested list hands in.
 */
public class NestedListHelper extends InventoryListHelper
{
  public static final String CHECKBOX_VALUE = "checkboxValue";
  public static final String RADIO_ID = "radioId";
  public static final String RADIO_VALUE = "radioValue";
  public static final String ROW_END_IMAGE_URL = "rowEndImageUrl";
  public static final String ROW_END_IMAGE_ALT = "rowEndImageAlt";
  public static final String DISPLAY_TEXT = "displayText";
  public static final String NEXT_LEVEL = "nextLevel";
  public static final String LIST_ELEMENT_ID = "listElementId";
  public static final String ID = "id";
  public static final String IMG_URL = "imgUrl";
  public static final String IMG_ALT = "imgAlt";
  public static final String IMG_HREF = "imgHref";
  public static final String CHILD_COUNT = "childCount";

  private final List<Map<String, String>> _rowDetails = new ArrayList<Map<String, String>>();
  private Map<String, String> _currentRowDetails;

  public NestedListHelper( Collection<?> sourceData, String objectVar, String itemIdAccessor, String levelProperty,
                           HttpServletRequest request )
  {
    super( sourceData, "", null, null, objectVar, itemIdAccessor, null, request );
  }

  /**
   * Each new row gets its own set of hierarchy details.
   */
  @Override
  protected List<String> createNewRow( Object rowObject )
  {
    // A details map is added with each row, so entry i of getRowDetails belongs to row i.
    _currentRowDetails = new HashMap<String, String>();
    _rowDetails.add( _currentRowDetails );
    return super.createNewRow( rowObject );
  }

  /**
   * @return the hierarchy details of every row, in row order
   */
  public List<Map<String, String>> getRowDetails()
  {
    return _rowDetails;
  }

  /**
   * Reads the level of the object from its levelProperty, given either as a getter name
   * ("getLevel") or as a property name ("level"). 0 when the object has none.
   */
  public int getLevel( Object obj, String levelProperty )
  {
    if ( obj == null || StringUtil.isEmpty( levelProperty ) )
    {
      return 0;
    }
    try
    {
      Method method;
      try
      {
        // First tries the property as a method name exactly as given, e.g. 'getLevel'.
        method = obj.getClass().getMethod( levelProperty );
      }
      catch ( NoSuchMethodException e )
      {
        // If that fails, it tries a getter name, e.g. 'level' becomes 'getLevel'.
        method = obj.getClass().getMethod( "get" + Character.toUpperCase( levelProperty.charAt( 0 ) )
                                           + levelProperty.substring( 1 ) );
      }
      Object value = method.invoke( obj );
      if ( value instanceof Number )
      {
        // Fractional numbers are truncated, e.g. 2.7 gives 2.
        return ( (Number) value ).intValue();
      }
      // Other values are parsed from their trimmed text, e.g. ' 2 ' gives 2. Text that does not
      // parse falls to the catch and gives 0.
      return value == null ? 0 : Integer.parseInt( value.toString().trim() );
    }
    catch ( Exception e )
    {
      // Any failure is logged and treated as level 0, so the list still renders.
      LogServiceFactory.getInstance().getDefaultLog().logError( "Failed to read the level " + levelProperty, e );
      return 0;
    }
  }

  /**
   * @return the source object following the current row, or null for the last row
   */
  public Object getNextObject()
  {
    int next = getCurrentIndex() + 1;
    // Reads one item ahead of the current row; going past the end gives null.
    return next < _sourceData.size() ? _sourceData.get( next ) : null;
  }

  private void setDetail( String key, String value )
  {
    // Details set before the first row exists are dropped.
    if ( _currentRowDetails != null )
    {
      _currentRowDetails.put( key, value );
    }
  }

  public void setCheckboxValue( String value )
  {
    setDetail( CHECKBOX_VALUE, value );
  }

  public void setRadioId( String radioId )
  {
    setDetail( RADIO_ID, radioId );
  }

  public void setRadioValue( String value )
  {
    setDetail( RADIO_VALUE, value );
  }

  public void setRowEndImageUrl( String url )
  {
    setDetail( ROW_END_IMAGE_URL, url );
  }

  public void setRowEndImageAlt( String alt )
  {
    setDetail( ROW_END_IMAGE_ALT, alt );
  }

  public void setDisplayText( String displayText )
  {
    setDetail( DISPLAY_TEXT, displayText );
  }

  public void setNextLevel( String nextLevel )
  {
    setDetail( NEXT_LEVEL, nextLevel );
  }

  public void setListElementId( String listElementId )
  {
    setDetail( LIST_ELEMENT_ID, listElementId );
  }

  public void setId( String id )
  {
    setDetail( ID, id );
  }

  public void setImgUrl( String imgUrl )
  {
    setDetail( IMG_URL, imgUrl );
  }

  public void setImgAlt( String imgAlt )
  {
    setDetail( IMG_ALT, imgAlt );
  }

  public void setImgHref( String imgHref )
  {
    setDetail( IMG_HREF, imgHref );
  }

  /**
   * Gives the current row its child count.
   *
   * @return true if a row took the count (so the caller moves on to the next count), false when
   *         there is no current row yet
   */
  public boolean setChildCount( String childCount )
  {
    // Unlike the other setters, this one reports whether a row took the value.
    if ( _currentRowDetails == null )
    {
      return false;
    }
    _currentRowDetails.put( CHILD_COUNT, childCount );
    return true;
  }
}
