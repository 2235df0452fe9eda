package blackboard.persist.impl;

/**
 * XML names shared by all XML loaders and persisters: objects carry their id in an attribute and
 * their creation and modification dates in a dates element.
 */
public interface CommonXmlDef
{
  /** Attribute holding the id of an object. */
  String XML_ATTR_ID = "id";
  /** Attribute holding a value. */
  String XML_ATTR_VALUE = "value";
  /** Element holding the dates of an object. */
  String XML_DATES = "DATES";
  /** Creation date (under the dates element). */
  String XML_CREATED = "CREATED";
  /** Modification date (under the dates element). */
  String XML_UPDATED = "UPDATED";
}
