package blackboard.admin.cxutil;

import blackboard.admin.cxutil.CSResource.CSStatus;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.ICSResourceLink.StorageType;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects link copy results for one parent item in one course, keyed first by status and then by
 * bridelin id or, failing that, item name.
 */
public class CSResultSet
{
  private final Id _courseId;
  private final String _parentTitle;
  private final String _parentTypeKey;
  private final Map<CSStatus, Map<String, CSResource>> _resultMap;  
  private final StorageType _storageType;
  private Id _parentId;  
  private boolean _diskQuotaError = false;

  /**
   * Creates a CSResultSet for the submitted course id.
   * This assumes that no item is going to be attached.
   *
   * @param courseId     the course id the resource belongs to
   * @param parentId     the parent id of the item the curent resource belongs to
   */
  public CSResultSet(Id courseId, Id parentId, String parentTitle, String parentTypeKey)
  {
    this(courseId, parentId, parentTitle, parentTypeKey, StorageType.PUBLIC);
  }
  
  /**
   * Creates a CSResultSet for the submitted course id.
   * This assumes that no item is going to be attached.
   *
   * @param courseId     the course id the resource belongs to
   * @param parentId     the parent id of the item the curent resource belongs to
   * @param storageType  StorageType
   */
  public CSResultSet(Id courseId, Id parentId, String parentTitle, String parentTypeKey, StorageType storageType)
  {
    // Course id is checked here because every CSResource built later needs a valid one.
    if (!Id.isValid(courseId))
    {
      throw new IllegalArgumentException("Invalid course id passed in to CSResultSet.");
    }

    _courseId = courseId;
    _parentId = parentId;
    _parentTitle = parentTitle;
    // An empty type key becomes the generic course item key, so getStatusMessage always has a key
    // to look up.
    if (StringUtil.isEmpty(parentTypeKey))
    {
      _parentTypeKey = CSResource.GENERIC_PARENT_TYPE_KEY;
    }
    else
    {
      _parentTypeKey = parentTypeKey;  
    }

    // A null storage type defaults to PUBLIC, the same as the four-argument constructor.
    if (storageType == null)
    {
      _storageType = StorageType.PUBLIC;
    }
    else
    {
      _storageType = storageType;
    }

    _resultMap = new HashMap<CSStatus, Map<String, CSResource>>();
  }

  /**
   * Adds a resource with the passed in bridelin id and attached item.
   *
   * @param bridelinId     the bridelin id to add.
   * @param itemName     the name of the attached item
   * @param status       the status of the resource.
   */
  public CSResource addCSResource(String bridelinId, String itemName, CSStatus status)
  {
    CSResource resource = null;
     
    // At least one of bridelin id and item name is required; with neither there is no map key, so
    // the call logs a warning and returns null.
    if (!StringUtil.notEmpty(bridelinId) && !StringUtil.notEmpty(itemName))
    {
      LogServiceFactory.getInstance().log("Invalid bridelin id and resource name passed " +
                                                     "in to add Course Files resource.", LogService.Verbosity.WARNING);
      return resource;
    }

    resource = new CSResource(_courseId, _parentId, _parentTitle, _parentTypeKey, bridelinId, itemName, status, _storageType);

    Map<String, CSResource> resourceMap = _resultMap.get(status);
    if (resourceMap == null)
    {
      resourceMap = new HashMap<String, CSResource>();
      _resultMap.put(status, resourceMap);
    }

    // The bridelin id wins as key. A second add with the same key and status replaces the first, so
    // each link is reported once per status.
    String key = StringUtil.notEmpty(bridelinId) ? bridelinId : itemName;
    resourceMap.put(key, resource);

    return resource;
  }

  public Map<CSStatus, Map<String, CSResource>> getResultMap()
  {
    return _resultMap;
  }

  public Map<String, CSResource> getCSResourceByStatus(CSStatus status)
  {
    return _resultMap.get(status);
  }

  /**
   * Sets the parent id for this result set. This will also set the parent id for
   * any CSResources already added.
   *
   * @param parentId Id
   */
  public void setParentId(Id parentId)
  {
    if (Id.isValid(parentId))
    {
      _parentId = parentId;
      if (!_resultMap.isEmpty())
      {
        for (Map<String, CSResource> resourceMap : _resultMap.values())
        {
          for (CSResource resource : resourceMap.values())
          {
            // Resources added before the parent existed get the new id too, so later registration
            // links them to the saved item.
            resource.setParentId(parentId);
          }
        }
      }
    }
  }

  public boolean hasLinkStatusData()
  {
    return !_resultMap.isEmpty();
  }
  
  public boolean wasDiskQuotaErrorThrown()
  {
    return _diskQuotaError;
  }
  
  /**
   * One-way flag; once set it stays set for the life of this result set.
   */
  public void setDiskQuotaErrorThrown()
  {
    _diskQuotaError = true;
  }
}
