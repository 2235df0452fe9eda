package blackboard.platform.email;

import blackboard.data.user.User;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * An email message sent through the configured SMTP server. Unless {@link #doNotBccSender()} is
 * called, the sender gets a blind copy. Without explicit To recipients the message is addressed to the
 * recipient alias (e.g. the course id) as an empty group, so blind-copied recipients do not see one
 * another.
 */
public class BbMail
{
  private static final String CHARSET = "UTF-8";
  /**
   * The pattern spans lines and ignores case. The lazy match stops at the first closing tag, so
   * text between two script blocks survives.
   */
  private static final Pattern SCRIPT = Pattern.compile( "(?is)<script[^>]*>.*?</script>" );
  /**
   * Matches an on... attribute with a double-quoted, single-quoted or bare value, such as '
   * onclick="f()"'.
   */
  private static final Pattern EVENT_ATTR = Pattern.compile( "(?i)\\son[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)" );

  private InternetAddress _from;
  private String _fromAddress;
  private final List<String> _to = new ArrayList<String>();
  private final List<String> _bcc = new ArrayList<String>();
  private String _subject;
  private String _body;
  private boolean _bccSender = true;
  private boolean _includeAliasInSubject = true;
  private String _recipientAlias;
  private final List<File> _attachments = new ArrayList<File>();

  /**
   * The address is parsed when the message is sent, as the recipients are.
   */
  public void setFrom( String address )
  {
    // Each setFrom clears the other form, so only the last call takes effect.
    _from = null;
    _fromAddress = address;
  }

  public void setFrom( InternetAddress address )
  {
    _from = address;
    _fromAddress = null;
  }

  /**
   * The user's name is shown as the sender name.
   */
  public void setFrom( User user ) throws AddressException, UnsupportedEncodingException
  {
    // The name is encoded as UTF-8. Trim drops the stray space when one name part is empty.
    _from = new InternetAddress( user.getEmailAddress(), ( user.getGivenName() + " " + user.getFamilyName() ).trim(),
                                 CHARSET );
    _fromAddress = null;
  }

  public void setTo( String address )
  {
    _to.clear();
    _to.add( address );
  }

  public void addTo( String address )
  {
    _to.add( address );
  }

  public void addBcc( String address )
  {
    _bcc.add( address );
  }

  public void setBcc( List<String> addresses )
  {
    _bcc.clear();
    _bcc.addAll( addresses );
  }

  public void doNotBccSender()
  {
    _bccSender = false;
  }

  public void setSubject( String subject )
  {
    _subject = subject;
  }

  /**
   * Sets an HTML body from an untrusted source; scripts and event handler attributes are removed.
   */
  public void setBody( String body )
  {
    // Scripts are removed first, then handler attributes in what remains. A null body stays null
    // and is sent as empty.
    _body = null == body ? null : EVENT_ATTR.matcher( SCRIPT.matcher( body ).replaceAll( "" ) ).replaceAll( "" );
  }

  /**
   * Sets an HTML body built by the application, sent as given.
   */
  public void setBodyTrusted( String body )
  {
    _body = body;
  }

  /**
   * The file is sent with the message as an attachment of its own name.
   */
  public void addAttachment( File file )
  {
    _attachments.add( file );
  }

  public void setIncludeAliasInSubject( boolean include )
  {
    _includeAliasInSubject = include;
  }

  public void setRecipientAlias( String alias )
  {
    _recipientAlias = alias;
  }

  public void send() throws MessagingException
  {
    Properties props = new Properties();
    // Falls back to localhost when no SMTP host is configured.
    String host = ConfigurationServiceFactory.getInstance().getBbProperty( BbConfig.SMTPSERVER_HOSTNAME, "localhost" );
    props.setProperty( "mail.smtp.host", host );
    MimeMessage msg = new MimeMessage( Session.getInstance( props ) );
    // A sender given as text is parsed only now. A malformed address therefore fails send with an
    // AddressException, not setFrom.
    InternetAddress from = null != _fromAddress ? new InternetAddress( _fromAddress ) : _from;
    if ( null != from )
    {
      msg.setFrom( from );
    }
    for ( String to : _to )
    {
      // Each entry may itself hold several comma-separated addresses.
      msg.addRecipients( Message.RecipientType.TO, InternetAddress.parse( to ) );
    }
    if ( _to.isEmpty() && null != _recipientAlias )
    {
      // Characters that would end or split a group name are blanked, and ":;" makes it an empty
      // group. For example, alias "BIO:101" gives "BIO 101:;".
      msg.setHeader( "To", _recipientAlias.replaceAll( "[:;,\"]", " " ).trim() + ":;" );
    }
    for ( String bcc : _bcc )
    {
      msg.addRecipients( Message.RecipientType.BCC, InternetAddress.parse( bcc ) );
    }
    // The sender copy goes in Bcc, so the sender receives the message even when there is no To
    // list.
    if ( _bccSender && null != from )
    {
      msg.addRecipient( Message.RecipientType.BCC, from );
    }
    String subject = null == _subject ? "" : _subject;
    if ( _includeAliasInSubject && null != _recipientAlias )
    {
      // For example, alias "BIO101" and subject "Exam" give "[BIO101] Exam".
      subject = "[" + _recipientAlias + "] " + subject;
    }
    msg.setSubject( subject, CHARSET );
    // Without attachments a single HTML part is sent. Otherwise the HTML body comes first in a
    // multipart, followed by each file.
    if ( _attachments.isEmpty() )
    {
      msg.setText( null == _body ? "" : _body, CHARSET, "html" );
    }
    else
    {
      MimeMultipart parts = new MimeMultipart();
      MimeBodyPart text = new MimeBodyPart();
      text.setText( null == _body ? "" : _body, CHARSET, "html" );
      parts.addBodyPart( text );
      for ( File file : _attachments )
      {
        MimeBodyPart attachment = new MimeBodyPart();
        try
        {
          attachment.attachFile( file );
        }
        catch ( IOException e )
        {
          // One unreadable file aborts the whole send, and nothing is sent.
          throw new MessagingException( "Could not attach " + file, e );
        }
        parts.addBodyPart( attachment );
      }
      msg.setContent( parts );
    }
    Transport.send( msg );
  }
}
