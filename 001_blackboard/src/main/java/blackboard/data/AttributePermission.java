package blackboard.data;

import blackboard.platform.api.PublicAPI;

import java.security.BasicPermission;
import java.security.Permission;

/**
 * <p>
 * This class represents access rights to an attributes. The attribute name is specified using a string because Blackboard attributes do
 * not have their own java.security.Permission extension, so attributes access rights are modelled as a catch-all BasicPermission
 * </p>
 * <p>
 * There are two levels of Blackboard attributes. 1. Java types (Integer, Long, Float, Double, Boolean, String, Calendar, Id, BbEnum,
 * Object) 2. Complex types (Context types such as bbCourse, bbCurrentMembership... )
 * </p>
 * 
 * <p>
 * The actions to be specified are: 1. get 2. set Actions are set using the following syntax:
 * </p>
 * <p>
 * getActions() -> "get" "get,set"
 * </p>
 */
@PublicAPI
public class AttributePermission
    extends BasicPermission
{
  private String _actions;

  private static final int NONE = 0;
  private static final int GET = 1;
  private static final int SET = 2;

  private int _perm;

  public AttributePermission( String name, String actions )
  {
    // The name is lower-cased, so attribute names compare case-insensitively.
    super( name.toLowerCase(), actions );
    _actions = actions;
    normalizeActions();
  }

  /**
   * Returns true when the names match and every requested action is held; an empty action set
   * implies nothing.
   */
  public boolean implies( Permission p )
  {
    if( !( p instanceof AttributePermission ) )
    {
      return false;
    }

    AttributePermission temp = (AttributePermission)p;

    return( super.implies( p ) && ( temp._perm != NONE ) && ( ( _perm & temp._perm ) == temp._perm ) );
  }

  /*
   * @see java.security.Permission#getActions()
   */
  public String getActions()
  {
    return _actions;
  }

  /**
   * Keeps only the "get" and "set" substrings, in that order, so "SET,get" becomes "get,set" and
   * any other text is dropped.
   */
  private void normalizeActions()
  {
    StringBuilder result = new StringBuilder();

    _perm = NONE;

    // Null or empty actions leave the mask at NONE and the action string unchanged.
    if( ( _actions == null ) || ( _actions.length() == 0 ) )
    {
      return;
    }

    // This is a substring search, so a word such as "target" also grants GET.
    if( _actions.toLowerCase().indexOf( "get" ) != -1 )
    {
      result.append( "get" );
      _perm |= GET;
    }

    if( _actions.toLowerCase().indexOf( "set" ) != -1 )
    {
      // if we already appended something ( "get" ) add the separator
      if( result.length() > 0 )
      {
        result.append( "," );
      }
      result.append( "set" );
      _perm |= SET;
    }

    _actions = result.toString();
  }

  @Deprecated
  public static void main( String[] args )
  {

  }
}
