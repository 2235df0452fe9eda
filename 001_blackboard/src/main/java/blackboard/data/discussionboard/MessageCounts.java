package blackboard.data.discussionboard;


/**
 * Statistics of a thread for one user: how many posts it has and how many of them the user
 * has not read.
 */
public class MessageCounts implements java.io.Serializable
{
  /**
   * Serialized form version; changing it breaks deserialization of stored instances.
   */
  private static final long serialVersionUID = 1L;

  public MessageCounts()
  {
  }

  private int _totalCount;
  private int _unreadCount;

  public int getTotalCount() { return _totalCount; }
  public void setTotalCount( int totalCount ) { _totalCount = totalCount; }
  public int getUnreadCount() { return _unreadCount; }
  public void setUnreadCount( int unreadCount ) { _unreadCount = unreadCount; }

  /**
   * Derived rather than stored, so it follows the two setters: total 10 and unread 3 give 7.
   */
  public int getReadCount()
  {
    return _totalCount - _unreadCount;
  }
}
