package blackboard.persist.impl.mapping;

import blackboard.base.BbList;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps a {@link BbList} to a fixed list of element mappings: element i is read and written by
 * mapping i, and the columns are those of all element mappings in order.
 */
public class BbListMapping extends AbstractMapping
{
  private final List<Mapping> _elements;

  public BbListMapping(String strName, List<Mapping> elements, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    // Copied so later changes to the caller's list do not change this mapping's column layout.
    _elements = new ArrayList<Mapping>(elements);
  }

  public String[] getColumns()
  {
    List<String> columns = new ArrayList<String>();
    for (Mapping m : _elements)
    {
      for (String c : m.getColumns())
      {
        columns.add(c);
      }
    }
    return columns.toArray(new String[columns.size()]);
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
      throws SQLException, PersistenceException
  {
    BbList<Object> list = new BbList<Object>();
    for (Mapping m : _elements)
    {
      // Result set columns are read by name, so no position is tracked here, unlike the statement
      // form.
      list.add(m.unmarshall(container, rst, strTableAlias));
    }
    return list;
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    BbList<Object> list = new BbList<Object>();
    int pos = nStartPos;
    for (Mapping m : _elements)
    {
      list.add(m.unmarshall(container, stmt, pos));
      // Each element moves on by its own column count: after a one-column element, a BbLinkMapping
      // element starts at nStartPos + 1 and the next at + 4.
      pos += m.getColumns().length;
    }
    return list;
  }

  public Object unmarshall(Element parent) throws PersistenceException
  {
    Element e = getRootElement(parent);
    BbList<Object> list = new BbList<Object>();
    for (Mapping m : _elements)
    {
      // With no element the list still has one null entry per element mapping.
      list.add(e == null ? null : m.unmarshall(e));
    }
    return list;
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
      throws SQLException, PersistenceException
  {
    List<?> list = (List<?>) obj;
    int pos = nStartPos;
    for (int i = 0; i < _elements.size(); i++)
    {
      // A null or short list is padded with nulls; items beyond the element mappings are ignored.
      Object value = (list != null && i < list.size()) ? list.get(i) : null;
      // Advances by what the element reports it bound, which for BbFileMapping is 1 or 2.
      pos += _elements.get(i).marshall(container, stmt, pos, value);
    }
    // Total parameters bound by all elements, e.g. 1 + 3 = 4.
    return pos - nStartPos;
  }

  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    List<?> list = (List<?>) obj;
    Element e = doc.createElement(getName());
    for (int i = 0; i < _elements.size(); i++)
    {
      Object value = (list != null && i < list.size()) ? list.get(i) : null;
      e.appendChild(_elements.get(i).marshall(doc, value));
    }
    return e;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    int pos = nStartPos;
    for (Mapping m : _elements)
    {
      m.registerOutParameter(stmt, pos);
      // Must advance the same way as marshall, or out parameters land on the wrong positions.
      pos += m.getColumns().length;
    }
  }
}
