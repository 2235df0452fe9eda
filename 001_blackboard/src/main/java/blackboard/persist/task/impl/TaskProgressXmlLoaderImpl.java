/*
 * Builds TaskProgress objects from XML, either from one TASKPROGRESS element or from a
 * TASKPROGRESSLIST holding several. It accepts either an element or a raw stream. The stream
 * variants parse a document and hand its root element to the element variants. loadList calls load
 * once for each matching child, so one tag check and one field mapping serve every entry point.
 * Task and user ids are resolved through the persistence manager's container. Priority and status
 * are parsed with their DEFAULT constants passed as the fallback.
 */
package blackboard.persist.task.impl;

import blackboard.data.task.Task;
import blackboard.data.task.TaskProgress;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.task.TaskProgressXmlLoader;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TaskProgressXmlLoaderImpl extends BaseXmlLoader implements TaskProgressXmlLoader, TaskProgressXmlDef
{

  @Override
  public TaskProgress load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // A wrong root tag throws IllegalArgumentException with no message; when called from the
    // stream variant this becomes a PersistenceException.
    if (!rootElement.getNodeName().equals(STR_XML_TASKPROGRESS))
      throw new IllegalArgumentException();

    TaskProgress obj = new TaskProgress();

    // The record's own id is read from the root element by the base loader, keyed by the
    // TaskProgress data type.
    obj.setId(loadId(obj.getDataType(), rootElement));

    String strTaskId = XmlUtil.getValueElementValue(rootElement, STR_XML_TASKID);
    // The TASKID text is parsed as an Id of the Task data type, and the USERID text below as a
    // User id.
    obj.setTaskId(XmlUtil.parseId(_pm.getContainer(),Task.DATA_TYPE, strTaskId));

    String strUserId = XmlUtil.getValueElementValue(rootElement, STR_XML_USERID);
    obj.setUserId(XmlUtil.parseId(_pm.getContainer(),User.DATA_TYPE, strUserId));

    String strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_PRIORITY);
    obj.setPriority((Task.Priority)XmlUtil.parseBbEnum(strTemp, Task.Priority.class, Task.Priority.DEFAULT));

    strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_STATUS);
    obj.setStatus((TaskProgress.Status)XmlUtil.parseBbEnum(strTemp, TaskProgress.Status.class, TaskProgress.Status.DEFAULT));

    return obj;
  }

  @Override
  public TaskProgress load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    Document doc;
    try
    {
      doc = XmlUtil.createDocFromInputStream(is);
      return load(doc.getDocumentElement());
    }
    catch (Exception e)
    {
      // Every failure lands here as a PersistenceException that keeps the cause, including a bad
      // root tag thrown by load.
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }

  public List<TaskProgress> loadList(Element rootElement)  throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(STR_XML_TASKPROGRESSLIST))
      throw new IllegalArgumentException();

    List<TaskProgress> list = new ArrayList<TaskProgress>();
    NodeList childList = rootElement.getChildNodes();
    // Only element children are considered, so whitespace and comments between entries are
    // skipped. Elements with any other tag are ignored rather than rejected, and a list element
    // with no children gives an empty list.
    for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);
      if(childNode instanceof Element)
      {
        if(childNode.getNodeName().equals(STR_XML_TASKPROGRESS))
          list.add(load((Element)childNode));
      }
    }

    return list;
  }

  public List<TaskProgress> loadList(InputStream is)  throws IllegalArgumentException, PersistenceException
  {
    Document doc;
    try
    {
      doc = XmlUtil.createDocFromInputStream(is);
      return loadList(doc.getDocumentElement());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }
}
