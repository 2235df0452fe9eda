package blackboard.persist.impl.mapping;

import blackboard.base.Money;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Currency;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps a Money value onto a units column and, optionally, a currency column; with no currency
 * column name, only the units are stored and read back.
 */
public class MoneyMapping extends AbstractMapping
{
  private String _unitColumnName = null;
  private String _currencyColumnName = null;


  public MoneyMapping(String strName, String unitColumnName, Use eInsertUse,
                      Use eUpdateUse, boolean bPrimaryKey)
  {
    // A null currency column name means getColumns, marshall and unmarshall all work with the
    // units column alone.
    this(strName, unitColumnName, null, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  public MoneyMapping(String strName, String unitColumnName,
                      String currencyColumnName,
                      Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _unitColumnName = unitColumnName;
    _currencyColumnName = currencyColumnName;
  }


  public String[] getColumns()
  {
    // The column order here must match marshall, which binds units at nStartPos and the currency
    // code at nStartPos+1.
    if(StringUtil.isEmpty(_currencyColumnName))
      return new String[] { _unitColumnName };
    else
      return new String[] { _unitColumnName, _currencyColumnName };
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
    throws SQLException
  {
    long units = rst.getLong(buildColumnName(strTableAlias, _unitColumnName));
    // A SQL NULL in the units column yields a null Money, whatever the currency column holds.
    if (rst.wasNull())
      return null;

    Currency currency = null;
    if (StringUtil.notEmpty(_currencyColumnName))
    {
      String currencyCode =
        DbUtil.getString(rst, buildColumnName(strTableAlias, _currencyColumnName), null);
      // The currency column may hold null.
      if(StringUtil.notEmpty(currencyCode))
      {
        try
        {
          // An unknown code throws IllegalArgumentException; it is caught so that a bad code still
          // loads the amount, with a null currency.
          currency = Currency.getInstance(currencyCode);
        }
        catch(IllegalArgumentException iae)
        {
          // Ignore. If the currencyCode string does not represent a valid
          // currency, the currency is left null.
        }
      }
    }

    return new Money(units, currency);
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException(
        "Unmarshalling from a CallableStatement is not implemented yet");
  }

  public int marshall(Container container, PreparedStatement stmt,
                      int nStartPos, Object obj)
    throws SQLException
  {
    // A null obj writes NULL to every mapped column.
    Money money = (Money)obj;
    int count = 1;

    // The stored value is the sub-unit count from getSubUnits, so the column holds a whole number
    // of sub-units.
    Long units = (money != null ? Long.valueOf(money.getSubUnits()) : null);
    DbUtil.setLong(stmt, nStartPos, units);

    if (StringUtil.notEmpty(_currencyColumnName))
    {
      // With a currency column set, a non-null Money must carry a currency, or
      // getCurrency().getCurrencyCode() fails.
      String currencyCode = (money != null ?
                             money.getCurrency().getCurrencyCode() : null);
      // Write the currency code, or null when there is no money value
      DbUtil.setString(stmt, nStartPos+1, currencyCode);
      count++;
    }

    // Returns the number of parameters bound: 1 for units only, 2 when a currency column exists.
    return count;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }


  /**
   * The Money mapping expects the units to be stored as the inner text of the
   * named element, and the currency to be stored as an attribute named after
   * the currency column (if the currency column name is set). That is:
   *
   *  <fieldName currency='USD'>1080</fieldName>
   *
   *
   * @param e  Element containing the Money object as described above.
   * @return  Money object.
   * @throws PersistenceException  If anything goes wrong.
   */
  public Object unmarshall(Element e) throws PersistenceException
  {
    Element target = getRootElement(e);
    String value = XmlUtil.getElementValue(target);
    if (StringUtil.isEmpty(value))
      return null;

    // parseLong is applied to non-empty text only; empty text has already returned null above.
    Long l = XmlUtil.parseLong(value);

    String code = null;
    if(StringUtil.notEmpty(_currencyColumnName))
      code = e.getAttribute(_currencyColumnName);

    Currency c = null;
    if(StringUtil.notEmpty(code))
      c = Currency.getInstance(code);

    return new Money(l.longValue(), c);
  }


  /**
   * The marshall() method takes a instance of the Money class and turns it
   * into the element described by the unmarshall() method.
   * @see #unmarshall(Element)
   *
   * @param doc    The document that will be the owner of the returned Element.
   * @param obj    The Money object that will be represented by the XML.
   * @return   An Element representing the Money object (as described above).
   * @throws PersistenceException  If anything goes wrong.
   */
  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    // obj is dereferenced without a null check, so a null Money fails here rather than producing
    // an empty element.
    Money m = (Money)obj;
    Element e = XmlUtil.buildElement(doc, getName(),
            Long.toString(m.getSubUnits()));

    if (StringUtil.notEmpty(_currencyColumnName))
    {
      e.setAttribute(_currencyColumnName, m.getCurrency().getCurrencyCode());
    }

    return e;
  }

}
