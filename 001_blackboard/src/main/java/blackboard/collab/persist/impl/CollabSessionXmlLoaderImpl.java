/*
 * Builds CollabSession objects from XML, either from a single COLLABSESSION element or from a
 * COLLABSESSIONS element holding several. The InputStream forms parse the stream into a document
 * and pass its root element to the matching Element form. For each session it reads the id, title,
 * tool and group references, optional dates and optional flags, turning the reference strings into
 * ids through the persistence manager.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabSession;
import blackboard.collab.data.CollabTool;
import blackboard.collab.persist.CollabSessionXmlLoader;
import blackboard.data.course.Group;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML implementation of the CollabSessionXmlLoader interface.
 * 
 */
public class CollabSessionXmlLoaderImpl extends BaseXmlLoader implements CollabSessionXmlLoader, CollabSessionXmlDef
{
  public CollabSessionXmlLoaderImpl()
  {
    super();
  }

  public CollabSession load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // A root with any other name is rejected with an IllegalArgumentException that carries no
    // message.
    if (!rootElement.getNodeName().equals("COLLABSESSION"))
    {
      throw new IllegalArgumentException();
    }

    CollabSession obj = new CollabSession();

    obj.setId(loadId(obj.getDataType(), rootElement));
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, "TITLE"));

    // Sets a reference to the CollabTool associated with this session.
    obj.setToolTypeId(_pm.generateId(CollabTool.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, "TOOLTYPEID")));

    // Sets a reference to the Group associated with this session.
    obj.setGroupId(_pm.generateId(Group.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, "GROUPID")));

    // loadDates is inherited; only when it returns an element are the start and end dates read,
    // each parsed with null as the fallback.
    Element datesElement = loadDates(obj, rootElement);
    if (datesElement != null)
    {
      obj.setStartDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, "STARTDATE"), null));
      obj.setEndDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, "ENDDATE"), null));
    }

    // see if flags are present:
    Element flagsElement = XmlUtil.getFirstNamedElement(rootElement, "FLAGS");
    if (flagsElement != null) {
      // Each flag is parsed with the object's current value as the default, so an absent FLAGS
      // element or flag leaves that value as the new CollabSession set it.
      obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISAVAILABLE"), obj
          .getIsAvailable()));
      obj.setHasArchives(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "HASARCHIVES"), obj
          .getHasArchives()));
    }

    return obj;
  }

  public CollabSession load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      // Any exception, including the IllegalArgumentException for a wrong root name or a
      // PersistenceException from load, is wrapped in a new PersistenceException.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }

  public List<CollabSession> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals("COLLABSESSIONS"))
    {
      throw new IllegalArgumentException();
    }

    List<CollabSession> list = new ArrayList<CollabSession>();

    NodeList childList = rootElement.getChildNodes();
    for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);
      // Only element children named COLLABSESSION are loaded; whitespace text and other elements
      // are skipped, and a root with none yields an empty list.
      if (childNode instanceof Element && childNode.getNodeName().equals("COLLABSESSION"))
      {
        list.add(load((Element) childNode));
      }
    }

    return list;
  }

  public List<CollabSession> loadList(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }
}
