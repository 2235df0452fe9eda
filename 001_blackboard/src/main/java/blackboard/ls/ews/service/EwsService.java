package blackboard.ls.ews.service;

import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.persist.Id;

import java.util.List;
import java.util.Set;

/**
 * The early warning system: rules on course activity and grades that warn about users.
 */
public interface EwsService
{
  /**
   * Whether the user may see early warning notifications of the course.
   */
  public boolean hasViewEntitlementForEwsNotification(Id userId, Id courseId) throws Exception;

  /**
   * The rules of a course.
   *
   * @param refresh evaluate the rules before returning them
   */
  public List<EwsRuleDisplay> loadRulesByCourseId(Id courseId, boolean refresh) throws Exception;

  /**
   * The rules of all the given courses, one course after the other, with refresh applied to each
   * as in loadRulesByCourseId.
   */
  public List<EwsRuleDisplay> getNotificationRuleDisplayByCourseIds(Set<Id> courseIds, boolean refresh) throws Exception;

  /**
   * The rule with the given external id; null when it no longer exists.
   */
  public EwsRuleDisplay getNotificationRuleDisplayByRuleId(String ruleId, boolean refresh) throws Exception;

  /**
   * Evaluates the rule again.
   */
  public void refreshSingleRule(String ruleId) throws Exception;

  /**
   * The full URL of a page of the tool, given its path.
   */
  public String generateActionUrl(String path);

  /**
   * The message of the tool's bundle for the key, with the arguments filled in.
   */
  public String generateBundleMessage(String key, String[] args);
}
