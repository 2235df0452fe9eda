package blackboard.data.message;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A course message kept as a file in a message folder. The file is named by the message id and
 * holds the message fields as properties; an attachment is kept under the box's attachments
 * directory.
 */
public class Message
{
  public static final DataType DATA_TYPE = new DataType( Message.class );

  private static final String SUBJECT = "subject";
  private static final String BODY = "body";
  private static final String SENDER = "sender";
  private static final String RECIPIENTS = "recipients";
  private static final String POSTED = "posted";
  private static final String READ = "read";
  private static final String ATTACHMENT_ID = "attachment.id";
  private static final String ATTACHMENT_NAME = "attachment.name";

  private final MessageFolder _folder;
  private final String _messageId;
  private final Properties _props = new Properties();
  private MessageAttachment _attachment;

  public Message( MessageFolder folder, String messageId )
  {
    _folder = folder;
    _messageId = messageId;
  }

  /**
   * Reads one message of the folder.
   */
  public static Message loadMessage( MessageFolder folder, String messageId ) throws MessageLoadingException
  {
    Message msg = new Message( folder, messageId );
    InputStream in = null;
    // A missing file surfaces here as FileNotFoundException, an IOException, and is rethrown as
    // MessageLoadingException.
    try
    {
      in = new FileInputStream( msg.getFile() );
      msg._props.load( in );
    }
    catch ( IOException e )
    {
      throw new MessageLoadingException( bundle().getString( "message.error.load" ), e );
    }
    finally
    {
      // Runs on success and failure; close swallows its own IOException, so it cannot hide a load
      // error.
      close( in );
    }
    return msg;
  }

  /**
   * Reads all messages of the folder, keyed by message id.
   *
   * @return null (the failure logged) when a message cannot be read
   */
  public static Map<String, Message> loadMessages( MessageFolder folder )
  {
    Map<String, Message> result = new LinkedHashMap<String, Message>();
    // listFiles gives null when the directory is missing or unreadable; the result is then an
    // empty map.
    File[] files = folder.getDirectory().listFiles();
    if ( files != null )
    {
      try
      {
        for ( File f : files )
        {
          // Only plain files are read as messages; subdirectories are skipped.
          if ( f.isFile() )
          {
            // The file name is the message id. Map order follows listFiles, which does not sort.
            result.put( f.getName(), loadMessage( folder, f.getName() ) );
          }
        }
      }
      catch ( MessageLoadingException e )
      {
        // One unreadable message makes the whole result null, not a partial map.
        LogServiceFactory.getInstance().logError( e.getMessage(), e );
        return null;
      }
    }
    return result;
  }

  /**
   * Writes the message file.
   */
  public void save() throws MessagePersistingException
  {
    OutputStream out = null;
    try
    {
      out = new FileOutputStream( getFile() );
      // Rewrites the whole file from the current properties; Properties.store also writes a
      // timestamp comment line.
      _props.store( out, null );
    }
    catch ( IOException e )
    {
      throw new MessagePersistingException( bundle().getString( "message.error.save" ), e );
    }
    finally
    {
      close( out );
    }
  }

  /**
   * Deletes the message file and its attachment.
   */
  public void delete() throws MessagePersistingException
  {
    try
    {
      if ( getAttachmentId() != null )
      {
        // Uses the attachment held in memory if there is one, else loads it by the recorded id.
        // The attachment goes first, so a failure there leaves the message file in place.
        MessageAttachment att = ( _attachment != null ) ? _attachment : MessageAttachment.loadAttachment( this );
        att.delete();
      }
      File f = getFile();
      if ( f.exists() )
      {
        FileUtil.recycle( f );
      }
    }
    catch ( MessagePersistingException e )
    {
      // Rethrown as is, so its own message is not replaced by the generic delete message.
      throw e;
    }
    catch ( Exception e )
    {
      // Anything else, runtime exceptions included, becomes a persisting exception.
      throw new MessagePersistingException( bundle().getString( "message.error.delete" ), e );
    }
  }

  public MessageFolder getFolder() { return _folder; }

  /**
   * The message id, which is also the name of the message file.
   */
  public String getMessageId() { return _messageId; }

  /**
   * The Id built from the message id.
   */
  public Id getId()
  {
    try
    {
      // Built anew from the message id on each call; a failure surfaces as the unchecked
      // PersistenceRuntimeException.
      return Id.generateId( DATA_TYPE, _messageId );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  public String getSubject() { return _props.getProperty( SUBJECT ); }
  public void setSubject( String subject ) { set( SUBJECT, subject ); }
  public String getBody() { return _props.getProperty( BODY ); }
  public void setBody( String body ) { set( BODY, body ); }
  public String getSender() { return _props.getProperty( SENDER ); }
  public void setSender( String sender ) { set( SENDER, sender ); }
  public String getRecipients() { return _props.getProperty( RECIPIENTS ); }
  public void setRecipients( String recipients ) { set( RECIPIENTS, recipients ); }

  public Calendar getPostedDate()
  {
    String s = _props.getProperty( POSTED );
    if ( s == null )
    {
      return null;
    }
    Calendar cal = Calendar.getInstance();
    // Stored as epoch milliseconds; a non-numeric stored value throws NumberFormatException.
    cal.setTimeInMillis( Long.parseLong( s ) );
    return cal;
  }

  public void setPostedDate( Calendar posted )
  {
    set( POSTED, ( posted == null ) ? null : String.valueOf( posted.getTimeInMillis() ) );
  }

  /**
   * A missing key reads as false, since parseBoolean(null) is false.
   */
  public boolean getHasBeenRead() { return Boolean.parseBoolean( _props.getProperty( READ ) ); }
  public void setHasBeenRead( boolean read ) { set( READ, String.valueOf( read ) ); }
  public String getAttachmentId() { return _props.getProperty( ATTACHMENT_ID ); }
  public String getAttachmentName() { return _props.getProperty( ATTACHMENT_NAME ); }

  public MessageAttachment getAttachment()
  {
    return _attachment;
  }

  /**
   * Sets the attachment; its id and file name are recorded in the message.
   */
  public void setAttachment( MessageAttachment attachment )
  {
    // Clearing the attachment removes both recorded keys; it does not delete the attachment file.
    _attachment = attachment;
    set( ATTACHMENT_ID, ( attachment == null ) ? null : attachment.getId() );
    set( ATTACHMENT_NAME, ( attachment == null ) ? null : attachment.getAttachmentFileName() );
  }

  private File getFile()
  {
    return new File( _folder.getDirectory(), _messageId );
  }

  private void set( String key, String value )
  {
    // Properties rejects null values, so a cleared field is removed and its getter returns null.
    if ( value == null )
    {
      _props.remove( key );
    }
    else
    {
      _props.setProperty( key, value );
    }
  }

  private static BbResourceBundle bundle()
  {
    return BundleManagerFactory.getInstance().getBundle( "messaging" );
  }

  private static void close( java.io.Closeable c )
  {
    if ( c != null )
    {
      try
      {
        c.close();
      }
      catch ( IOException e )
      {
        // nothing more to do
      }
    }
  }
}
