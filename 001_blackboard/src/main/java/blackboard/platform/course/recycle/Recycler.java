package blackboard.platform.course.recycle;

/**
 * Empties chosen areas of a course (the course recycler).
 */
public interface Recycler
{
  /**
   * The areas of a course that can be emptied.
   */
  public enum Component
  {
    /**
     * Each value names one area of a course that the recycler can empty.
     */
    CONTENT, ASSESSMENT, BLOG, JOURNAL, DISCUSSION_BOARD, DROPBOX, STAFF_INFORMATION
  }
}
