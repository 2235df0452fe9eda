package blackboard.platform.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The file manager registrations of a configuration file:
 * <pre>
 * &lt;file-managers&gt;
 *   &lt;descriptor&gt;
 *     &lt;file-manager data-type="blackboard.data.course.Course" class="...CourseFileManager"/&gt;
 *   &lt;/descriptor&gt;
 * &lt;/file-managers&gt;
 * </pre>
 * File-manager elements directly under the root form one descriptor.
 */
public class FileManagerDescriptor
{
  /** One registration: the data type class and the file manager class, by name. */
  public static class DescriptorItem
  {
    private final String _dataType;
    private final String _className;

    public DescriptorItem(String dataType, String className)
    {
      _dataType = dataType;
      _className = className;
    }

    public String getDataType()
    {
      return _dataType;
    }

    public String getClassName()
    {
      return _className;
    }
  }

  private final List<DescriptorItem> _items = new ArrayList<DescriptorItem>();

  public List<DescriptorItem> getDescriptorItemList()
  {
    return _items;
  }

  private static FileManagerDescriptor read(Element parent)
  {
    FileManagerDescriptor d = new FileManagerDescriptor();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      // Only direct file-manager children; nested ones belong to their own descriptor.
      if (nodes.item(i) instanceof Element && "file-manager".equals(((Element) nodes.item(i)).getTagName()))
      {
        Element e = (Element) nodes.item(i);
        // Missing attributes become empty strings, not null.
        d._items.add(new DescriptorItem(e.getAttribute("data-type"), e.getAttribute("class")));
      }
    }
    return d;
  }

  public static List<FileManagerDescriptor> parseConfigFile(File configFile) throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Any DOCTYPE fails the parse, which also rules out external entities.
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc = dbf.newDocumentBuilder().parse(configFile);
    Element root = doc.getDocumentElement();
    List<FileManagerDescriptor> result = new ArrayList<FileManagerDescriptor>();
    FileManagerDescriptor direct = read(root);
    // Direct items form a descriptor only when there are any; it then comes first.
    if (!direct.getDescriptorItemList().isEmpty())
    {
      result.add(direct);
    }
    // Descriptor elements are found at any depth, and an empty one still adds an empty descriptor.
    NodeList descriptors = root.getElementsByTagName("descriptor");
    for (int i = 0; i < descriptors.getLength(); i++)
    {
      result.add(read((Element) descriptors.item(i)));
    }
    return result;
  }
}
