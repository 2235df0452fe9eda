/*
 * Stores and evaluates IP address filter lists keyed by a column name and a reference id, with
 * course-wide and organization-wide defaults held against the ids of the default course and
 * organization design templates. Text lists are parsed by IpFilterUtil into IpFilter objects and
 * written through IpFilterDAO, and passesFilters reads them back to check an address, recording
 * refusals through IpFilterBlockDAO. Those block records can be listed, grouped, dismissed, or
 * turned into an ALLOW entry by overRideFilterBlock, which rewrites the filter list before
 * dismissing matching blocks.
 */
package blackboard.platform.ipfilter.impl;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.Id;
import blackboard.persist.navigation.DesignTemplateDbLoader;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.ipfilter.IpFilterBlock;
import blackboard.platform.ipfilter.IpFilterManager;
import blackboard.util.IpFilterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpFilterManagerImpl implements IpFilterManager
{
  /**
   * Column name under which the course and organization default filter lists are stored, paired
   * with a design template id.
   */
  private static final String DESIGN_TEMPLATE_REF_COLUMN_NAME = "design_template_pk1";
  /**
   * Cached ids of the default course and organization design templates, filled together by
   * getDesignTemplateId and shared by every instance.
   */
  private static Id crsDesTempRefId;
  private static Id orgDesTempRefId;

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#getFilterString(java.lang.String, blackboard.persist.Id)
   */
  public String getFilterString(String columnName, Id refId)
  {
    // Loads the stored filters for this column and id and renders them back as text with
    // IpFilterUtil.
    return IpFilterUtil.getTextFilterList(IpFilterDAO.get().loadByColumnNameAndRefId(columnName, refId));
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#getFilters(java.lang.String, blackboard.persist.Id)
   */
  public List<IpFilter> getFilters(String columnName, Id refId)
  {
    return IpFilterDAO.get().loadByColumnNameAndRefId(columnName, refId);
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#setFilters(java.lang.String, java.lang.String,
   * blackboard.persist.Id)
   */
  public void setFilters(String filters, String columnName, Id refId)
  {
    setFilters(IpFilterUtil.parseFilterList(filters), columnName, refId);
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#setFilters(List<IpFilter>, java.lang.String,
   * blackboard.persist.Id)
   */
  public void setFilters(List<IpFilter> filters, String columnName, Id refId)
  {
    // Setting replaces rather than merges: existing rows are removed first, so a null list leaves
    // this column and id with no filters.
    deleteFilters(columnName, refId);
    if (null == filters) return;
    IpFilterDAO dao = IpFilterDAO.get();
    // Priority follows list order, so three filters get priorities 0, 1 and 2.
    int priorityOrder = 0;
    for (IpFilter filter : filters)
    {
      filter.setPriorityOrder(priorityOrder++);
      dao.addFilter(filter, columnName, refId);
    }
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#getCourseOrgGlobalFilters(boolean)
   */
  public List<IpFilter> getCourseOrgGlobalFilters(boolean isOrg)
  {
    return getFilters(DESIGN_TEMPLATE_REF_COLUMN_NAME, getDesignTemplateId(isOrg));
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#getCourseOrgGlobalFilterString(boolean)
   */
  public String getCourseOrgGlobalFilterString(boolean isOrg)
  {
    return IpFilterUtil.getTextFilterList(getCourseOrgGlobalFilters(isOrg));
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#setCourseOrgGlobalFilters(boolean, java.lang.String)
   */
  public void setCourseOrgGlobalFilters(boolean isOrg, String filters)
  {
    setCourseOrgGlobalFilters(isOrg, IpFilterUtil.parseFilterList(filters));
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#setCourseOrgGlobalFilters(boolean, List<IpFilter>)
   */
  public void setCourseOrgGlobalFilters(boolean isOrg, List<IpFilter> filters)
  {
    setFilters(filters, DESIGN_TEMPLATE_REF_COLUMN_NAME, getDesignTemplateId(isOrg));
  }

  private Id getDesignTemplateId(boolean isOrg)
  {
    // Both ids are reloaded if either is missing, and a failed load leaves at least one unset, so
    // the next call tries again.
    if (null == crsDesTempRefId || null == orgDesTempRefId)
    {
      try
      {
        DesignTemplateDbLoader loader = DesignTemplateDbLoader.Default.getInstance();
        crsDesTempRefId = loader.loadByTemplateUid(DesignTemplate.TemplateUid.COURSE_DEFAULT.getTemplateUid()).getId();
        orgDesTempRefId = loader.loadByTemplateUid(DesignTemplate.TemplateUid.ORGANIZATION_DEFAULT.getTemplateUid()).getId();
      }
      catch (Exception e)
      {
        // Any loader failure surfaces as an unchecked RuntimeBbServiceException.
        throw new RuntimeBbServiceException(e);
      }
    }
    return isOrg ? orgDesTempRefId : crsDesTempRefId;
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#deleteFilters(java.lang.String, blackboard.persist.Id)
   */
  public void deleteFilters(String columnName, Id refId)
  {
    IpFilterDAO dao = IpFilterDAO.get();
    List<IpFilter> filters = dao.loadByColumnNameAndRefId(columnName, refId);
    // Each stored filter is deleted by its own id; a null result from the DAO means there is
    // nothing to remove.
    if (null == filters) return;
    for (IpFilter filter : filters)
      dao.deleteById(filter.getId());
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#passesFilters(java.lang.String, boolean, java.lang.String,
   * blackboard.persist.Id, blackboard.persist.Id)
   */
  public boolean passesFilters(String fromAddress, boolean isOrg, String columnName, Id refId, Id userId)
  {
    List<IpFilter> globalIpFilters = getCourseOrgGlobalFilters(isOrg);
    // With no course or organization default filters, every address passes and the custom list is
    // never looked up.
    if (null == globalIpFilters || 0 == globalIpFilters.size())
    {
      return true;
    }
    List<IpFilter> customIpFilters = getFilters(columnName, refId);
    // A non-empty custom list for this column and id replaces the defaults entirely rather than
    // adding to them.
    List<IpFilter> ipFilters = null != customIpFilters && customIpFilters.size() > 0 ? customIpFilters : globalIpFilters;
    boolean passes = IpFilterUtil.checkFilters(fromAddress, ipFilters);
    // A refusal is recorded as a block only when the user id is valid; the returned result is the
    // same either way.
    if (!passes && Id.isValid(userId))
    {
      IpFilterBlockDAO.get().addFilterBlock(userId, fromAddress, columnName, refId);
    }
    return passes;
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#getIpFilterBlocks(java.lang.String, blackboard.persist.Id, boolean)
   */
  public List<IpFilterBlock> getIpFilterBlocks(String columnName, Id refId, boolean allowDuplicates)
  {
    try
    {
      List<IpFilterBlock> list = IpFilterBlockDAO.get().loadByColumnNameAndRefId(columnName, refId);

      // With duplicates allowed, the DAO list is returned unchanged.
      if (allowDuplicates) return list;

      Map<String,List<IpFilterBlock>> map = new HashMap<String,List<IpFilterBlock>>();

      for (IpFilterBlock ipFilterBlock : list)
      {
        // Blocks are grouped by formatted user name followed by IP address, so repeated refusals
        // of one user from one address fall into one group.
        String key = ipFilterBlock.getFormattedUserName() + ipFilterBlock.getIpAddress();
        List<IpFilterBlock> tempList = map.get(key);
        if (null == tempList)
        {
          tempList = new ArrayList<IpFilterBlock>();
          map.put(key, tempList);
        }
        tempList.add(ipFilterBlock);
      }

      List<IpFilterBlock> retList = new ArrayList<IpFilterBlock>();
      for (Map.Entry<String,List<IpFilterBlock>> entry : map.entrySet())
      {

        List<IpFilterBlock> tempList = entry.getValue();

        //Sort the temp list by date
        Collections.sort(tempList, new Comparator<IpFilterBlock>()
        {
          public int compare(IpFilterBlock fb1, IpFilterBlock fb2)
          {
            return fb1.getDateCreated().compareTo(fb2.getDateCreated());
          }
        });

        //Get the the most recent and put it on list to be displayed.
        IpFilterBlock lastIpFilterBlock = tempList.get(tempList.size() - 1);

        //Set the number of duplicates to the size of the tempList.
        lastIpFilterBlock.setNumBlocksForUser(tempList.size());

        //Add this blockedUser to list to be displayed.
        retList.add(lastIpFilterBlock);
      }

      // Each group yields its newest block, carrying the group size as its count, so three blocks
      // for one user and address become one entry with count 3; entry order follows HashMap
      // iteration.
      return retList;
    }

    catch (Exception e)
    {
      throw new RuntimeBbServiceException(e);
    }
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#overRideFilterBlock(blackboard.persist.Id, boolean,
   * java.lang.String, blackboard.persist.Id)
   */
  public void overRideFilterBlock(Id filterBlockId, boolean isOrg, String columnName, Id refId)
  {
    try
    {
      // When this column and id have no stored filter text, the default course or organization
      // list becomes the starting point.
      String filterString = getFilterString(columnName, refId);
      if (null == filterString)
      {
        filterString = getCourseOrgGlobalFilterString(isOrg);
      }

      IpFilterBlock ipFilterBlock = IpFilterBlockDAO.get().loadById(filterBlockId);
      String blockedAddress = ipFilterBlock.getIpAddress();
      // The ALLOW line goes first, so after parsing it gets priority 0 ahead of the existing
      // entries, and the combined list is stored as this column and id's own filters.
      filterString = "ALLOW " + blockedAddress + "\n" + filterString;
      setFilters(filterString, columnName, refId);
      // Every block for this column and id with the same address is then dismissed, not only the
      // one passed in.
      List<IpFilterBlock> listOfIpFilterBlock = IpFilterBlockDAO.get().loadByColumnNameAndRefId(columnName, refId);
      for (IpFilterBlock singleIpFilterBlock : listOfIpFilterBlock)
      {
        if (singleIpFilterBlock.getIpAddress().equals(blockedAddress)) dismissFilterBlock(singleIpFilterBlock.getId());
      }
    }

    catch (Exception e)
    {
      throw new RuntimeBbServiceException(e);
    }
  }

  /**
   * (non-Javadoc)
   * 
   * @see blackboard.platform.ipfilter.IpFilterManager#dismissFilterBlock(blackboard.persist.Id)
   */
  public void dismissFilterBlock(Id filterBlockId)
  {
    // Removes one block record by id; overRideFilterBlock calls this for each matching block.
    IpFilterBlockDAO.get().deleteById(filterBlockId);
  }
}
