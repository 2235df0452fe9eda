package blackboard.platform.ipfilter;

import blackboard.persist.Id;

import java.util.List;

/**
 * IP address filters that restrict where an object (a course, or the defaults of all courses or
 * organizations) can be reached from, and the blocks recorded when a user was turned away. Filters
 * belong to an owner identified by the name of its reference column and its id.
 */
public interface IpFilterManager
{
  /**
   * columnName names the reference column that holds refId.
   */
  public String getFilterString( String columnName, Id refId );

  public List<IpFilter> getFilters( String columnName, Id refId );

  /**
   * Replaces the owner's filters with those of the text (one rule per line).
   */
  public void setFilters( String filters, String columnName, Id refId );

  public void setFilters( List<IpFilter> filters, String columnName, Id refId );

  /**
   * isOrg selects the defaults for all organizations instead of those for all courses.
   */
  public List<IpFilter> getCourseOrgGlobalFilters( boolean isOrg );

  public String getCourseOrgGlobalFilterString( boolean isOrg );

  public void setCourseOrgGlobalFilters( boolean isOrg, String filters );

  public void setCourseOrgGlobalFilters( boolean isOrg, List<IpFilter> filters );

  public void deleteFilters( String columnName, Id refId );

  /**
   * @return true when the address may reach the owner; a refusal of a known user is recorded as a
   *         block
   */
  public boolean passesFilters( String fromAddress, boolean isOrg, String columnName, Id refId, Id userId );

  /**
   * @param allowDuplicates false to get only the latest block per user and address, with the count
   */
  public List<IpFilterBlock> getIpFilterBlocks( String columnName, Id refId, boolean allowDuplicates );

  /**
   * Allows the blocked address for the owner and dismisses its blocks.
   */
  public void overRideFilterBlock( Id filterBlockId, boolean isOrg, String columnName, Id refId );

  public void dismissFilterBlock( Id filterBlockId );
}
