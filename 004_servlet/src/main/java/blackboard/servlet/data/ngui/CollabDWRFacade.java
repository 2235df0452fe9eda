package blackboard.servlet.data.ngui;

import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Remote facade for artifact comments. Only comments newer than lastModified are meant to be
 * returned to the caller.
 */
public interface CollabDWRFacade
{
  /**
   * Retrieves comments for the artifact id provided
   * 
   * @param session
   * @param artifactId - the artifactId to retrieve comments for
   * @param ctxId
   * @param user
   * @param lastModified - time of last retrieve
   * @return the comments
   */
  public List<? extends DWRCollabComment> getComments(HttpSession session, String artifactId, String ctxId, String user, long lastModified);

  /**
   * Deletes the comment specified.
   * 
   * @param commentId
   * @param xcontextId
   * @param login - user login
   */
  public boolean deleteComment(String commentId, String xcontextId, String login);

  /**
   * Adds a comment for the artifact id specified.
   * 
   * @param session
   * @param comment
   * @param artifactId
   * @param useAutoName
   * @param course
   */
  public DWRCollabComment addComment(HttpSession session, String comment, String artifactId, boolean useAutoName, String course);
}
