/*
 * Merges link-copy results from any number of CSResultSet objects into one list of resources per
 * status, so a whole copy run can be reported and registered at the end. addCsLinkStatus appends
 * each result set's resources under their status, getCsLinkStatusMessage turns one status's list
 * into localized messages, and the static registerLinks hands each resource to the content system
 * document manager.
 */
package blackboard.admin.cxutil;

import blackboard.admin.cxutil.CSResource.CSStatus;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSResourceStatusMap
{
  /**
   * Lists only grow. addAll appends without checking for duplicates, so adding the same result set
   * twice lists its resources twice.
   */
  private final Map<CSStatus, List<CSResource>> _csLinkStatusMap = new HashMap<CSResource.CSStatus, List<CSResource>>();

  public void addCsLinkStatus(CSResultSet resultSet)
  {
    if ((resultSet == null) || !resultSet.hasLinkStatusData())
    {
      return;
    }

    Map<CSStatus, Map<String, CSResource>> newMap = resultSet.getResultMap();
    CSStatus status;
    List<CSResource> masterList;
    Map<String, CSResource> resourceMap;
    for (Map.Entry<CSStatus, Map<String, CSResource>> entry : newMap.entrySet())
    {
      status = entry.getKey();
      resourceMap = entry.getValue();
      if (resourceMap == null || resourceMap.isEmpty())
      {
        continue;
      }

      // A status gets a list only when some result set has a non-empty map for it. Until then
      // getCsLinkStatusList returns null for that status.
      masterList = _csLinkStatusMap.get(status);
      if (masterList == null)
      {
        masterList = new ArrayList<CSResource>();
        _csLinkStatusMap.put(status, masterList);
      }

      masterList.addAll(resourceMap.values());
    }
  }

  public List<CSResource> getCsLinkStatusList(CSResource.CSStatus status)
  {
    return _csLinkStatusMap.get(status);
  }

  public List<String> getCsLinkStatusMessage(CSResource.CSStatus status)
  {
    // A null result means nothing was ever recorded for this status. An empty list means resources
    // were recorded but none produced a non-empty message.
    if (!_csLinkStatusMap.containsKey(status))
    {
      return null;
    }

    List<String> resourceStatusMessageList = new ArrayList<String>();
    List<CSResource> resourceStatusList = _csLinkStatusMap.get(status);

    if (resourceStatusList == null || resourceStatusList.isEmpty())
    {
      return resourceStatusMessageList;
    }

    String message;
    // The bundle is loaded once and passed to every resource, so getStatusMessage does not fall
    // back to its own lookup for each item.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("content_exchange");
    for (CSResource resource : resourceStatusList)
    {
      if (resource == null)
      {
        continue;
      }
      message = resource.getStatusMessage(bundle);
      if (StringUtil.notEmpty(message))
      {
        resourceStatusMessageList.add(message);
      }
    }

    return resourceStatusMessageList;
  }
  
  /**
   * Registers each CSResource as a resource link with DocumentManger.
   * 
   * @param resourceList
   */
  public static void registerLinks(List<CSResource> resourceList)
  {
    if(null == resourceList)
    {
      return;
    }
    DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    for(CSResource link : resourceList)
    {
      // The parent id read here is the one current at registration time, including any later
      // change made through CSResultSet.setParentId.
      docMgr.registerResourceLink(link.getCourseId(), link.getParentId(), link.getBridelinId(), link.getStorageType());
    }
  }
}
