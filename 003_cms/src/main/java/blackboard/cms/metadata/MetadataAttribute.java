package blackboard.cms.metadata;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One metadata attribute of a content system file or folder, by the resource's path.
 */
@Table("cms_metadata_attribute")
public class MetadataAttribute extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(MetadataAttribute.class);

  /**
   * The resource is named by its path as text, not by an id. A row matches its resource only while
   * that path stays the same.
   */
  @Column("resource_path")
  private String _path;
  @Column("name")
  private String _name;
  /**
   * Stored as a large object, so long values are not cut to an ordinary column size.
   */
  @Column(value = "value", lob = true)
  private String _value;

  public String getPath() { return _path; }
  public void setPath(String path) { _path = path; }
  public String getName() { return _name; }
  public void setName(String name) { _name = name; }
  public String getValue() { return _value; }
  public void setValue(String value) { _value = value; }
}
