package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A reference to a column by name, as listed in a constraint or index.
 */
public class ColumnReference
{
  private final String _name;

  /**
   * Holds only the name; the table comes from the element that lists it.
   */
  public ColumnReference(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  /** @return the references named by the given attribute of the element's children with the tag. */
  public static List<ColumnReference> parse(Element element, String tagName, String attributeName)
  {
    List<ColumnReference> refs = new ArrayList<ColumnReference>();
    // Matches descendants at any depth, in document order; no matching elements give an empty
    // list.
    NodeList nodes = element.getElementsByTagName(tagName);
    for (int i = 0; i < nodes.getLength(); i++)
    {
      refs.add(new ColumnReference(((Element) nodes.item(i)).getAttribute(attributeName)));
    }
    return refs;
  }

  @Override
  public String toString()
  {
    return _name;
  }
}
