/*
 * Builds CourseMembership objects from DOM XML. load(Element) requires a COURSEMEMBERSHIP root and
 * fills the id, user, child course, role, favorite links, image, text fields, flags and dates.
 * loadList requires a COURSEMEMBERSHIPS root and calls load for each direct child element of that
 * name. The InputStream overloads parse a document and delegate. They wrap any failure in a
 * PersistenceException with a localized message, including the IllegalArgumentException thrown for
 * a wrong root.
 */
package blackboard.persist.course.impl;

import blackboard.data.BbFile;
import blackboard.data.BbLink;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @see blackboard.persist.course.CourseMembershipXmlLoader
 */
public class CourseMembershipXmlLoaderImpl extends BaseXmlLoader implements CourseMembershipXmlLoader,
    CourseMembershipXmlDef
{

  /**
   * @see blackboard.persist.course.CourseMembershipXmlLoader#load(org.w3c.dom.Element)
   */
  public CourseMembership load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // A wrong root name raises an IllegalArgumentException with no message.
    if (!rootElement.getNodeName().equals(STR_XML_COURSEMEMBERSHIP))
    {
      throw new IllegalArgumentException();
    }

    // load properties specific to CourseMembership...
    CourseMembership obj = new CourseMembership();
    obj.setId(loadId(obj.getDataType(), rootElement));

    // userid...
    String strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_USERID);
    obj.setUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strTemp));

    // child course id...
    strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_CHILD_COURSE_ID);
    // The child course is set only when the element has a non-empty value; otherwise the field
    // keeps its default.
    if (StringUtil.notEmpty(strTemp))
      obj.setChildCourseId(XmlUtil.parseId(_pm.getContainer(), Course.DATA_TYPE, strTemp));

    // role...
    strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_ROLE);
    obj.parseAndSetRole(strTemp);

    // favorite links...
    Element favLinksElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_FAVORITELINKS, false);
    if (favLinksElement != null)
    {
      int nLoop = 0;
      Element link = null;
      String strName = null;
      String strUrl = null;
      String strDesc = null;
      // getElementsByTagName searches all descendants of FAVORITELINKS, not just its direct
      // children.
      NodeList linkList = favLinksElement.getElementsByTagName(STR_XML_LINK);
      // item returns null once the index passes the last node, which ends the loop. An empty list
      // appends no links.
      while ((link = (Element) linkList.item(nLoop++)) != null)
      {
        // The link name is read from the literal "value" attribute. An absent attribute comes back
        // from DOM as an empty string, not null.
        strName = link.getAttribute("value");
        strUrl = link.getAttribute(STR_XML_ATTR_URL);
        strDesc = link.getAttribute(STR_XML_ATTR_DESCRIPTION);
        obj.appendFavoriteLink(new BbLink(strName, strUrl, strDesc));
      }
    }

    // image file...
    obj.setImageFile(new BbFile(XmlUtil.getValueElementValue(rootElement, STR_XML_IMAGE)));

    // introduction...
    obj.setIntroduction(XmlUtil.getElementValue(rootElement, STR_XML_INTRODUCTION));

    // notes...
    obj.setNotes(XmlUtil.getElementValue(rootElement, STR_XML_NOTES));

    // personal info...
    obj.setPersonalInfo(XmlUtil.getElementValue(rootElement, STR_XML_PERSONALINFO));

    // flags...
    Element flagsElement = XmlUtil.getFirstNamedElement(rootElement, "FLAGS", false);
    // Without a FLAGS element every flag keeps the object's default. Inside it, each flag's
    // current value is passed as the fallback for parseBoolean.
    if (flagsElement != null)
    {
      // availability...
      obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISAVAILABLE"), obj
          .getIsAvailable()));
      // cartridge access...
      obj.setHasCartridgeAccess(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,
          STR_XML_HASCARTRIDGEACCESS), obj.getHasCartridgeAccess()));
      // receive email...
      obj.setReceiveEmail(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_RECEIVEEMAIL), obj
          .getReceiveEmail()));
      // displayed in roster...
      obj.setIncludedInRoster(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,
          STR_XML_INCLUDEDINROSTER), obj.getIncludedInRoster()));
      obj.setIsLimitedGrader(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement,
          STR_XML_LIMITEDGRADER), obj.getIsLimitedGrader()));
    }

    // dates...
    Element datesElement = loadDates(obj, rootElement);
    // Both dates fall back to null when their element is missing.
    if (datesElement != null)
    {
      // enrollment_date...
      obj.setEnrollmentDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, STR_XML_ENROLLMENT), null));
      obj.setLastAccessDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, STR_XML_LASTACCESS), null));
    }

    // done...
    return obj;
  }

  /**
   * @see blackboard.persist.course.CourseMembershipXmlLoader#load(java.io.InputStream)
   */
  public CourseMembership load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      // A document whose root is not COURSEMEMBERSHIP also ends up as a PersistenceException here.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }

  /**
   * @see blackboard.persist.course.CourseMembershipXmlLoader#loadList(org.w3c.dom.Element)
   */
  public List<CourseMembership> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(STR_XML_COURSEMEMBERSHIPS))
    {
      throw new IllegalArgumentException();
    }

    // loop...
    List<CourseMembership> list = new ArrayList<CourseMembership>();
    NodeList childList = rootElement.getChildNodes();
    // Only direct children are examined. Text and whitespace nodes are skipped, and elements with
    // other names are ignored.
    for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);
      if (childNode instanceof Element)
      {
        // if this node is of the type we are looking for...
        if (childNode.getNodeName().equals(STR_XML_COURSEMEMBERSHIP))
          list.add(load((Element) childNode));
      }
    }

    return list;
  }

  /**
   * @see blackboard.persist.course.CourseMembershipXmlLoader#loadList(java.io.InputStream)
   */
  public List<CourseMembership> loadList(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      // As with load, parse errors and a wrong root are both reported as PersistenceException.
      return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }
}
