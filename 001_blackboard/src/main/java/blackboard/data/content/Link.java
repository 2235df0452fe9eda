package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A reference from one object (the referrer, such as a course menu entry or an announcement)
 * to another object (the referred-to object, such as a content item, forum or tool).
 */
public class Link extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Link.class );

  /**
   * A new link starts available, with both types CONTENT and both Ids unset. A link whose types
   * are never set therefore reads as content to content.
   */
  public Link()
  {
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setBoolean( "IsAvailable", true );
    _bbAttributes.setId( "ReferrerId", Id.UNSET_ID );
    _bbAttributes.setBbEnum( "ReferrerType", ReferrerType.DEFAULT );
    _bbAttributes.setId( "ReferredToId", Id.UNSET_ID );
    _bbAttributes.setBbEnum( "ReferredToType", ReferredToType.DEFAULT );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( "Title", value );
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" ).booleanValue();
  }

  public void setIsAvailable( boolean value )
  {
    _bbAttributes.setBoolean( "IsAvailable", value );
  }

  /**
   * What this Id names depends on getReferrerType. The Id alone does not tell a content item from
   * a menu entry or an announcement.
   */
  public Id getReferrerId()
  {
    return _bbAttributes.getSafeId( "ReferrerId" );
  }

  public void setReferrerId( Id value )
  {
    _bbAttributes.setId( "ReferrerId", value );
  }

  public ReferrerType getReferrerType()
  {
    return (ReferrerType) _bbAttributes.getBbEnum( "ReferrerType" );
  }

  public void setReferrerType( ReferrerType value )
  {
    _bbAttributes.setBbEnum( "ReferrerType", value );
  }

  /**
   * Read together with getReferredToType, which decides whether this Id is a content item, forum,
   * group, tool or another kind.
   */
  public Id getReferredToId()
  {
    return _bbAttributes.getSafeId( "ReferredToId" );
  }

  public void setReferredToId( Id value )
  {
    _bbAttributes.setId( "ReferredToId", value );
  }

  public ReferredToType getReferredToType()
  {
    return (ReferredToType) _bbAttributes.getBbEnum( "ReferredToType" );
  }

  public void setReferredToType( ReferredToType value )
  {
    _bbAttributes.setBbEnum( "ReferredToType", value );
  }

  public static final class ReferrerType extends BbEnum
  {
    private ReferrerType( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final ReferrerType CONTENT = new ReferrerType( "CONTENT" );
    public static final ReferrerType COURSE_TOC = new ReferrerType( "COURSE_TOC" );
    public static final ReferrerType ANNOUNCEMENT = new ReferrerType( "ANNOUNCEMENT" );
    /**
     * CONTENT is the referrer type new links start with.
     */
    public static final ReferrerType DEFAULT = (ReferrerType) defineDefault( CONTENT );

    public static ReferrerType[] getValues()
    {
      return (ReferrerType[]) getValues( ReferrerType.class );
    }

    /**
     * Looks the constant up through BbEnum. Passing ReferrerType.class limits the search to this
     * type's values.
     */
    public static ReferrerType fromExternalString( String externalString )
    {
      return (ReferrerType) fromExternalString( externalString, ReferrerType.class );
    }
  }

  public static final class ReferredToType extends BbEnum
  {
    private ReferredToType( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final ReferredToType CONTENT = new ReferredToType( "CONTENT" );
    public static final ReferredToType FORUM = new ReferredToType( "FORUM" );
    public static final ReferredToType GROUP = new ReferredToType( "GROUP" );
    public static final ReferredToType TOOL = new ReferredToType( "TOOL" );
    public static final ReferredToType STAFF_INFO = new ReferredToType( "STAFF_INFO" );
    public static final ReferredToType MODULE_PAGE = new ReferredToType( "MODULE_PAGE" );
    public static final ReferredToType BLOG_JOURNAL = new ReferredToType( "BLOG_JOURNAL" );
    public static final ReferredToType COLLAB_SESSION = new ReferredToType( "COLLAB_SESSION" );
    /**
     * CONTENT is the referred-to type new links start with.
     */
    public static final ReferredToType DEFAULT = (ReferredToType) defineDefault( CONTENT );

    public static ReferredToType[] getValues()
    {
      return (ReferredToType[]) getValues( ReferredToType.class );
    }

    public static ReferredToType fromExternalString( String externalString )
    {
      return (ReferredToType) fromExternalString( externalString, ReferredToType.class );
    }
  }
}
