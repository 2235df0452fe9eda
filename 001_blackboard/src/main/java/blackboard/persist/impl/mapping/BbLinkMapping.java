package blackboard.persist.impl.mapping;

import blackboard.data.BbLink;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps a {@link BbLink} to its name, url and description columns.
 */
public class BbLinkMapping extends AbstractMapping
{
  private final String _strNameColumn;
  private final String _strUrlColumn;
  private final String _strDescriptionColumn;

  public BbLinkMapping(String strName, String strNameColumn, String strUrlColumn, String strDescriptionColumn,
                       Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _strNameColumn = strNameColumn;
    _strUrlColumn = strUrlColumn;
    _strDescriptionColumn = strDescriptionColumn;
  }

  public String[] getColumns()
  {
    // This order fixes the parameter positions: name at nStartPos, url at +1, description at +2.
    return new String[] { _strNameColumn, _strUrlColumn, _strDescriptionColumn };
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    // Columns are read by alias-qualified name, so their place in the select list does not matter.
    String name = rst.getString(buildColumnName(strTableAlias, _strNameColumn));
    String url = rst.getString(buildColumnName(strTableAlias, _strUrlColumn));
    String desc = rst.getString(buildColumnName(strTableAlias, _strDescriptionColumn));
    return new BbLink(name, url, desc);
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    // Reads three consecutive out parameters in getColumns() order.
    return new BbLink(stmt.getString(nStartPos), stmt.getString(nStartPos + 1), stmt.getString(nStartPos + 2));
  }

  public Object unmarshall(Element parent) throws PersistenceException
  {
    Element e = getRootElement(parent);
    // No element for this mapping reads as null rather than as an empty link.
    if (e == null)
    {
      return null;
    }
    return new BbLink(XmlUtil.getValueElementValue(e, "name"), XmlUtil.getValueElementValue(e, "url"),
                      XmlUtil.getValueElementValue(e, "description"));
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    BbLink link = (BbLink) obj;
    // A null link still binds three NULL parameters, keeping later positions in step.
    DbUtil.setString(stmt, nStartPos, link == null ? null : link.getName());
    DbUtil.setString(stmt, nStartPos + 1, link == null ? null : link.getUrl());
    DbUtil.setString(stmt, nStartPos + 2, link == null ? null : link.getDescription());
    return 3;
  }

  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    BbLink link = (BbLink) obj;
    Element e = doc.createElement(getName());
    // A null link is written as an element with no children.
    if (link != null)
    {
      XmlUtil.buildChildValueElement(doc, e, "name", link.getName());
      XmlUtil.buildChildValueElement(doc, e, "url", link.getUrl());
      XmlUtil.buildChildValueElement(doc, e, "description", link.getDescription());
    }
    return e;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }
}
