package blackboard.platform.gradebook2;

import blackboard.base.NameValue;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A tool that supplies scores to gradable items: what it supports in the grade center and the
 * links the grade center shows for its items.
 */
public interface ScoreProviderTool
{
  Collection<NameValue> getActivityTypes();

  String getHandle();

  /**
   * @return the localized name of the kind of item the tool grades, shown in the grade center
   */
  String getLocalizedTypeName();

  boolean supportsResetAll();

  boolean supportsViewAllActivity();

  /**
   * Separate from supportsTrueAnonymousGrading; a tool answers each on its own.
   */
  boolean supportsAnonymousGrading();

  boolean supportsTrueAnonymousGrading();

  boolean supportsDelegatedGrading();

  boolean supportsGradeCenterPointsChange();

  /**
   * Item and course ids are passed as strings here, not as Id objects.
   */
  String getGradeQuestionsUrl(String itemId, String courseId);

  String getViewAttemptsUrl(String itemId, String courseId);

  Set<String> getActivityTypesSet();

  void handleNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership);

  String getContentHandlerHandle();

  String getTypeName(GradableItemInfo gradableItem);

  /**
   * Declared to throw BbSecurityException, so callers must handle it.
   */
  String getItemEditUrl(GradableItemInfo gradableItem, String returnURL) throws BbSecurityException;

  /**
   * Answers for the form with a return URL or the one without, as asked.
   */
  boolean isHasItemEditUrl(boolean withReturnURL);

  /**
   * Returns a Boolean, not a boolean, so callers must allow null.
   */
  Boolean isValidContent(Id courseId, String linkrefid);

  List<String> getUnsupportedActionNames(GradableItemInfo gradableItem);

  boolean supportsViewAttemptWithNullId(GradableItem gradableItem);

  boolean supportsViewMultipleAttemptsDirectly();

  boolean getCanShowGrade(GradableItemInfo gradableItem, Id attemptId, Id studentCourseMembershipId);

  GradebookColumnDisplaySettings getGradebookColumnDisplaySettings();

  boolean canCreateGradeChangeNotifications();

  /**
   * What the grade center tells a tool about one of its gradable items.
   */
  public static interface GradableItemInfo
  {
    Id getId();

    Id getCourseId();

    String getLinkId();

    String getTitle();
  }
}
