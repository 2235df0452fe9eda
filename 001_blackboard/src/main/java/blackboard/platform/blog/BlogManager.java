package blackboard.platform.blog;

import blackboard.data.course.Course;
import blackboard.persist.Id;

import java.io.File;
import java.util.List;

/**
 * Manages blogs and journals: their entries, entry files and comments.
 */
public interface BlogManager
{
  /**
   * @return the number of posted entries of the blog
   */
  public int getPostedEntries( Id blogId );

  /**
   * @return the number of posted entries of the blog visible to the user
   */
  public int getPrivatePostedEntries( Id blogId, Id userId );

  /**
   * BlogEntriesUserStatus covers a single course member and a single blog.
   */
  public void persistBlogEntry( Blog blog, Id posterId, BlogEntry blogEntry, boolean editPostedEntry,
                                BlogEntriesUserStatus statuses );

  /**
   * A group's blog and its journal are separate rows, told apart by the journal flag. That is why
   * there is one delete method for each.
   */
  public void deleteBlogByGroupId( Course course, Id groupId );

  public void deleteJournalByGroupId( Course course, Id groupId );

  public void saveBlog( Blog blog );

  public void updateAvailability( Blog blog );

  public void deleteBlog( Course course, Id blogId );

  public void deleteBlogEntry( Course course, Id blogEntryId );

  public void deleteBlogEntry( Course course, BlogEntry post );

  public void deleteIndividualBlogEntries( Id courseUserId );

  public Blog getBlog( Id blogId );

  public void addBlogEntryFile( BlogEntry blogEntry, File file, String fileName, String linkName );

  public void removeBlogEntryFileById( BlogEntry blogEntry, Id removeBlogEntryFileId );

  public void updateBlogEntryFile( BlogEntry blogEntry, File file, String fileName, String linkName,
                                   BlogEntryFile existingFile );

  public List<BlogEntryFile> getBlogEntryFiles( BlogEntry blogEntry );

  public void addComment( Blog blog, BlogEntryComment comment, BlogEntriesUserStatus statuses );

  public void deleteComment( Id commentId );

  /**
   * Takes the entry id as well as the comment id. BlogEntryCommentDAO.safeDeleteAndUpdateTimeStamp
   * deletes a comment only when it belongs to that entry.
   */
  public void safeDeleteComment( Id blogEntryId, Id commentId );

  public void addEmptyGroupBlog( Id courseId );

  /**
   * @return ids of the blogs the user cannot currently reach
   */
  public List<Id> getUnavailableBlogs( Id userId );
}
