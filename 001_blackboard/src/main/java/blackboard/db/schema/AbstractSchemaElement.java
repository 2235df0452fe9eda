package blackboard.db.schema;

import blackboard.db.DbType;
import blackboard.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * Common state of schema elements: the comment documenting them and the database types they exist
 * in (all types when none are listed).
 */
public abstract class AbstractSchemaElement implements SchemaElementDefinition
{
  /** Attribute listing the database types an element exists in. */
  protected static final String XML_TYPES = "types";
  /** Element holding the comment of an element. */
  protected static final String XML_COMMENT = "comment";

  private String _comment = null;
  /**
   * Empty means the element exists in every database type.
   */
  private List<String> _availability = Collections.emptyList();

  /** @return the XML element name of this kind of schema element. */
  public abstract String getElementName();

  public String getName()
  {
    // Elements with a name of their own, such as columns and constraints, override this.
    return getElementName();
  }

  public String getComment()
  {
    return _comment;
  }

  public void setComment(String comment)
  {
    _comment = comment;
  }

  /** Reads the comment from the element's comment child, if it has one. */
  public void setComment(Element element)
  {
    Element comment = XmlUtil.getFirstNamedElement(element, XML_COMMENT, false);
    // Without a comment child the earlier comment is kept; the check below runs either way, also
    // with a null comment.
    if (comment != null)
    {
      _comment = comment.getTextContent().trim();
    }
    SchemaCommentParser.getInstance().checkComment(this, _comment);
  }

  /** @param types the database type names the element exists in; empty for all. */
  public void setAvailability(List<String> types)
  {
    // Null is treated as empty, i.e. available everywhere; a non-null list is stored itself, not
    // copied.
    _availability = types == null ? Collections.<String>emptyList() : types;
  }

  public boolean isAvailable(DbType dbType)
  {
    // With an empty list dbType is not read.
    return _availability.isEmpty() || _availability.contains(dbType.getTypeName());
  }

  /** @return the database types listed in the element's types attribute. */
  protected static List<String> parseTypes(Element element)
  {
    List<String> types = new ArrayList<String>();
    // Commas and spaces both separate: types="a, b" gives [a, b]; a missing attribute gives an
    // empty list.
    StringTokenizer st = new StringTokenizer(element.getAttribute(XML_TYPES), ", ");
    while (st.hasMoreTokens())
    {
      types.add(st.nextToken());
    }
    return types;
  }
}
