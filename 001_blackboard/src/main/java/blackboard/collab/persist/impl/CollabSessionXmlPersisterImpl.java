/*
 * Turns a CollabSession into a DOM element tree that is not yet attached to the document. persist
 * builds one COLLABSESSION element holding the id, title, tool type, group, start and end dates,
 * and availability flags. persistList puts one such element per session under a COLLABSESSIONS
 * element. Both methods only create nodes with the given Document, so attaching the returned
 * element is left to the caller.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabSession;
import blackboard.collab.persist.CollabSessionXmlPersister;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Persists CollabSession instances into intermediate XML.
 * 
 * @see CollabSession
 * @see BaseXmlPersister
 */
public class CollabSessionXmlPersisterImpl extends BaseXmlPersister implements
    CollabSessionXmlPersister, CollabSessionXmlDef
{
  @Override
  public Element persist(CollabSession obj, Document doc)
      throws PersistenceException
  {
    // Establish root element
    Element rootElement = doc.createElement("COLLABSESSION");
    // Persist id
    persistId(obj, rootElement);
    // Build content
    XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", obj.getTitle());
    // Both Id values are written in their external string form, and a null tool type id or group
    // id throws a NullPointerException here.
    XmlUtil.buildChildValueElement(doc, rootElement, "TOOLTYPEID", obj
        .getToolTypeId().toExternalString());
    XmlUtil.buildChildValueElement(doc, rootElement, "GROUPID", obj.getGroupId()
        .toExternalString());
    // The start and end dates are nested under the element that persistDates returns, not directly
    // under the root.
    Element datesElement = persistDates(obj, doc, rootElement);
    XmlUtil.buildChildValueElement(doc, datesElement, "STARTDATE", XmlUtil
        .formatDate(obj.getStartDate()));
    XmlUtil.buildChildValueElement(doc, datesElement, "ENDDATE", XmlUtil
        .formatDate(obj.getEndDate()));
    // FLAGS is created with no value and only serves as the parent of the two boolean flags, which
    // String.valueOf writes as "true" or "false".
    Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS",
        null);
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISAVAILABLE", String
        .valueOf(obj.getIsAvailable()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "HASARCHIVES", String
        .valueOf(obj.getHasArchives()));

    return rootElement;
  }

  @Override
  public Element persistList(List<CollabSession> list, Document doc)
      throws PersistenceException
  {
    Element rootElement = doc.createElement("COLLABSESSIONS");
    // Child elements keep the list's order, and an empty list yields an empty COLLABSESSIONS
    // element.
    for (Iterator<CollabSession> i = list.iterator(); i.hasNext();)
    {
      rootElement.appendChild(persist(i.next(), doc));
    }
    return rootElement;
  }

}
