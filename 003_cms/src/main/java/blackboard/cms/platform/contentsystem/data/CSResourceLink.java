package blackboard.cms.platform.contentsystem.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.contentsystem.data.ICSResourceLink;

/**
 * A registered link between a content system resource and the course object that uses it. The
 * storage type is kept as its name.
 */
@Table("cms_resource_link")
public class CSResourceLink extends AbstractIdentifiable implements ICSResourceLink
{
  public static final DataType DATA_TYPE = new DataType(CSResourceLink.class);

  @Column("parent_pk1")
  private Id _parentId;
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  @Column("resource_id")
  private String _resourceId;
  /**
   * Stored as the enum's name and defaults to PUBLIC. getStorageType throws
   * IllegalArgumentException if the column holds a name the enum lacks.
   */
  @Column("storage_type")
  private String _storageType = StorageType.PUBLIC.name();

  @Override
  public Id getParentId()
  {
    return _parentId;
  }

  public void setParentId(Id parentId)
  {
    _parentId = parentId;
  }

  @Override
  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  @Override
  public String getResourceId()
  {
    return _resourceId;
  }

  public void setResourceId(String resourceId)
  {
    _resourceId = resourceId;
  }

  @Override
  public StorageType getStorageType()
  {
    return StorageType.valueOf(_storageType);
  }

  public void setStorageType(StorageType storageType)
  {
    // A null storage type throws NullPointerException here.
    _storageType = storageType.name();
  }
}
