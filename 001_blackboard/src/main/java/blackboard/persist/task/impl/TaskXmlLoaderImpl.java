/*
 * Rebuilds a Task from a TASK element, or from a stream whose root is one; the stream variant
 * parses a document and delegates to the element variant. Title, creator id and priority are
 * always read. Description, group, updater, status, type and due date are applied only when their
 * element or value is present, so absent parts keep the values set by the Task constructor. Ids
 * are resolved through the persistence manager's container.
 */
package blackboard.persist.task.impl;

import blackboard.base.FormattedText;
import blackboard.data.course.Group;
import blackboard.data.task.Task;
import blackboard.data.task.TaskProgress;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.task.TaskXmlLoader;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TaskXmlLoaderImpl extends BaseXmlLoader implements TaskXmlLoader, TaskXmlDef
{

  @Override
  public Task load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(STR_XML_TASK))
      throw new IllegalArgumentException();

    Task task = new Task();

    task.setId(loadId(task.getDataType(), rootElement));

    // Script tags in the title are renamed so markup from the imported file will not run when
    // shown; the rewrite ignores case.
    task.setTitle(XmlUtil.getValueElementValue(rootElement, STR_XML_TITLE)
                            .replaceAll("(?i)<script", "<disable-script")
                            .replaceAll("(?i)</script", "</disable-script"));
    
    // The description is optional. When present, its TEXT child supplies the text and its TYPE
    // value is mapped to a formatted-text type.
    Element descElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_DESCRIPTION, false);
    if (descElement != null)
    {
      task.setDescription(
          new FormattedText(XmlUtil.getElementValue(descElement, STR_XML_TEXT), 
              FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(descElement, STR_XML_TYPE))));
    }

    String strUserId = XmlUtil.getValueElementValue(rootElement, STR_XML_USERID);
    task.setCreatorUserId(XmlUtil.parseId(_pm.getContainer(),User.DATA_TYPE, strUserId));

    String strGroupId = XmlUtil.getValueElementValue(rootElement, STR_XML_GROUPID);
    // The group id is set only for a non-null value, and so is the updater id below. The creator
    // id above, by contrast, is always parsed.
    if(strGroupId != null)
    	task.setGroupId(XmlUtil.parseId(_pm.getContainer(), Group.DATA_TYPE, strGroupId));

    String strUpdaterUserId = XmlUtil.getValueElementValue(rootElement, STR_XML_UPDATERID);
    if(strUpdaterUserId != null)
    	task.setUpdaterUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strUpdaterUserId));

    Element statusElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_GLOBALSTATUS, false);
    if (statusElement != null)
    {
      String strTemp = XmlUtil.getValueElementValue(statusElement);
      // The STATUS element is parsed as a TaskProgress.Status, with its DEFAULT passed as the
      // fallback.
      task.setStatus((TaskProgress.Status)XmlUtil.parseBbEnum(strTemp, TaskProgress.Status.class, TaskProgress.Status.DEFAULT));
    }
    
    Element typeElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_TYPE, false);
    if (typeElement != null)
    {
      String strTemp = XmlUtil.getValueElementValue(typeElement);
      task.setType((Task.Type)XmlUtil.parseBbEnum(strTemp, Task.Type.class, Task.Type.DEFAULT));
    }

    String strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_PRIORITY);
    // Priority is read whether or not the element exists, relying on the DEFAULT fallback passed
    // to parseBbEnum.
    task.setPriority((Task.Priority)XmlUtil.parseBbEnum(strTemp, Task.Priority.class, Task.Priority.DEFAULT));


    // loadDates reads the shared date fields through the base loader and returns the dates
    // element. The due date is taken from its DUE child only when that element exists, with null
    // as the parse fallback.
    Element datesElement = loadDates(task, rootElement);
    if (datesElement != null)
      task.setDueDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, STR_XML_DUE), null));

    return task;

  }

  @Override
  public Task load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    Document doc;
    try
    {
      doc = XmlUtil.createDocFromInputStream(is);
      return load(doc.getDocumentElement());
    }
    catch (Exception e)
    {
      // Parse failures and a wrong root tag both surface as a PersistenceException that carries
      // the original cause.
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }

}
