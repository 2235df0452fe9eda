package blackboard.persist.impl.mapping;

import blackboard.base.FormattedText;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps a {@link FormattedText} to a text column and a column holding the text type as a
 * one-letter code: H (HTML), S (smart text) and P (plain text).
 */
public class FormattedTextMapping extends AbstractMapping
{
  private final String _strTextColumn;
  private final String _strTypeColumn;
  private final boolean _bIsMultiByte;
  private final boolean _bIsLob;

  public FormattedTextMapping(String strName, String strTextColumn, String strTypeColumn, Use eInsertUse,
                              Use eUpdateUse, boolean bPrimaryKey, boolean bIsMultiByte, boolean bIsLob)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _strTextColumn = strTextColumn;
    _strTypeColumn = strTypeColumn;
    _bIsMultiByte = bIsMultiByte;
    _bIsLob = bIsLob;
  }

  public String[] getColumns()
  {
    // This order fixes the parameter positions: text at nStartPos, type code at nStartPos + 1.
    return new String[] { _strTextColumn, _strTypeColumn };
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    // A LOB column needs a DatabaseContainer for DbUtil.getClob; otherwise the text is read as a
    // plain string.
    String text = _bIsLob
                  ? DbUtil.getClob(((DatabaseContainer) container).getBbDatabase(), rst,
                                   buildColumnName(strTableAlias, _strTextColumn), null)
                  : rst.getString(buildColumnName(strTableAlias, _strTextColumn));
    String type = rst.getString(buildColumnName(strTableAlias, _strTypeColumn));
    // A NULL or unknown type code reads as DEFAULT.
    return new FormattedText(text, stringToType(type));
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    // Text is read as a plain string here even when the column is a LOB.
    return new FormattedText(stmt.getString(nStartPos), stringToType(stmt.getString(nStartPos + 1)));
  }

  public Object unmarshall(Element parent) throws PersistenceException
  {
    Element e = getRootElement(parent);
    if (e == null)
    {
      // No element for this mapping reads as null.
      return null;
    }
    return new FormattedText(XmlUtil.getValueElementValue(e, "text"),
                             stringToType(XmlUtil.getValueElementValue(e, "type")));
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    FormattedText ft = (FormattedText) obj;
    String text = ft == null ? null : ft.getText();
    // Cast for every value, so the container must be a DatabaseContainer even for the plain string
    // case.
    DatabaseContainer dbContainer = (DatabaseContainer) container;
    // The LOB case is tested first, so a multibyte LOB goes through setNClob, not setNString.
    if (_bIsLob && _bIsMultiByte)
    {
      DbUtil.setNClob(dbContainer.getBbDatabase(), stmt, nStartPos, text);
    }
    else if (_bIsLob)
    {
      dbContainer.getBbDatabase().getType().getStatements().setClob(stmt, nStartPos, text);
    }
    else if (_bIsMultiByte)
    {
      DbUtil.setNString(dbContainer.getBbDatabase(), stmt, nStartPos, text);
    }
    else
    {
      DbUtil.setString(stmt, nStartPos, text);
    }
    // A null value stores NULL in both columns.
    DbUtil.setString(stmt, nStartPos + 1, ft == null ? null : typeToString(ft.getType()));
    return 2;
  }

  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    FormattedText ft = (FormattedText) obj;
    Element e = doc.createElement(getName());
    if (ft != null)
    {
      XmlUtil.buildChildValueElement(doc, e, "text", ft.getText());
      XmlUtil.buildChildValueElement(doc, e, "type", typeToString(ft.getType()));
    }
    return e;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  /** @return the type for the code; an unknown or empty code gives the default type. */
  public static FormattedText.Type stringToType(String value)
  {
    // Codes match exactly and case-sensitively; null, empty, lower-case or padded codes give
    // DEFAULT.
    if ("H".equals(value))
    {
      return FormattedText.Type.HTML;
    }
    if ("P".equals(value))
    {
      return FormattedText.Type.PLAIN_TEXT;
    }
    if ("S".equals(value))
    {
      return FormattedText.Type.SMART_TEXT;
    }
    return FormattedText.Type.DEFAULT;
  }

  public static String typeToString(FormattedText.Type type)
  {
    if (type == FormattedText.Type.HTML)
    {
      return "H";
    }
    if (type == FormattedText.Type.PLAIN_TEXT)
    {
      return "P";
    }
    // Every other type, DEFAULT and null included, is stored as "S", so a stored DEFAULT reads
    // back as SMART_TEXT.
    return "S";
  }
}
