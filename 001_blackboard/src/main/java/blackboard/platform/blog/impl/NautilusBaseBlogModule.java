/*
 * Resolves the blog or journal behind a gradebook attempt or outcome definition, and builds the
 * tool's view URL and group id from it. An attempt leads to its grade detail, then to the gradable
 * item, whose score provider handle, link id and course id go to the private getBlog. That method
 * loads the blog by grade handle only when the handle is the blog provider, and otherwise logs at
 * debug level and returns null. Subclasses build on these lookups.
 */
package blackboard.platform.blog.impl;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.blog.Blog;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.nautilus.BaseInteractiveToolDiscoverableModule;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.portal.view.FramesetUtil;

/**
 * The Class NautilusBaseBlogModule.
 * 
 */
public abstract class NautilusBaseBlogModule extends BaseInteractiveToolDiscoverableModule {

  /**
   * Parses the attempt pk1 string into an attempt Id and loads it, then resolves its blog and
   * points at the viewBlog page. The type parameter is "journal" when the blog is a journal and
   * "blogs" otherwise. The course and blog ids go in as external strings.
   */
  @Override
  public String getToolReturnUrl(String attemptIdPk1, Id courseId, boolean inFrameset) throws PersistenceException {
    Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, attemptIdPk1);
    AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
    Blog blog = getBlog(attempt);
    String type = blog.getIsJournal() ? "journal" : "blogs";
    String itemLink = "/webapps/blackboard/execute/viewBlog" + "?" + "course_id=" + courseId.getExternalString()
        + "&blog_id=" + blog.getId().toExternalString() + "&type=" + type + "&index_id=month";

    // Only callers that render inside the portal frameset get the link rewritten through
    // FramesetUtil; the unframed URL is returned as built.
    if (inFrameset) {
      itemLink = FramesetUtil.getDefaultTabUrl(itemLink);
    }

    return itemLink;
  }

  /**
   * Needs three loads in order, because only the gradable item holds the score provider, link id
   * and course id that identify the blog.
   */
  public static Blog getBlog(AttemptDetail attempt) throws PersistenceException {
    // Lookup the gradable item for this attempt
    GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attempt.getGradeId());
    GradableItem gradableItem = GradableItemDAO.get().loadById(gradeDetail.getGradableItemId());

    ScoreProvider scoreProvider = gradableItem.getScoreProvider();

    // The result is null when the score provider is not the blog provider.
    Blog blog = getBlog(scoreProvider.getHandle(), gradableItem.getLinkId(), gradableItem.getCourseId());

    return blog;
  }

  /**
   * Skips the gradebook loads, since the outcome definition already holds the handle, link id and
   * course id.
   */
  public static Blog getBlog(OutcomeDefinition outcomeDefinition) {
    return getBlog(outcomeDefinition.getScoreProviderHandle(), outcomeDefinition.getLinkId(), outcomeDefinition.getCourseId());
  }

  /**
   * Returns null when the attempt's item has no blog, so callers must handle a missing group.
   */
  public Id getGroupId(AttemptDetail attempt) throws PersistenceException {
    Id groupId = null;
    Blog blog = getBlog(attempt);
    if (blog != null) {
      groupId = blog.getGroupId();
    }

    return groupId;
  }

  /**
   * Uses linkId directly as the grade handle and skips the score-provider check that the private
   * getBlog does.
   */
  @Override
  public Id getGroupId(String linkId, Id courseId) {
    Blog blog = BlogDAO.get().loadByGradeHandle(linkId, courseId);
    Id groupId = blog.getGroupId();
    return groupId;

  }

  /**
   * Loads the blog for the grade handle when the score provider is the blog tool; returns null otherwise.
   */
  private static Blog getBlog(String scoreProviderHandler, String linkId, Id courseId) {
    Blog blog = null;
    // Only blog-provider items can map to a blog; any other handle yields null rather than a
    // lookup.
    if (ScoreProvider.BLOG.equals(scoreProviderHandler)) {
      blog = BlogDAO.get().loadByGradeHandle(linkId, courseId);
    } else {
      NautilusToolbox.logDebug("Failed to load for blog/journal for courseId: [" + courseId.toExternalString() + "], linkId: [ " + linkId
          + "] due to invalid score provider handler: " + scoreProviderHandler);
    }

    return blog;
  }
}
