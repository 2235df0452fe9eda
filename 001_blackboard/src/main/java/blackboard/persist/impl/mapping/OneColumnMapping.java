/*
 * Maps a value stored in a single database column. It keeps the column name, resolves it against a
 * table alias, and handles the XML form generically, leaving subclasses to convert between the
 * object and its text through convertToObject and convertToString.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class OneColumnMapping extends AbstractMapping
{
  /**
   * Can be changed after construction through setColumnName, so getColumns and getFullColumnName
   * always use the latest value.
   */
  private String _strColumnName = null;

  public OneColumnMapping(String strName, String strColumnName, Use eInsertUse,
                          Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _strColumnName = strColumnName;
  }

  protected String getColumnName()
  {
    return _strColumnName;
  }

  public void setColumnName(String value)
  {
    _strColumnName = value;
  }

  protected String getFullColumnName(String strTableAlias)
  {
    return buildColumnName(strTableAlias, _strColumnName);
  }

  public String[] getColumns()
  {
    // A new one-element array is built on each call, so a caller that changes it does not affect
    // this mapping.
    String[] aColumns = new String[]{ getColumnName() };
    return aColumns;
  }

  /**
   * Converts the XML text value into the mapped object.
   */
  protected abstract Object convertToObject(String value);


  /**
   * Converts the mapped object into its XML text value.
   */
  protected abstract String convertToString(Object value);


  /* (non-Javadoc)
   * @see blackboard.persist.impl.mapping.AbstractMapping#unmarshall(org.w3c.dom.Element)
   */
  public Object unmarshall(Element e) throws PersistenceException
  {
    Element target = getRootElement(e);
    String value = XmlUtil.getElementValue(target);

    // Empty text yields null, so convertToObject is only called with non-empty values.
    if (StringUtil.isEmpty(value))
      return null;

    return convertToObject(value);
  }


  /* (non-Javadoc)
   * @see blackboard.persist.impl.mapping.AbstractMapping#marshall(org.w3c.dom.Document, java.lang.Object)
   */
  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    // A null object is written as an empty CDATA section, and convertToString is never called with
    // null.
    String value = "";

    if(obj != null)
      value = convertToString(obj);

    Element element = doc.createElement(getName());
    CDATASection cData = doc.createCDATASection(value); 
    element.appendChild(cData);

    return element;
  }

}
