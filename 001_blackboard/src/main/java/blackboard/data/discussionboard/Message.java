package blackboard.data.discussionboard;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.tagging.Tag;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A discussion board post. A post without a parent starts a thread; replies refer to their
 * parent and to the thread's first post.
 */
public class Message extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Message.class );

  /**
   * New message: unset Ids, no dates, 0 hits, no posted name, default lifecycle.
   */
  public Message()
  {
    _bbAttributes.setId( "ForumId", Id.UNSET_ID );
    // With ParentId unset, a new message starts a thread until a parent is set.
    _bbAttributes.setId( "ParentId", Id.UNSET_ID );
    _bbAttributes.setId( "ThreadId", Id.UNSET_ID );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setString( "Subject", null );
    _bbAttributes.setFormattedText( "Body", null );
    _bbAttributes.setCalendar( "PostDate", null );
    _bbAttributes.setCalendar( "EditDate", null );
    _bbAttributes.setInteger( "HitCount", 0 );
    _bbAttributes.setString( "PostedName", null );
    _bbAttributes.setBoolean( "IsCalculatedName", true );
    // DEFAULT is PUBLISHED, so a new message is published unless the lifecycle is changed.
    _bbAttributes.setBbEnum( "Lifecycle", MessageLifecycle.DEFAULT );
  }

  public Id getForumId()
  {
    return _bbAttributes.getSafeId( "ForumId" );
  }

  public void setForumId( Id value )
  {
    _bbAttributes.setId( "ForumId", value );
  }

  public Id getParentId()
  {
    return _bbAttributes.getSafeId( "ParentId" );
  }

  public void setParentId( Id value )
  {
    _bbAttributes.setId( "ParentId", value );
  }

  public Id getThreadId()
  {
    return _bbAttributes.getSafeId( "ThreadId" );
  }

  public void setThreadId( Id value )
  {
    _bbAttributes.setId( "ThreadId", value );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id value )
  {
    _bbAttributes.setId( "UserId", value );
  }

  public String getSubject()
  {
    return _bbAttributes.getSafeString( "Subject" );
  }

  public void setSubject( String value )
  {
    _bbAttributes.setString( "Subject", value );
  }

  public FormattedText getBody()
  {
    return _bbAttributes.getSafeFormattedText( "Body" );
  }

  public void setBody( FormattedText value )
  {
    _bbAttributes.setFormattedText( "Body", value );
  }

  public Calendar getPostDate()
  {
    return _bbAttributes.getCalendar( "PostDate" );
  }

  public void setPostDate( Calendar value )
  {
    _bbAttributes.setCalendar( "PostDate", value );
  }

  public Calendar getEditDate()
  {
    return _bbAttributes.getCalendar( "EditDate" );
  }

  public void setEditDate( Calendar value )
  {
    _bbAttributes.setCalendar( "EditDate", value );
  }

  public int getHitCount()
  {
    // The constructor stores 0, so a new message reads 0 hits.
    return _bbAttributes.getSafeInteger( "HitCount" ).intValue();
  }

  public void setHitCount( int value )
  {
    _bbAttributes.setInteger( "HitCount", value );
  }

  public String getPostedName()
  {
    return _bbAttributes.getSafeString( "PostedName" );
  }

  public void setPostedName( String value )
  {
    _bbAttributes.setString( "PostedName", value );
  }

  public boolean getIsCalculatedName()
  {
    return _bbAttributes.getSafeBoolean( "IsCalculatedName" ).booleanValue();
  }

  public void setIsCalculatedName( boolean value )
  {
    _bbAttributes.setBoolean( "IsCalculatedName", value );
  }

  public MessageLifecycle getLifecycle()
  {
    // Attributes hold a plain BbEnum; only MessageLifecycle values are stored here through
    // setLifecycle and the constructor.
    return (MessageLifecycle) _bbAttributes.getBbEnum( "Lifecycle" );
  }

  public void setLifecycle( MessageLifecycle value )
  {
    _bbAttributes.setBbEnum( "Lifecycle", value );
  }


  /**
   * Fixed set of lifecycle values; the private constructor allows only the constants below.
   */
  public static final class MessageLifecycle extends BbEnum
  {
    private MessageLifecycle( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final MessageLifecycle DRAFT = new MessageLifecycle( "DRAFT" );
    public static final MessageLifecycle QUEUED = new MessageLifecycle( "QUEUED" );
    public static final MessageLifecycle PUBLISHED = new MessageLifecycle( "PUBLISHED" );
    public static final MessageLifecycle REJECTED = new MessageLifecycle( "REJECTED" );
    public static final MessageLifecycle REJECTED_EXPLANATION = new MessageLifecycle( "REJECTED_EXPLANATION" );
    /**
     * Must stay after PUBLISHED: static fields initialize in order, so moving this line up would
     * pass null.
     */
    public static final MessageLifecycle DEFAULT = (MessageLifecycle) defineDefault( PUBLISHED );

    public static MessageLifecycle[] getValues()
    {
      return (MessageLifecycle[]) getValues( MessageLifecycle.class );
    }

    public static MessageLifecycle fromExternalString( String externalString )
    {
      return (MessageLifecycle) fromExternalString( externalString, MessageLifecycle.class );
    }
  }

  /**
   * Held apart from the Lifecycle attribute, so it keeps the loaded value when setLifecycle
   * changes the current one.
   */
  private MessageLifecycle _startingLifecycle;
  /**
   * One status object per message, never replaced; changes made through getMessageStatus stay with
   * the message.
   */
  private final MessageStatus _messageStatus = new MessageStatus();

  /**
   * The lifecycle the message had when it was loaded, or null for a new message.
   */
  public MessageLifecycle getStartingLifecycle()
  {
    return _startingLifecycle;
  }

  public void setStartingLifecycle( MessageLifecycle lifecycle )
  {
    _startingLifecycle = lifecycle;
  }

  /**
   * True when the message starts a thread (it has no parent).
   */
  public boolean isTopLevelMessage()
  {
    return !Id.isValid( getParentId() );
  }

  public MessageAttachment getAttachment()
  {
    // Null until an attachment is set; the constructor stores none.
    return (MessageAttachment) _bbAttributes.getObject( "Attachment" );
  }

  public void setAttachment( MessageAttachment attachment )
  {
    _bbAttributes.setObject( "Attachment", attachment );
  }

  public MessageStatus getMessageStatus()
  {
    return _messageStatus;
  }

  /**
   * Display state of the message within its thread, and the state of the message for the user it
   * was loaded for (the loader's "WithStatus" loads set it).
   */
  public static class MessageStatus implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
    /**
     * Position 0 and both flags false until the loader or a caller sets them.
     */
    private int _parentPosition;
    private boolean _isRead;
    private boolean _isFlagged;
    /**
     * Starts empty, so getTags returns a list even when no tags were loaded, unless setTags(null)
     * is called.
     */
    private List<Tag> _tags = new ArrayList<Tag>();

    /**
     * Whether the user has read the message.
     */
    public boolean getIsRead()
    {
      return _isRead;
    }

    public void setIsRead( boolean isRead )
    {
      _isRead = isRead;
    }

    /**
     * Whether the user flagged the message (with the flags rolled up: or a reply below it).
     */
    public boolean getIsFlagged()
    {
      return _isFlagged;
    }

    public void setIsFlagged( boolean isFlagged )
    {
      _isFlagged = isFlagged;
    }

    /**
     * The tags of the message, when they were loaded with it.
     */
    public List<Tag> getTags()
    {
      return _tags;
    }

    public void setTags( List<Tag> tags )
    {
      // Keeps the list as passed; later changes to it show here.
      _tags = tags;
    }

    /**
     * The position of the message among the replies to its parent.
     */
    public int getParentPosition()
    {
      return _parentPosition;
    }

    public void setParentPosition( int parentPosition )
    {
      _parentPosition = parentPosition;
    }
  }
}
