package blackboard.persist;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Converts ids to and from their external string ("_123_1") for JAXB. Ids read back carry no data
 * type of their own ({@link DataType#NULL_DATA_TYPE}).
 */
public class XmlIdAdapter extends XmlAdapter<String, Id>
{
  @Override
  public Id unmarshal(String value)
  {
    // The data type is lost; the id carries NULL_DATA_TYPE whatever it was written from.
    return Id.toId(DataType.NULL_DATA_TYPE, value);
  }

  @Override
  public String marshal(Id id)
  {
    // Null and unset ids are both written as null.
    return id == null || !id.isSet() ? null : id.toExternalString();
  }
}
