package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Restricts a column to a list of accepted values.
 */
public class CheckValueConstraint extends Constraint
{
  protected static final String XML_CHECK = "value-constraint";
  private static final String XML_NAME = "name";
  private static final String XML_ACCEPTED_VALUE = "accepted-value";
  private static final String XML_VALUE = "value";

  /** One accepted value (SQL literal text). */
  public static class AcceptedValue
  {
    private final String _value;

    public AcceptedValue(String value)
    {
      _value = value;
    }

    public String getValue()
    {
      return _value;
    }

    @Override
    public String toString()
    {
      return _value;
    }
  }

  private List<AcceptedValue> _acceptedValues = new ArrayList<AcceptedValue>();

  public CheckValueConstraint(String constraintName, String tableName, List<ColumnReference> columnRefs,
                              boolean isNameGenerated)
  {
    super(constraintName, tableName, columnRefs, isNameGenerated);
  }

  @Override
  public String getElementName()
  {
    return XML_CHECK;
  }

  /** Reads the constraint of a column element. */
  public static CheckValueConstraint parse(Element element, String tableName, String columnName)
  {
    String name = element.getAttribute(XML_NAME);
    List<AcceptedValue> values = new ArrayList<AcceptedValue>();
    // getElementsByTagName matches all descendants, not only direct children, in document order.
    NodeList nodes = element.getElementsByTagName(XML_ACCEPTED_VALUE);
    for (int i = 0; i < nodes.getLength(); i++)
    {
      // Stored as written; the text is neither quoted nor checked here.
      values.add(new AcceptedValue(((Element) nodes.item(i)).getAttribute(XML_VALUE)));
    }
    // An empty name attribute marks the name as generated; the single-column list is copied into
    // an ArrayList so it can be changed later.
    CheckValueConstraint cvc = new CheckValueConstraint(name, tableName, new ArrayList<ColumnReference>(
        Collections.singletonList(new ColumnReference(columnName))), StringUtil.isEmpty(name));
    cvc.setAcceptedValues(values);
    cvc.setAvailability(parseTypes(element));
    return cvc;
  }

  public ColumnReference getColumnReference()
  {
    // Assumes at least one column reference; parse always supplies exactly one.
    return _columnRefs.get(0);
  }

  public void setAcceptedValues(List<AcceptedValue> acceptedValues)
  {
    // Keeps the given list itself.
    _acceptedValues = acceptedValues;
  }

  public List<AcceptedValue> getAcceptedValues()
  {
    return _acceptedValues;
  }

  @Override
  protected void doAttachToTableDefinition(TableDefinition tableDef)
  {
    ColumnDefinition column = tableDef.getColumnDefinition(getColumnReference().getName());
    // If the table has no column of that name, nothing is attached.
    if (column != null)
    {
      column.setCheckValueConstraint(this);
    }
  }
}
