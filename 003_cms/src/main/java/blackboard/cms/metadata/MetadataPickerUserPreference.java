package blackboard.cms.metadata;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.contentsystem.data.IMetadataPickerUserPreference;
import blackboard.platform.contentsystem.manager.MetadataManager.ContentArea;

/**
 * A user's choices in the metadata picker for one object (instance) of a content area and the
 * resource picked for it.
 */
@Table("cms_metadata_picker_pref")
public class MetadataPickerUserPreference extends AbstractIdentifiable implements IMetadataPickerUserPreference
{
  public static final DataType DATA_TYPE = new DataType(MetadataPickerUserPreference.class);

  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId = Id.UNSET_ID;
  @Column("instance_pk1")
  private Id _instanceId = Id.UNSET_ID;
  @Column("resource_path")
  private String _path;
  /**
   * Together with the instance id, this tells which object the preference was saved for.
   */
  @Column("content_area")
  private ContentArea _contentArea;

  public Id getUserId() { return _userId; }
  public void setUserId(Id userId) { _userId = userId; }
  public Id getInstanceId() { return _instanceId; }
  public void setInstanceId(Id instanceId) { _instanceId = instanceId; }
  public String getPath() { return _path; }
  public void setPath(String path) { _path = path; }
  public ContentArea getContentArea() { return _contentArea; }
  public void setContentArea(ContentArea contentArea) { _contentArea = contentArea; }
}
