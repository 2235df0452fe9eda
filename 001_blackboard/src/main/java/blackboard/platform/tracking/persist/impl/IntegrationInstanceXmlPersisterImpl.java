/*
 * Builds DOM elements for IntegrationInstance objects: persist makes one
 * PRODUCT_INTEGRATION_INSTANCE element with name, type, creation date and user count as
 * attributes, and persistList wraps the element for each instance in an outer element. Dates go
 * through formatDate, which delegates to ProductInstanceActivity's formatter.
 */
package blackboard.platform.tracking.persist.impl;

import blackboard.persist.impl.BaseXmlPersister;
import blackboard.platform.tracking.data.IntegrationInstance;
import blackboard.platform.tracking.data.ProductInstanceActivity;
import blackboard.platform.tracking.persist.IntegrationInstanceXmlPersister;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML persister implementation for IntegrationInstance objects.
 */
public class IntegrationInstanceXmlPersisterImpl
extends BaseXmlPersister
implements IntegrationInstanceXmlPersister, IntegrationInstanceXmlDef
{

  public static final String TYPE = "IntegrationInstanceXmlPersister";

  @Override
  public Element persist(IntegrationInstance obj, Document doc)
  {
    // The element is created from doc but not appended to it; the caller must attach it.
    Element rootElement = doc.createElement("PRODUCT_INTEGRATION_INSTANCE");

    // name
    rootElement.setAttribute("NAME", obj.getName());

    // type
    rootElement.setAttribute("TYPE", obj.getType());

    // creation date
    rootElement.setAttribute("CREATION", formatDate(obj.getCreationDate()));

    // number of users
    rootElement.setAttribute("USERS", obj.getUsers());

    return rootElement;
  }

  public Element persistList(List<IntegrationInstance> list, Document doc)
  {
    // The wrapper uses the same tag as each child, so the output nests
    // PRODUCT_INTEGRATION_INSTANCE inside itself; an empty list yields a wrapper with no children.
    Element rootElement = doc.createElement("PRODUCT_INTEGRATION_INSTANCE");

    Iterator<IntegrationInstance> i = list.iterator();
    while (i.hasNext())
    {
      IntegrationInstance piObj = i.next();
      Element piElement = persist(piObj, doc);
      rootElement.appendChild(piElement);
    }

    return rootElement;
  }

  /**
   * Returns a date formatted for export
   *
   * @param cal
   * @return String representing this date, or an empty string if cal is null
   */
  private static String formatDate(Calendar cal)
  {
    String dateString = "";
    // This check keeps persist from failing on an instance that has no creation date.
    if (cal != null)
    {
      dateString = ProductInstanceActivity.formatDate(cal.getTime());
    }
    return dateString;
  }

}
