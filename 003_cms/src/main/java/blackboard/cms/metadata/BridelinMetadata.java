package blackboard.cms.metadata;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of one content system resource: the identifier of the resource, its reserved
 * attributes (in the BbAttributes) and the values of its custom attribute definitions, by name.
 */
public class BridelinMetadata extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(BridelinMetadata.class);

  private String _identifier;
  /**
   * Keyed by custom definition name. Setting the same name again replaces the value, and a null
   * value reads the same as no value.
   */
  private final Map<String, Object> _attributeValues = new HashMap<String, Object>();

  public String getIdentifier()
  {
    return _identifier;
  }

  public void setIdentifier(String identifier)
  {
    // The identifier of the resource this metadata describes.
    _identifier = identifier;
  }

  /**
   * @return the value of the custom attribute of that name, or null if it has none
   */
  public Object getAttributeValue(String name)
  {
    return _attributeValues.get(name);
  }

  public void setAttributeValue(String name, Object value)
  {
    _attributeValues.put(name, value);
  }
}
