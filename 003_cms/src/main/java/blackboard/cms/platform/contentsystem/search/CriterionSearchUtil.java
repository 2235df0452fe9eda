package blackboard.cms.platform.contentsystem.search;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.ContextManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The criteria that restrict a content system search to what a folder of the content system
 * shows.
 */
public class CriterionSearchUtil
{
  /**
   * Restricts to the entries inside enabled content areas (available true) or inside disabled
   * ones (available false).
   *
   * @return the criterion, or null when no area is disabled and available is true (nothing to
   *         restrict)
   */
  public static SearchCriterion areaAvailabilityQuery(final boolean available)
  {
    final List<SearchCriterion> disabled = new ArrayList<SearchCriterion>();
    // Only these two areas can be switched off here; entries elsewhere are never restricted.
    for (String area : new String[] { BridelinData.getEReservesDirName(), BridelinData.Library.getTLDName() })
    {
      if (!ContentAreaUtil.isContentAreaEnabled(area))
      {
        // No slash is added, so the area folder itself matches along with everything below it.
        disabled.add(new SearchCriterion(SearchCriterion.Attribute.FullPath,
                                         SearchPropertyFactory.formatWildcard(area, SearchPropertyFactory.WILDCARD_AFTER),
                                         SearchCriterion.Operator.LIKE));
      }
    }
    // With available false and no disabled area, the empty "or" below writes a condition no entry
    // meets.
    if (available && disabled.isEmpty())
    {
      return null;
    }
    return new SearchCriterion()
    {
      @Override
      public void appendDasl(StringBuilder sb)
      {
        if (available)
        {
          // The negated "or" keeps the entries outside every disabled area.
          sb.append("<D:not>");
        }
        appendOperation(sb, "or", disabled);
        if (available)
        {
          sb.append("</D:not>");
        }
      }
    };
  }

  /**
   * Restricts to the entries the current user owns.
   */
  public static SearchCriterion permissionsQuery()
  {
    try
    {
      String principalID = BlackboardUser.bbUserIdToBridelinPrincipalID(
          ContextManagerFactory.getInstance().getContext().getUser().getId());
      return new SearchCriterion(SearchCriterion.Attribute.Owner, principalID, SearchCriterion.Operator.EQUALS);
    }
    catch (PersistenceException e)
    {
      // This is rethrown unchecked so the criterion can be built where checked exceptions are not
      // declared.
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Restricts to the entries inside the eReserves folder of the library.
   */
  public static SearchCriterion eReservesQuery()
  {
    // The slash keeps the eReserves folder itself out and matches only entries below it.
    return new SearchCriterion(SearchCriterion.Attribute.FullPath,
                               SearchPropertyFactory.formatWildcard(BridelinData.getEReservesDirName() + "/",
                                                                    SearchPropertyFactory.WILDCARD_AFTER),
                               SearchCriterion.Operator.LIKE);
  }
}
