package blackboard.platform.contentsystem.data;

import blackboard.persist.Id;

/**
 * A registered link between a Content System resource and the course object (e.g. an assignment)
 * that uses it, which keeps the resource protected while in use.
 */
public interface ICSResourceLink
{
  /**
   * How the linked resource is held: a shared (public) Content System copy, or one private to the
   * course object.
   */
  public enum StorageType
  {
    PUBLIC, PRIVATE
  }

  /**
   * @return the course object that uses the resource
   */
  public Id getParentId();

  public Id getCourseId();

  /**
   * @return the Content System id of the resource
   */
  public String getResourceId();

  /**
   * Tells whether getResourceId names a shared Content System copy or a copy private to the
   * parent.
   */
  public StorageType getStorageType();
}
