package blackboard.cms.platform.contentsystem.data;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.cms.util.CMSDatabaseUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the registered links between content system resources and course objects.
 */
public class CSResourceLinkDAO
{
  private static final CSResourceLinkDAO INSTANCE = new CSResourceLinkDAO();

  public static final DbObjectMap MAP = AnnotationMappingFactory.getMap(CSResourceLink.class);

  public static CSResourceLinkDAO get()
  {
    return INSTANCE;
  }

  /**
   * Registers the link unless the same object already links the resource.
   */
  public void register(Id parentId, Id courseId, String resourceId, CSResourceLink.StorageType storageType)
      throws PersistenceException
  {
    // Only links of this resource with the same parent count, whatever their course. A match
    // leaves the stored course and storage type unchanged.
    for (CSResourceLink link : loadByResourceId(resourceId))
    {
      // the stored parent id has no data type of its own, so they are compared by key
      if (parentId.toExternalString().equals(link.getParentId().toExternalString()))
      {
        return;
      }
    }
    CSResourceLink link = new CSResourceLink();
    link.setParentId(parentId);
    link.setCourseId(courseId);
    link.setResourceId(resourceId);
    link.setStorageType(storageType);
    // A null parentId fails in the comparison above before anything is saved.
    CMSDatabaseUtil.doPersist(MAP, link, null);
  }

  @SuppressWarnings("unchecked")
  public List<CSResourceLink> loadByResourceId(String resourceId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(MAP);
    query.addWhere("resourceId", resourceId);
    query.run();
    return new ArrayList<CSResourceLink>(query.getResults());
  }

  @SuppressWarnings("unchecked")
  public List<CSResourceLink> loadByParentId(Id courseId, Id parentId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(MAP);
    // Both the course and the object must match.
    query.addWhere("courseId", courseId);
    query.addWhere("parentId", parentId);
    query.run();
    return new ArrayList<CSResourceLink>(query.getResults());
  }

  /**
   * Removes the course's links to the resource; a null resource id removes the links of the
   * given object of the course.
   */
  public void delete(Id courseId, Id parentId, String resourceId) throws PersistenceException
  {
    // The course is always a condition. With both other arguments null, every link of the course
    // is removed.
    DeleteQuery query = new DeleteQuery(MAP);
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.equal("courseId", courseId));
    if (parentId != null)
    {
      criteria.add(criteria.equal("parentId", parentId));
    }
    if (resourceId != null)
    {
      criteria.add(criteria.equal("resourceId", resourceId));
    }
    query.run(null);
  }
}
