package blackboard.cms.metadata;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.contentsystem.data.IMetadataPickerAttributeValues;

/**
 * The value picked for one metadata attribute, saved with a picker preference.
 */
@Table("cms_metadata_picker_value")
public class MetadataPickerAttributeValues extends AbstractIdentifiable implements IMetadataPickerAttributeValues
{
  public static final DataType DATA_TYPE = new DataType(MetadataPickerAttributeValues.class);

  @Column("picker_pref_pk1")
  @RefersTo(MetadataPickerUserPreference.class)
  private Id _preferenceId = Id.UNSET_ID;
  @Column("name")
  private String _name;
  /**
   * Stored as a large object, so long picked values are not cut to an ordinary column size.
   */
  @Column(value = "value", lob = true)
  private String _value;

  public Id getPreferenceId() { return _preferenceId; }
  public void setPreferenceId(Id preferenceId) { _preferenceId = preferenceId; }
  public String getName() { return _name; }
  public void setName(String name) { _name = name; }
  public String getValue() { return _value; }
  public void setValue(String value) { _value = value; }
}
