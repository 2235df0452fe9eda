/*
 * Serializes a Task into the TASK element that TaskXmlLoaderImpl reads: id, title, description
 * with TEXT and TYPE, creator, optional group and updater, status, type, priority and dates. Each
 * id written goes through persistMappedId, and the result is stored back on the task, so calling
 * persist changes the task's ids. Group and updater elements are left out when those ids are
 * unset, and status is left out when null; the loader then leaves those fields as constructed.
 */
package blackboard.persist.task.impl;

import blackboard.data.task.Task;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.task.TaskXmlPersister;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TaskXmlPersisterImpl extends BaseXmlPersister implements TaskXmlPersister, TaskXmlDef
{

  @Override
  public Element persist(Task task, Document doc) throws PersistenceException
  {
    Element rootElement = XmlUtil.buildElement(doc, STR_XML_TASK, null);

    persistId(task, rootElement);

    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_TITLE, task.getTitle());
    
    Element descElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_DESCRIPTION, null);
    // The description is written unconditionally, so the task must carry a non-null description
    // here.
    XmlUtil.buildChildElement(doc, descElement, STR_XML_TEXT, task.getDescription().getText());
    XmlUtil.buildChildValueElement(doc, descElement, STR_XML_TYPE, FormattedTextMapping.typeToString(task.getDescription().getType()));

    Element userElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_USERID, null);
    // The creator element is always written, matching the loader, which always parses USERID.
    task.setCreatorUserId(persistMappedId(task.getCreatorUserId(), userElement, "value"));
    
    if (task.getGroupId().isSet())
    {
      Element groupElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_GROUPID, null);
      task.setGroupId(persistMappedId(task.getGroupId(), groupElement, "value"));
    }
    
    if (task.getUpdaterUserId().isSet())
    {
      Element updaterElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_UPDATERID, null);
      task.setUpdaterUserId(persistMappedId(task.getUpdaterUserId(), updaterElement, "value"));
    }
    
    if(task.getStatus() != null)
    	XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_GLOBALSTATUS, XmlUtil.writeBbEnum(task.getStatus()));

    // Type and priority are always written, whereas status above is skipped when null.
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_TYPE, XmlUtil.writeBbEnum(task.getType()));

    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_PRIORITY, XmlUtil.writeBbEnum(task.getPriority()));

    // persistDates writes the shared date fields and returns their container. DUE is added inside
    // that container, where the loader looks for it.
    Element datesElement = persistDates(task, doc, rootElement);
    XmlUtil.buildChildValueElement(doc, datesElement, STR_XML_DUE, XmlUtil.formatDate(task.getDueDate()));

    return rootElement;
  }
}
