package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.BbObject;
import blackboard.data.Identifiable;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of XML persisters: writes the id of an object as an attribute and its dates as a dates
 * element, as read back by {@link BaseXmlLoader}.
 */
public class BaseXmlPersister implements Persister
{
  /**
   * Both fields stay null until init, and every method that uses _pm needs init first.
   */
  protected BbPersistenceManager _pm = null;
  protected AppVersion _appVersion = null;

  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    _pm = pm;
    _appVersion = appVersion;
  }

  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  /** @return the persister of the type, from the persistence manager of this persister. */
  protected Persister getPersister(String type) throws PersistenceException
  {
    return _pm.getPersister(type);
  }

  /** Writes the id of the object into the element's id attribute. */
  protected void persistId(Identifiable obj, Element element)
  {
    Id id = obj.getId();
    // A null or unset id writes no attribute, and BaseXmlLoader.loadId reads that back as the
    // unset id.
    if (id != null && id.isSet())
    {
      element.setAttribute(CommonXmlDef.XML_ATTR_ID, id.toExternalString());
    }
  }

  /**
   * Writes the id into the given attribute of the element.
   *
   * @return the id as written.
   */
  protected Id persistMappedId(Id id, Element element, String attribute)
  {
    // The id is returned unchanged even when nothing is written, so a call can be used inline.
    if (id != null && id.isSet())
    {
      element.setAttribute(attribute, id.toExternalString());
    }
    return id;
  }

  /** Adds the dates element with the creation and modification dates. @return the dates element. */
  protected Element persistDates(BbObject obj, Document doc, Element rootElement)
  {
    // The dates element and both of its values are always written, whatever the object's dates
    // are.
    Element dates = XmlUtil.buildChildElement(doc, rootElement, CommonXmlDef.XML_DATES, null);
    XmlUtil.buildChildValueElement(doc, dates, CommonXmlDef.XML_CREATED, XmlUtil.formatDate(obj.getCreatedDate()));
    XmlUtil.buildChildValueElement(doc, dates, CommonXmlDef.XML_UPDATED, XmlUtil.formatDate(obj.getModifiedDate()));
    return dates;
  }
}
