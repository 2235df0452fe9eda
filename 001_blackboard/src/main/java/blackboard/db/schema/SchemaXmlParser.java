package blackboard.db.schema;

import blackboard.db.file.FileEntry;
import blackboard.db.logging.DbSchemaLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses schema files: the tables (with their columns, keys, indexes and constraints), sequences
 * and the script elements (procedures, views, update scripts ...) listed in them.
 */
public class SchemaXmlParser
{
  private static final String XML_NAME = "name";

  private final DbSchemaLogger _logger;

  public SchemaXmlParser(DbSchemaLogger logger)
  {
    _logger = logger;
  }

  public SchemaDefinition parse(FileEntry file) throws ParserConfigurationException, SAXException, IOException
  {
    _logger.logDebug("Parsing schema file " + file.getName());
    InputStream in = file.getInputStream();
    Document doc;
    try
    {
      // The stream is closed even if parsing fails. After parsing, the whole document is in
      // memory.
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
    finally
    {
      in.close();
    }
    Element root = doc.getDocumentElement();
    SchemaDefinition schema = new SchemaDefinition();
    for (Element e : children(root, TableDefinition.XML_TABLE))
    {
      // A table with a defaults table is parsed a second time from the same element, with the
      // defaults table passed in. Its definition is listed right after the main one.
      TableDefinition table = TableDefinition.parse(e, null);
      schema.getTableDefinitions().add(table);
      if (table.hasDefaultsTable())
      {
        schema.getTableDefinitions().add(TableDefinition.parse(e, table.getDefaultsTable()));
      }
    }
    for (Element e : children(root, SequenceDefinition.XML_SEQUENCE))
    {
      SequenceDefinition seq = new SequenceDefinition(e.getAttribute(XML_NAME),
                                                      e.hasAttribute("cache") ? e.getAttribute("cache") : null);
      seq.setAvailability(AbstractSchemaElement.parseTypes(e));
      schema.getSequenceDefinitions().add(seq);
    }
    for (SchemaElementDefinition.ElementType type : SchemaElementDefinition.ElementType.values())
    {
      // For example, post_update_sql becomes post-update-sql, and views becomes view.
      String tag = type.getDirName().replace('_', '-');
      // Only one trailing s is removed. Names without one, such as post-update-sql, are left as
      // they are.
      tag = tag.endsWith("s") ? tag.substring(0, tag.length() - 1) : tag;
      for (Element e : children(root, tag))
      {
        schema.getElements(type).add(new ScriptElement(e.getAttribute(XML_NAME), tag,
                                                       AbstractSchemaElement.parseTypes(e)));
      }
    }
    return schema;
  }

  public static List<ColumnDefinition> getColumnDefinitions(Element element, TableDefinition tableDef)
  {
    List<ColumnDefinition> result = new ArrayList<ColumnDefinition>();
    for (Element e : children(element, ColumnDefinition.XML_COLUMN))
    {
      result.add(ColumnDefinition.parse(e, tableDef));
    }
    return result;
  }

  public static List<UniqueConstraint> getUniqueConstraints(Element element, TableDefinition tableDef)
  {
    List<UniqueConstraint> result = new ArrayList<UniqueConstraint>();
    for (Element e : children(element, UniqueConstraint.XML_UNIQUE_CONSTRAINT))
    {
      result.add(UniqueConstraint.parse(e, tableDef));
    }
    return result;
  }

  public static List<ForeignKeyConstraint> getForeignKeyConstraints(Element element, TableDefinition tableDef)
  {
    List<ForeignKeyConstraint> result = new ArrayList<ForeignKeyConstraint>();
    for (Element e : children(element, ForeignKeyConstraint.XML_FOREIGN_KEY))
    {
      result.add(ForeignKeyConstraint.parse(e, tableDef));
    }
    return result;
  }

  public static List<IndexDefinition> getIndexDefinitions(Element element, TableDefinition tableDef)
  {
    List<IndexDefinition> result = new ArrayList<IndexDefinition>();
    for (Element e : children(element, IndexDefinition.XML_INDEX))
    {
      result.add(IndexDefinition.parse(e, tableDef));
    }
    return result;
  }

  /**
   * Only direct children are returned, in document order, unlike getElementsByTagName which also
   * finds nested descendants.
   */
  private static List<Element> children(Element parent, String tag)
  {
    List<Element> result = new ArrayList<Element>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node n = nodes.item(i);
      // The node name is compared exactly, including any prefix as written in the file.
      if (n instanceof Element && tag.equals(n.getNodeName()))
      {
        result.add((Element) n);
      }
    }
    return result;
  }

  /** A script element: a named file in the element type's directory. */
  private static final class ScriptElement extends AbstractSchemaElement
  {
    private final String _name;
    private final String _elementName;

    ScriptElement(String name, String elementName, List<String> types)
    {
      _name = name;
      _elementName = elementName;
      setAvailability(types);
    }

    @Override
    public String getElementName()
    {
      return _elementName;
    }

    @Override
    public String getName()
    {
      return _name;
    }
  }
}
