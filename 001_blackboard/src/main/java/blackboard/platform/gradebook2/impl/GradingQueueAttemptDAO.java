package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingQueueAttemptVO;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO implementation for <code>GradingQueueAttemptVOs</code>
 */
public class GradingQueueAttemptDAO extends SimpleDAO<GradingQueueAttemptVO>
{
  public GradingQueueAttemptDAO()
  {
    super(GradingQueueAttemptVO.class, "GradingQueueAttemptVO");
  }

  public static GradingQueueAttemptDAO get()
  {
    return new GradingQueueAttemptDAO();
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(GradingQueueAttemptVO.class);
  }

  /**
   * Get the VO that corresponds to the attemptId
   * @param attemptId
   * @return The GradingQueueAttemptVO corresponding to the given attemptId
   * @throws Exception if the database query fails
   */
  public GradingQueueAttemptVO getByAttemptId(Id attemptId) throws Exception
  {
    return getByAttemptId(attemptId, false);
  }

  /**
   * Get the VO that corresponds to the attemptId
   * @param attemptId
   * @return The GradingQueueAttemptVO corresponding to the given attemptId
   * @throws Exception if the database query fails
   */
  public GradingQueueAttemptVO getByAttemptId(Id attemptId, boolean getFirstStagedAttempt) throws Exception
  {
    if (!Id.isValid(attemptId))
    {
      throw new IllegalArgumentException("attemptId="+attemptId);
    }
    // GradingSchemaDef - Team Delegated Grading
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("attemptId", attemptId));
    // Passing true drops the grader filter, so rows staged for any grader can be returned, not
    // just the current user's.
    if(!getFirstStagedAttempt)
    {
      // Only allow rows for the current user as delegated grader or with no delegated grader present.
      Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
      Criterion graderIdEquals = cb.equal("graderUserId", graderUserId);
      Criterion graderIdNull = cb.isNull("graderUserId");
      // A null grader means the row was not staged for any particular grader, so it stays visible
      // alongside rows staged for the current user; rows staged for other graders are excluded.
      c.add(cb.or(graderIdEquals, graderIdNull));
    }
    try
    {
      List<GradingQueueAttemptVO> list = getDAOSupport().loadList(q);
      // prefer the attempt staged for a grader (graderId set)
      if (list.size() == 1) return list.get(0);
      for (GradingQueueAttemptVO option : list) {
        if(option.getGraderUserId() != null) return option;
      }
      // otherwise just return first from list if more than one
      return (list.size() > 0)? list.get(0) : null;
    }
    catch(PersistenceRuntimeException pe)
    {
      // Unwraps a KeyNotFoundException carried inside the runtime wrapper so callers can catch it
      // directly; any other cause is rethrown unchanged.
      if(pe.getCause() instanceof KeyNotFoundException)
      {
        throw (KeyNotFoundException)pe.getCause();
      }
      else
      {
        throw pe;
      }
    }
  }

  /**
   * Get the VO that corresponds to the groupAttemptId
   * @param groupAttemptId
   * @return The GradingQueueAttemptVO corresponding to the given groupAttemptId
   * @throws Exception if the database query fails
   */
  public GradingQueueAttemptVO getByGroupAttemptId(Id groupAttemptId) throws Exception
  {
    return getByGroupAttemptId(groupAttemptId, false);
  }

  /**
   * Get the VO that corresponds to the groupAttemptId
   * @param groupAttemptId
   * @return The GradingQueueAttemptVO corresponding to the given groupAttemptId
   * @throws Exception if the database query fails
   */
  public GradingQueueAttemptVO getByGroupAttemptId(Id groupAttemptId, boolean getFirstStagedAttempt) throws Exception
  {
    if (!Id.isValid(groupAttemptId))
    {
      throw new IllegalArgumentException("groupAttemptId="+groupAttemptId);
    }
    // GradingSchemaDef - Team Delegated Grading
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("groupAttemptId", groupAttemptId));
    // Rows without a groupId are excluded so that only group rows can match the group attempt.
    c.add(cb.isNotNull("groupId"));
    if(!getFirstStagedAttempt)
    {
      // Only allow rows for the current user as delegated grader or with no delegated grader present.
      Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
      Criterion graderIdEquals = cb.equal("graderUserId", graderUserId);
      Criterion graderIdNull = cb.isNull("graderUserId");
      c.add(cb.or(graderIdEquals, graderIdNull));
    }
    try
    {
      List<GradingQueueAttemptVO> list = getDAOSupport().loadList(q);
      // prefer the attempt staged for a grader (graderId set)
      if (list.size() == 1) return list.get(0);
      for (GradingQueueAttemptVO option : list) {
        if(option.getGraderUserId() != null) return option;
      }
      // otherwise just return first from list if more than one
      return (list.size() > 0)? list.get(0) : null;
    }
    catch(PersistenceRuntimeException pe)
    {
      if(pe.getCause() instanceof KeyNotFoundException)
      {
        throw (KeyNotFoundException)pe.getCause();
      }
      else
      {
        throw pe;
      }
    }
  }
  /**
   * Get all VOs affiliated with coursemembershipId and define by the itemId parameter
   * @return The list of GradingQueueAttemptVOs
   */
  @Deprecated
  public List<GradingQueueAttemptVO> getByCourseMemAndItemId(Id coursemembershipId, Id itemId)
  {
    if (coursemembershipId == null || !coursemembershipId.isSet())
    {
      throw new IllegalArgumentException("coursemembershipId="+coursemembershipId);
    }
    // This check already rejects a null itemId, so the null test below always passes.
    if (!Id.isValid(itemId))
    {
      throw new IllegalArgumentException("itemId="+itemId);
    }

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();

    c.add(cb.equal("courseUserId", coursemembershipId));

    if (itemId != null) {
      c.add(cb.equal("itemId", itemId));
    }

    q.setResultHandler(new GradingQueueAttemptResultHandler());
    try
    {
      q.run();
    }
    catch(PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }

    List<GradingQueueAttemptVO> attempts = q.getResults();
    return getSortedAndCorrectAttemptList(attempts, null);
  }
  
  /**
   * Gets all of the groups associated with attempts of a particular
   * GroupAttempt for a particular item.
   * 
   * @param groupAttemptId the GroupAttempt Id used to locate attempts
   * @return the list of attempt VOs.
   */
  @Deprecated
  public List<GradingQueueAttemptVO> getAllGroupsByGroupAttemptId(Id groupAttemptId)
  {
    if (!Id.isValid(groupAttemptId))
    {
      throw new IllegalArgumentException("groupAttemptId="+groupAttemptId);
    }

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());

    try
    {
      // need to get all of the groups for an item and group attempt.
      // so we will need the group attempt and the item Id.
      GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
      Criteria c = q.getCriteria();
      CriterionBuilder cb = c.createBuilder();
      // The group attempt is loaded first because this query filters by its group and gradable
      // item, returning every attempt of that group for the item rather than only rows tied to
      // this group attempt.
      c.add(cb.equal("groupId", groupAttempt.getGroupId()));
      c.add(cb.equal("itemId", groupAttempt.getGradableItemId()));
      q.setResultHandler(new GradingQueueAttemptResultHandler());
      q.run();
    }
    catch(PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }

    List<GradingQueueAttemptVO> attempts = q.getResults();
    return getSortedAndCorrectAttemptList(attempts, null);
  }
  /**
   * Get all VOs defined by given courseId, itemId, and status parameters
   * @return The list of GradingQueueAttemptVOs
   */
  public List<GradingQueueAttemptVO> getByCourseItemStatus(Id courseId, Id itemId, AttemptStatus status)
  {
    if (courseId == null || !courseId.isSet())
    {
      throw new IllegalArgumentException("courseId="+courseId);
    }

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();

    c.add(cb.equal("courseId", courseId));

    if (itemId != null) {
      c.add(cb.equal("itemId", itemId));
    }

    if (status != null) {
      // GradingSchemaDef - If needs grading then check for both NEEDS_GRADING and NEEDS_MORE_GRADING and require
      // a score provider handle or an external attempt handler url
      if (status.equals(AttemptStatus.NEEDS_GRADING))
      {
        // Treats NEEDS_GRADING as covering both NEEDS_GRADING and NEEDS_MORE_GRADING, and only
        // admits rows that have either a score provider handle or an external attempt handler URL;
        // any other status is matched exactly.
        c.add(cb.in("status", new Object[] {AttemptStatus.NEEDS_GRADING.getDbIntValue(), AttemptStatus.NEEDS_MORE_GRADING.getDbIntValue()}));
        Criterion scoreProviderHandleNotNull = cb.isNotNull("scoreProviderHandle");
        Criterion extAttemptHandlerUrlNotNull = cb.isNotNull("extAtmptHandlerUrl");
        c.add(c.or(scoreProviderHandleNotNull, extAttemptHandlerUrlNotNull));
      } else {
      c.add(cb.equal("status", status.getDbIntValue()));
    }
    }
    q.setResultHandler(new GradingQueueAttemptResultHandler());

    // need to add grader user id check and non-delegated check to filter out only attempts staged for user
    Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
    Criterion graderIdEquals = cb.equal("graderUserId", graderUserId);
    Criterion graderIdNull = cb.isNull("graderUserId");
    Criterion notDelegated = cb.equal("delegatedGrading", false);
    // Unlike getByAttemptId, a row with no grader is kept only when delegated grading is off, so a
    // delegated attempt that has not been staged for the current user never shows up in that
    // user's queue.
    c.add(cb.or(graderIdEquals, cb.and(graderIdNull, notDelegated)));

    try
    {
      q.run();
    }
    catch(PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }

    List<GradingQueueAttemptVO> attempts = q.getResults();
    return getSortedAndCorrectAttemptList(attempts, status);
  }
  
  /**
   * This method will ensure that any attemptId is associated with at most one
   * groupAttemptId and vice versa. Then it will also remove any already graded 
   * group attempt members and the group attempt itself as well in cases where
   * any team member was graded.
   * 
   * @param attempts list of attempts to correct
   * @param status optional status to filter by for needs grading
   * @return the corrected list of attempts
   */
  private List<GradingQueueAttemptVO> getSortedAndCorrectAttemptList(List<GradingQueueAttemptVO> attempts, AttemptStatus status)
  {
    // first check to make sure groupAttempts and attempts are unique per the constraints of the data model.
    // after that, check to make sure that if a group member was graded, then the whole group is.  That is if
    // group attempt is present.
    List<Id> actualGroupAttemptsFound = new ArrayList<Id>();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook_type");
    
    // Collects group attempt ids from rows that carry both a group attempt and a group; these are
    // the group-level rows that take precedence over per-member rows.
    for(GradingQueueAttemptVO attempt : attempts)
    {
      // skip over where groupAttemptId or groupId is not defined
      if(null != attempt.getGroupAttemptId() && null != attempt.getGroupId())
      {
        actualGroupAttemptsFound.add(attempt.getGroupAttemptId());
      }
    }
    // now for each group attempt found, remove the rows where groupId is not set.
    Set<Id> alreadyReconciledGroups = new HashSet<Id>();
    if(actualGroupAttemptsFound.size() > 0)
    {
      List<GradingQueueAttemptVO> toRemove = new ArrayList<GradingQueueAttemptVO>();
      for(GradingQueueAttemptVO attempt : attempts)
      {
        // A row with a group attempt but no groupId duplicates a group row already collected, so
        // it is dropped; for example, rows (ga1, g1) and (ga1, null) leave only (ga1, g1).
        if(null != attempt.getGroupAttemptId() && null == attempt.getGroupId() && actualGroupAttemptsFound.contains(attempt.getGroupAttemptId()))
        {
          toRemove.add(attempt);
          // remember the group attempts whose delegated grading was reconciled so that they can be removed from the list.
          if (attempt.isDelegatedReconciled()) alreadyReconciledGroups.add(attempt.getGroupAttemptId());
        }
      }
      for(GradingQueueAttemptVO attempt : toRemove)
      {
        // Removal uses equality on the VO; the list passed in is modified and returned, not
        // copied.
        attempts.remove(attempt);
      }
    }
    // GradingSchemaDef - This section removes all staged needs grading rows that might be for 
    // a delegated attempt but are already reconciled and ready for saving grades.
    if (status != null && (status.equals(AttemptStatus.NEEDS_GRADING) || status.equals(AttemptStatus.NEEDS_MORE_GRADING)))
    {
      Iterator<GradingQueueAttemptVO> iter = attempts.iterator();
      while(iter.hasNext())
      {
        GradingQueueAttemptVO attempt = iter.next();
        // Anonymous attempts are checked against the staged grading tables rather than the row's
        // reconciled flag; the attempt row is checked first, and the group row only when that
        // attempt row is missing or not COMPLETED.
        if(attempt.isAnonymousInd())
        {
          // check staged grading table
          AttemptStagedGrading row = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(attempt.getAttemptId());
          if(null != row && row.getStatus() == AttemptStatus.COMPLETED)
          {
            iter.remove();
          }
          else if(null != attempt.getGroupAttemptId())
          {
            // Then we have a group, so check the group staged grading row
            GroupAttemptStagedGrading gRow = GroupAttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(attempt.getGroupAttemptId());
            if(null != gRow && gRow.getStatus() == AttemptStatus.COMPLETED) {
              iter.remove();
            }
          }
        }
        else if(attempt.isDelegatedReconciled())
        {
          // Delegated grading for this attempt is already reconciled
          iter.remove();
        }
        else if(attempt.getGroupAttemptId() != null && alreadyReconciledGroups.contains(attempt.getGroupAttemptId()))
        {
          // Delegated grading and grading for group is already done
          iter.remove();
        }
      }
    }

    // Now count the attempts per item.
    Map<Id, Integer> attemptsPerItemMap = new HashMap<Id, Integer>();

    // Counting happens after all removals so each count reflects only the rows actually returned;
    // for example, three remaining rows for item A give each of them attemptsPerItem 3.
    for(GradingQueueAttemptVO attempt : attempts)
    {
      Integer oldQty = attemptsPerItemMap.get(attempt.getItemId());
      int newQty = (null == oldQty) ? 1 : oldQty + 1;
      attemptsPerItemMap.put(attempt.getItemId(), newQty);

      // Localize category name
      String categoryName = attempt.getCategoryName();
      if (StringUtil.notEmpty(categoryName))
      {
        // The category name is used as a key in the gradebook_type bundle and replaced by its
        // localized text; the VO is changed in place.
        attempt.setCategoryName(bundle.getString(categoryName));
      }
    }

    // A second pass is needed because the totals are known only after every row has been counted.
    for(GradingQueueAttemptVO attempt : attempts)
    {
      // Every remaining row's item has at least one entry in the map, so this lookup is never
      // null.
      attempt.setAttemptsPerItem(attemptsPerItemMap.get(attempt.getItemId()));
    }

    return attempts;
  }

  /**
   * ResultHandler implementation
   */
  class GradingQueueAttemptResultHandler implements ResultHandler
  {
    @Override
    public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      // Column positions are resolved once by name before the loop, so every one of these columns
      // must be present in the result set or findColumn throws SQLException.
      int attemptIdIndex = rst.findColumn("attempt_pk1");
      int itemIdIndex = rst.findColumn("item_pk1");
      int groupAttemptIdIndex = rst.findColumn("group_attempt_pk1");
      int categoryIdIndex = rst.findColumn("category_pk1");
      int courseUserIdIndex = rst.findColumn("course_user_pk1");
      int groupIdIndex = rst.findColumn("group_pk1");
      int attemptStatusIndex = rst.findColumn("attempt_status");
      int attemptDateIndex = rst.findColumn("attempt_date");
      int itemDueDateIndex = rst.findColumn("item_due_date");
      int categoryNameIndex = rst.findColumn("category_name");
      int groupNameIndex = rst.findColumn("group_name");
      int itemNameIndex = rst.findColumn("item_name");
      int scoreProviderHandlerIndex = rst.findColumn("score_provider_handle");
      int extAtmptHandlerUrlIndex = rst.findColumn("ext_atmpt_handler_url");
      int firstNameIndex = rst.findColumn("firstname");
      int lastNameIndex = rst.findColumn("lastname");
      int middleNameIndex = rst.findColumn("middlename");
      int titleIndex = rst.findColumn("title");
      int otherNameIndex = rst.findColumn("othername");
      int suffixIndex = rst.findColumn("suffix");
      int attemptIndexIndex = rst.findColumn("attempt_index");
      int attemptQtyIndex = rst.findColumn("attempt_qty");
      int graderUserIdIndex = rst.findColumn("grader_user_pk1");
      int anonymousInx = rst.findColumn("anonymous_ind");
      // The reconciled_deleg_ind column populates the delegatedReconciled flag, which
      // getSortedAndCorrectAttemptList uses to drop already reconciled attempts.
      int delegAnonymousIndex = rst.findColumn("reconciled_deleg_ind");
      int delegGradingIndex = rst.findColumn("delegated_grading_ind");

      List<Object> lst = new ArrayList<Object>();

      JdbcQueryHelper rsHelper = new JdbcQueryHelper(rst);

      while (rst.next())
      {
        GradingQueueAttemptVO vo = new GradingQueueAttemptVO();

        vo.setItemId(rsHelper.getId(itemIdIndex, GradableItem.DATA_TYPE));
        vo.setItemName(rsHelper.getString(itemNameIndex));
        vo.setItemDueDate(rsHelper.getCalendar(itemDueDateIndex));
        vo.setScoreProviderHandle(rsHelper.getString(scoreProviderHandlerIndex));
        vo.setExtAtmptHandlerUrl(rsHelper.getString(extAtmptHandlerUrlIndex));
        vo.setCategoryId(rsHelper.getId(categoryIdIndex, GradebookType.DATA_TYPE));
        vo.setCategoryName(rsHelper.getString(categoryNameIndex));
        vo.setCourseUserId(rsHelper.getId(courseUserIdIndex, CourseMembership.DATA_TYPE));
        vo.setLastName(rsHelper.getString(lastNameIndex));
        vo.setFirstName(rsHelper.getString(firstNameIndex));
        vo.setMiddleName(rsHelper.getString(middleNameIndex));
        vo.setTitle(rsHelper.getString(titleIndex));
        vo.setOtherName(rsHelper.getString(otherNameIndex));
        vo.setSuffix(rsHelper.getString(suffixIndex));
        vo.setAttemptId(rsHelper.getId(attemptIdIndex, AttemptDetail.DATA_TYPE));
        vo.setStatus(rsHelper.getInt(attemptStatusIndex));
        vo.setAttemptDate(rsHelper.getCalendar(attemptDateIndex));
        vo.setGroupAttemptId(rsHelper.getId(groupAttemptIdIndex, GroupAttempt.DATA_TYPE));
        vo.setGroupId(rsHelper.getId(groupIdIndex, Group.DATA_TYPE));
        vo.setGroupName(rsHelper.getString(groupNameIndex));
        vo.setAttemptIndex(rsHelper.getInt(attemptIndexIndex));
        vo.setAttemptQty(rsHelper.getInt(attemptQtyIndex));
        vo.setGraderUserId(rsHelper.getId(graderUserIdIndex, User.DATA_TYPE));
        // A missing yes/no value defaults to false for all three flags.
        vo.setAnonymousInd(rsHelper.getYesNo(anonymousInx, false));
        vo.setDelegatedReconciled(rsHelper.getYesNo(delegAnonymousIndex, false));
        vo.setDelegatedGrading(rsHelper.getYesNo(delegGradingIndex, false));

        lst.add(vo);
      }
      return lst;
    }
  }
}
