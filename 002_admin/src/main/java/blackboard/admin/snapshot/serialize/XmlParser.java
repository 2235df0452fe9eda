package blackboard.admin.snapshot.serialize;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.snapshot.SnapshotException;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.XmlAuthority;
import blackboard.admin.snapshot.serialize.category.CategoryMembershipXmlHandler;
import blackboard.admin.snapshot.serialize.category.CategoryXmlHandler;
import blackboard.admin.snapshot.serialize.course.CourseXmlHandler;
import blackboard.admin.snapshot.serialize.course.MembershipXmlHandler;
import blackboard.admin.snapshot.serialize.properties.PropertiesXmlHandler;
import blackboard.admin.snapshot.serialize.role.PortalRoleMembershipXmlHandler;
import blackboard.admin.snapshot.serialize.user.ObserverAssociationXmlHandler;
import blackboard.admin.snapshot.serialize.user.PersonXmlHandler;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.IBbObject;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.StatusCode;

import com.sun.org.apache.xerces.internal.parsers.SAXParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XmlParser class is used to maintain all the work that is directly
 * deal with SAX and XML parsing outside of the data model scope.
 *
 */
public class XmlParser extends DefaultHandler
 implements IParser
{
  /**
   * Constructor.
   */
  public XmlParser()
  {
    _handlers = new Hashtable<String,IXmlHandler>();
  }

  /* (non-Javadoc)
   *
   * @see blackboard.admin.snapshot.serialize.IParser#getAuthority()
   */
  public Authority getAuthority()
  {
    return(_authority);
  }

  /**
   * This sets up the default handlers.
   *
   * @param handlers
   * @param authority Authority -- Used in initialization.
   */
  private final void setDefaultHandlers(
    Map<String,IXmlHandler> handlers, Authority authority)
  {
    IXmlHandler handler = null;

    handler = new PropertiesXmlHandler();
    handler.init(authority);
    handlers.put("properties", handler);

    handler = new PersonXmlHandler();
    handler.init(authority);
    handlers.put("person", handler);

    handler = new CourseXmlHandler(this);
    handler.init(authority);
    handlers.put("group", handler);

    handler = new MembershipXmlHandler();
    handler.init(authority);
    handlers.put("membership", handler);

    handler = new CategoryXmlHandler();
    handler.init(authority);
    handlers.put("category", handler);

    handler = new CategoryMembershipXmlHandler();
    handler.init(authority);
    handlers.put("category_membership", handler);
    // One handler instance is registered under two tag names, so switching between those two tags
    // never triggers checkForCommit.
    handlers.put("category_member", handler);


    handler = new PortalRoleMembershipXmlHandler();
    handler.init(authority);
    handlers.put("portal_role_membership", handler);

    handler = new ObserverAssociationXmlHandler();
    handler.init(authority);
    handlers.put("observer_membership", handler);
    // Same shared-instance rule as the category membership pair above.
    handlers.put("observer_user", handler);
  }

  /**
   * This retrieves the active handler. If a null
   * string is passed in, then the current handler is returned; otherwise
   * the handler is looked up in the map of available handlers. If the handler
   * is not found the current handler is kept and returned.
   * @return IXmlHandler
   */
  public IXmlHandler getActiveHandler(String handlerName)
  {
    // Unknown names and null keep the current handler, so child elements without their own handler
    // keep feeding the handler of the enclosing registered element.
    if(handlerName != null && _handlers.containsKey(handlerName) )
    {
      try
      {
        _activeHandler = _handlers.get(handlerName);
      }
      catch(ClassCastException cce)
      {
        _activeHandler = null;
      }
    }
    return(_activeHandler);
  }

  /* (non-Javadoc)
   *
   * @see blackboard.admin.snapshot.serialize.IParser#init(blackboard.admin.snapshot.Authority, java.io.Reader)
   */
  public void init(Authority authority, Reader reader)
  {
    _authority = authority;
    _reader = new BufferedReader(reader);
    _conversionUtil = new ConversionUtility(_authority.getConfigurationManager());

    // Defaults are put first, so custom handlers set by an XmlAuthority can replace a default
    // entry with the same tag name.
    setDefaultHandlers(_handlers, authority);
    try
    {
      if (_authority instanceof XmlAuthority) {
        ((XmlAuthority) _authority).setCustomHandlers(_handlers);
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException("Could not update custom handlers.", e);
    }

    // Both settings are read after the handler setup; until init runs the batch size stays -1,
    // which makes queue commit on every object.
    _maxBatchSize = _authority.getConfigurationManager().
      getNumericSetting("snapshot.batch.size");
    _waitLength = _authority.getConfigurationManager().
                         getNumericSetting("wait.length");
  }


  /**
   * Asserts that an Integration API license is available before data is imported.
   * The check is skipped for offline imports.
   */
  public void checkApiLicensing()
  {

    if (!IntegrationImportContext.getInstance().getIsOfflineImport())
    {
      LicenseManagerFactory.getInstance().runtimeAssertIsLicensed(LicenseComponent.INTEGRATION_APIS);
    }

  }

  /*
   * (non-Javadoc)
   * @see blackboard.admin.snapshot.serialize.IParser#execute()
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="XFB_XML_FACTORY_BYPASS",
  justification="There is not Factory class on this one")
  public void execute()
    throws SnapshotException
  {
    checkApiLicensing();
    InputSource input = new InputSource(_reader);
    _authority.getLogger().writeToErrorStream("<enterprise>");
    SAXParser parser = new SAXParser();

    try
    {
      //Establish this class as the callback object for the SAX parser
      parser.setContentHandler(this);

      //Validation is turned off
      parser.setFeature("http://xml.org/sax/features/validation", false);

      //Do not resolve external entities or load external DTDs
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      //Invoke the SAXParser to parse the data
      parser.parse(input);

    }
    catch(SAXException se)
    {
      // The closing tag is added only on failure, so the echoed error-stream output is still a
      // closed enterprise element.
      _buf.append("</enterprise>");
      String msg = _authority.getConfigurationManager().getMessage(
         "parser.general.failure");
      throw(new SnapshotException(msg, se));
    }
    catch(IOException ioe)
    {
      _buf.append("</enterprise>");
      String msg = _authority.getConfigurationManager().getMessage(
         "stream.err.io");
      throw(new SnapshotException(msg, ioe));
    }
    catch(Exception e)
    {
      _buf.append("</enterprise>");
      // While the authority is aborting, the exception is swallowed and execute returns normally
      // after the final commit and logging.
      if(_authority.getStatus() != StatusCode.ABORTING)
      {
        throw(new SnapshotException(e.getLocalizedMessage(), e));
      }
      return;
    }
    finally
    {
      try
      {
        // The finally block commits whatever is still queued even after a parse failure, so
        // records parsed before the error are kept; a commit failure here is logged, not thrown,
        // so it never hides the original exception.
        _authority.commit();
      }
      catch(SnapshotException se)
      {
        String msg = _authority.getConfigurationManager().getMessage(
           "db.general.failure");
        _authority.getLogger().logError(msg, se);
      }
      _authority.getLogger().stdOutLogCount(true);
      _authority.getLogger().writeToErrorStream(_buf.toString());
    }
  }//End method: execute() : void

  /*
   * (non-Javadoc)
   * @see blackboard.admin.snapshot.serialize.IParser#getOverrideMask()
   */
  public BitSet getOverrideMask()
  {
    return(_overrideMask);
  }

  /**
   * This callback handler provides a way to take action when a warning is logged.
   *
   * @param ex SAXParseException -- The exceptional data structure of interest.
   * @exception SAXException Thrown if an exception occurs.
   */
  public void warning(SAXParseException ex)
    throws SAXException
  {
    _authority.getLogger().logWarning(ex.getMessage(), ex);
  }

  /**
   * This provides a way to take action when an exception is raised.
   * Failures while logging the error are ignored.
   *
   * @param ex SAXParseException The exception of interest.
   * @exception SAXException Thown if an exception occurs.
   */
  public void error(SAXParseException ex)
    throws SAXException
  {
    try
    {
      // Logging failures are ignored so a recoverable parse error never stops the parse.
      _authority.getLogger().logError(ex.getMessage(), ex);
    }
    catch(SnapshotException se)
    {
    }
  }


  /**
   * This does a quick check to see if the handler we are referencing is different than
   * the one we want. If it is, this triggers the commit.
   *
   * @param name String -- The name of the element we are checking for.
   */
  private void checkForCommit(String name)
  {
    if(
      _handlers.containsKey(name) &&
      _handlers.get(name) != getActiveHandler(null) )
    {
      delegateCommit();
    }//End if: we need to commit
  }//End method: checkForCommit(String) : void

  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  public void startElement(String uri, String localName, String name,
    Attributes atts)
  {
    // Tag names are lower-cased before any lookup, so handler keys must be registered in lower
    // case and the echoed XML uses lower-case tags.
    name = name.toLowerCase();
    // Commit runs before the handler switch, so objects queued under the previous handler are
    // flushed before a different handler starts receiving elements.
    checkForCommit(name);
    IXmlHandler handler = getActiveHandler(name);
    if(handler == null)
    {
      return;
    }

	  // if this is membership tag
	  if (name.equals("membership") || name.equals("category_membership"))
	  {
		  // A membership tag starts a fresh copy of its own opening tag, which each following
		  // member element then reuses as a prefix.
		  _activeMembershipXml = new StringBuffer();
		  _activeMembershipType = name;
		  _startElementBuffer(name, atts, _activeMembershipXml);
	  }
	  // if this is - member tag
	  else if (name.equals("member") || name.equals("category_member"))
	  {
		  // add value from _buf
		  _activeMembershipXml.append(_buf.toString().trim());

		  // restart _buf with the membership xml
		  _buf = new StringBuffer();
		  _buf.append(_activeMembershipXml.toString());
		  _startElement(name, atts);
	  }
    else
    {
      _startElement(name, atts);
    }

    handler.startElement(uri, localName, name, atts);
  }//End method: startElement(String, String, String, Attributes) : void

  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
   */
  public void characters(char [] ch, int start, int length)
  {
    // Whitespace-only text between tags is dropped so it is neither echoed nor passed to a
    // handler.
    if(
      length == 0 ||
      new String(ch, start, length).trim().length() == 0)
    {
      return;
    }//End if: we have no content

    IXmlHandler handler = getActiveHandler(null);
    if(handler == null)
    {
      return;
    }//End if: no handler

    _characters(ch, start, length);
    handler.characters(ch, start, length);
  }//End method: characters(char[], int, int) : void

  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  public void endElement(String uri, String local, String name)
  {
    name = name.toLowerCase();
    IXmlHandler handler = getActiveHandler(name);
    if(handler == null)
    {
      return;
    }

	  // if this is membership tag
	  if (name.equals("membership") || name.equals("category_membership"))
	  {
		  // delegate commit
		  delegateCommit();
	  }
	  // if this is - member tag
	  else if (name.equals("member") || name.equals("category_member"))
	  {
		  // close the member element in _buf
		  _endElement(name);

		  // close the membership element in _buf
		  _endElement(_activeMembershipType);
	  }
    else
    {
	    _endElement(name);
    }

    // Handlers return null until an element completes an object; queue ignores null, so only
    // completed objects reach the authority.
    queue(handler.endElement(uri, local, name));
  }//End method: endElement(String, String, String) : void

  /**
   * This handles passing the AdminObject to the Authority for assignment to the final data structures. This ultimately
   * maintains a count of records in the batch and handles performance settings. Finally,
   * this does the commit once the batch exceeds the maximum batch size.
   *
   * @param adminObject IAdminObject The class structure to be processed.
   */
  public void queue(IAdminObject adminObject)
  {
    // Queuing after an abort has started is refused with an unchecked exception, which stops the
    // SAX parse.
    if(_authority.getStatus() == StatusCode.ABORTING)
    {
      throw(new RuntimeException("Parser is already aborting"));
    }

    if(adminObject == null)
    {
      return;
    }//End if: no admin object

    // Release handler status
    getActiveHandler(null).release();

    if(_authority.getDataSource() != null)
    {
      adminObject.getBbAttributes().setId("DataSourceId",
        _authority.getDataSource().getId());
    }//End if: data source is set

    // An "embed" attribute already set by the handler is kept; otherwise the element XML collected
    // in _buf becomes the embed value.
    if (((IBbObject) adminObject).getBbAttributes().getBbAttribute("embed") == null)
    {
      ((IBbObject) adminObject).getBbAttributes().setString("embed", _buf.toString());
    }

    // _buf is reset after each queued object so the next object's embed text holds only its own
    // elements.
    _buf = new StringBuffer();

    _authority.getLogger().stdOutLogCount(false);
    //Queue the object to the authority, do not commit at this time
    _authority.queue(adminObject);

    _batchSize++;
    // The commit happens once the count exceeds the limit, so with a batch size of 500 the 501st
    // object triggers it.
    if(_batchSize > _maxBatchSize)
    {
      delegateCommit();
    }//End if: we need to commit
    if(_waitLength > 0)
    {
      Thread.yield();
      try
      {
        // The setting is in seconds; a value of 2 pauses 2000 ms after every queued object, and an
        // interrupt only ends the pause early.
        Thread.sleep(_waitLength * 1000);
      }
      catch(InterruptedException ie)
      {
      }
    }
  }//End method: queue(IAdminObject) : void

  /**
   * This does the commit delegation to the parent object, Authority. It also resets the batch
   * size counter.
   */
  public void delegateCommit()
  {
    try
    {
      _authority.commit();
    }
    catch(SnapshotException se)
    {
      // Wrapped unchecked because the SAX callbacks that call this cannot throw SnapshotException;
      // execute turns it back into a SnapshotException.
      throw(new RuntimeException(se));
    }
    // The counter is reset only after a successful commit; a failed commit leaves it unchanged.
    _batchSize = 0;
  }//End method : delegateCommit() : void

  /**
   * _startElement
   *
   * @param name String
   * @param attrs Attributes
   */
  private void _startElement(String name, Attributes attrs)
  {
    _startElementBuffer(name, attrs, _buf);
  }
  /**
   * _startElementBuffer
   *
   * @param name String
   * @param attrs Attributes
   * @param sb StringBuffer
   */
  private void _startElementBuffer(String name, Attributes attrs, StringBuffer sb)
  {
    sb.append("<");
    sb.append(name);

    if(attrs != null)
    {

      int len = attrs.getLength();

      for (int i = 0; i < len; i++)
      {
        sb.append(" ");
        // Local names are used, so any namespace prefix on an attribute is dropped in the echoed
        // XML.
        sb.append(attrs.getLocalName(i));
        sb.append("=\"");
        sb.append(_normalize(attrs.getValue(i)));
        sb.append("\"");
      }
    }
    sb.append(">");
  }//End method: _startElementBuffer(String, Attributes, StringBuffer) : void

  /**
   * _endElement
   *
   * @param name String
   */
  private void _endElement(String name)
  {
  	_endElementBuffer(name, _buf);
  }
  /**
   * _endElementBuffer
   *
   * @param name String
   * @param sb StringBuffer
   */
  private void _endElementBuffer(String name, StringBuffer sb)
  {
    sb.append("</");
    sb.append(name);
    sb.append(">");
  }//End method: _endElementBuffer(String, StringBuffer) : void

  /**
   * _characters
   *
   * @param ch char[]
   * @param start int
   * @param length int
   */
  private void _characters(char [] ch, int start, int length)
  {
    _buf.append(_normalize(new String(ch, start, length)));
  }//End method: _characters(char[], int, int) : void

  /**
   * _normalize
   *
   * @param text String
   * @return String
   */
  private String _normalize(String text)
  {
    StringBuilder str = new StringBuilder();

    // A null value yields an empty string rather than failing.
    int len = (text != null) ? text.length() : 0;
    for (int i = 0; i < len; i++)
    {
      char ch = text.charAt(i);
      switch (ch)
      {
        case '<':
        {
          str.append("&lt;");
          break;
        }
        case '>':
        {
          str.append("&gt;");
          break;
        }
        case '&':
        {
          str.append("&amp;");
          break;
        }
        case '"':
        {
          str.append("&quot;");
          break;
        }
        case '\r':
        case '\n':
        {
          // Line breaks become numeric character references, e.g. '\n' becomes "&#10;", so they
          // survive inside attribute values.
          str.append("&#");
          str.append(Integer.toString(ch));
          str.append(";");
          break;
        }
        default:
        {
          str.append(String.valueOf(ch));
        }
      }
    }

    return str.toString();
  }//End method: _normalize(String) : String

  /**
   * A set used internally to track the handlers that are available for XML processing.
   */
  protected Map<String,IXmlHandler> _handlers;

  /**
   * The active xml handler.
   */
  protected IXmlHandler _activeHandler;

  /**
   * The inner authority for the class (technically, the outer class).
   */
  private Authority _authority;

  /**
   * The reader used internally.
   */
  private Reader _reader;

  /**
   * The number of objects currently in the batch.
   */
  private int _batchSize = 0;

  /**
   * The computed maximum batch size.
   */
  private int _maxBatchSize = -1;

  /**
   * The wait length if any is set in seconds.
   */
  private int _waitLength = -1;
  /**
   * The buffer used to collect the xml output.
   */
  private StringBuffer _buf = new StringBuffer();

	/**
	 * The membership xml buffer.
	 */
	private StringBuffer _activeMembershipXml = new StringBuffer();

	/**
	 * The membership name
	 */
	private String _activeMembershipType;

  /**
   * The override mask used to determine which parameters are to be permitted
   * to write assets that are under BlackBoard control.
   */
  protected BitSet _overrideMask;

  /**
   * This attribute provides the conversion utility instance the class uses
   * for attribute resolution and conversion.
   */
  protected ConversionUtility _conversionUtil;

}//End class: XmlParser
