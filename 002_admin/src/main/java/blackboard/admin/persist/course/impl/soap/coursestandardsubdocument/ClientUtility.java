/*
 * Prepares a remote request for saving or removing course standard sub-documents. The save and
 * remove methods record the remote method name and rebuild the argument list, which the getters
 * then expose together with the fixed namespace. Each call overwrites the method and arguments
 * left by the previous one, so the getters reflect only the latest call.
 */
package blackboard.admin.persist.course.impl.soap.coursestandardsubdocument;

import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.admin.persist.course.CourseStandardSubDocumentXmlPersister;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.persist.PersistenceException;
import blackboard.util.ObjectSerializer;
import blackboard.xml.XmlUtil;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;

public class ClientUtility implements IClientUtility
{
  private static final String   SOAP_URN     = "CourseStdSubDocServerUtility";
  private static final String   SAVE         = "save";
  private static final String   REMOVE       = "remove";
  private String                _sMethod;
  /**
   * Reused across calls, with a fixed order: the XML of the list comes first, then the serialized
   * authority settings.
   */
  private final Vector<String>  _vArgs = new Vector<String>();
  
  public String getObjectNameSpace()
  { 
    return SOAP_URN; 
  }

  public String getMethodName() 
  { 
    return _sMethod; 
  }

  public Vector<String> getArguments() 
  { 
    return _vArgs; 
  }
  
  public void save(List<CourseStandardSubDocument> objList)
      throws PersistenceException
  { 
    _sMethod = SAVE;
    setArgs(objList);
  }
  
  public void remove(List<CourseStandardSubDocument> objList)
  throws PersistenceException
  {
    _sMethod = REMOVE;
    setArgs(objList);
  }
  
  private void setArgs(List<CourseStandardSubDocument> objList)
  throws PersistenceException
  {
    // Clearing first keeps arguments from an earlier save or remove from leaking into this
    // request.
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objList));
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }
  
  private static final String convertToString(List<CourseStandardSubDocument> list)
      throws PersistenceException
  {
    try {
      Document doc = XmlUtil.buildDocument();
      CourseStandardSubDocumentXmlPersister p = 
         CourseStandardSubDocumentXmlPersister.Default.getInstance();
      p.persist(list, doc);
      return XmlUtil.createEncodedStringFromDoc(doc, false, "UTF-8");
    } catch (PersistenceException e) {
      throw e;
    } catch (IOException io) {
      throw new PersistenceException(io);
    } catch (Exception e) {
      throw new PersistenceException(e);
    }
  }
}
