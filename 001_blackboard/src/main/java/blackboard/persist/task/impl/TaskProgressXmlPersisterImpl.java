/*
 * Writes TaskProgress objects as XML in the shape TaskProgressXmlLoaderImpl reads back. A single
 * object becomes a TASKPROGRESS element with its id, task id, user id, priority and status; a list
 * becomes a TASKPROGRESSLIST wrapping one such element per entry, in list order. Writing has a
 * side effect: the task and user ids on each object are replaced by whatever persistMappedId
 * returns.
 */
package blackboard.persist.task.impl;

import blackboard.data.task.TaskProgress;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.task.TaskProgressXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles the persistence of a {@link TaskProgress} object to XML
 */
public class TaskProgressXmlPersisterImpl extends BaseXmlPersister implements TaskProgressXmlPersister, TaskProgressXmlDef
{

  @Override
  public Element persist(TaskProgress obj, Document doc)
      throws PersistenceException
  {
    Element rootElement = XmlUtil.buildElement(doc, STR_XML_TASKPROGRESS, null);
    
    persistId(obj, rootElement);

    
    Element taskElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_TASKID, null);
    // The mapped id goes into the value attribute of TASKID, and the id it returns is stored back
    // on obj.
    obj.setTaskId(persistMappedId(obj.getTaskId(), taskElement, "value"));
    
    Element userElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_USERID, null);
    obj.setUserId(persistMappedId(obj.getUserId(), userElement, "value"));

    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_PRIORITY, XmlUtil.writeBbEnum(obj.getPriority()));
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_STATUS, XmlUtil.writeBbEnum(obj.getStatus()));
    
    return rootElement;
  }

  @Override
  public Element persistList(List<TaskProgress> list, Document doc) throws PersistenceException
  {
    // Each entry is appended in iteration order, and an empty list yields an empty
    // TASKPROGRESSLIST element.
    Element rootElement = doc.createElement(STR_XML_TASKPROGRESSLIST);
    Iterator<TaskProgress> i = list.iterator();
    while(i.hasNext())
      rootElement.appendChild(persist(i.next(), doc));

    return rootElement;
  }

}
