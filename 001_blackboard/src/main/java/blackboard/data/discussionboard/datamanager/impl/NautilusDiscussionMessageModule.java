package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.persist.Id;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;

/**
 * Notification module for discussion threads (messages).
 */
public class NautilusDiscussionMessageModule
{
  /**
   * The group of a thread: the group owning the conference of the thread's forum.
   *
   * @return the group id, or null when the thread is not in a group discussion board
   */
  public static Id getGroupId( Message message )
  {
    try
    {
      final Forum forum = ForumDbLoader.Default.getInstance().loadById( message.getForumId() );
      final Conference conference = ConferenceDbLoader.Default.getInstance().loadById( forum.getConferenceId() );
      // Only GROUP conferences give a group id. Any other type gives null even if the conference
      // holds a group id.
      return Conference.Type.GROUP.equals( conference.getType() ) ? conference.getGroupId() : null;
    }
    catch ( Exception e )
    {
      final String msg = "Discussion Message Module: Error loading group id for message: [" + message.getId() + "].";
      NautilusToolbox.logError( msg, e );
      // Every failure, including runtime exceptions, is logged and rethrown, so a failed load
      // never shows up as null.
      throw new NotificationException( msg, e );
    }
  }
}
