package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.BbObject;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Element;

/**
 * Base of XML loaders: reads the id and dates written by {@link BaseXmlPersister}.
 */
public class BaseXmlLoader implements Loader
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

  /** @return the loader of the type, from the persistence manager of this loader. */
  protected Loader getLoader(String type) throws PersistenceException
  {
    return _pm.getLoader(type);
  }

  /** @return the id in the element's id attribute, or the unset id if it has none. */
  protected Id loadId(DataType dataType, Element element) throws PersistenceException
  {
    return XmlUtil.parseId(_pm.getContainer(), dataType, element.getAttribute(CommonXmlDef.XML_ATTR_ID));
  }

  /**
   * The id is generated by the persistence manager from the data type and key.
   */
  protected Id generateId(DataType dataType, String key) throws PersistenceException
  {
    return _pm.generateId(dataType, key);
  }

  /**
   * Sets the creation and modification dates of the object from the dates element.
   *
   * @return the dates element, or null if there is none.
   */
  protected Element loadDates(BbObject obj, Element rootElement)
  {
    Element dates = XmlUtil.getFirstNamedElement(rootElement, CommonXmlDef.XML_DATES, false);
    // Without a dates element, the object's dates are left untouched.
    if (dates != null)
    {
      // When the element exists, both dates are set from it, even if one of its values is absent.
      obj.setCreatedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(dates, CommonXmlDef.XML_CREATED), null));
      obj.setModifiedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(dates, CommonXmlDef.XML_UPDATED), null));
    }
    return dates;
  }
}
