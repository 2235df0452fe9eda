package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerEx;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.ForumDbPersister;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.discussionboard.UserForumSettingsDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tagging.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

/**
 * Forum operations, carried out through the forum and message loaders and persisters.
 */
public class ForumManagerImpl implements ForumManagerEx
{
  /**
   * Each call builds a new manager. The class has no fields, so any instance behaves the same.
   */
  public static ForumManagerImpl getInstance()
  {
    return new ForumManagerImpl();
  }

  public void save( Forum forum ) throws PersistenceException, ValidationException
  {
    // Validation runs before persist, so an invalid forum throws ValidationException and nothing
    // is written.
    forum.validate();
    ForumDbPersister.Default.getInstance().persist( forum );
  }

  public void update( Forum forum ) throws PersistenceException, ValidationException
  {
    // Same path as save: the forum is validated, then persisted.
    save( forum );
  }

  public void delete( Forum forum ) throws PersistenceException
  {
    ForumDbPersister.Default.getInstance().deleteById( forum.getId() );
  }

  public void deleteById( Id id ) throws PersistenceException, KeyNotFoundException
  {
    ForumDbPersister.Default.getInstance().deleteById( id );
  }

  public void deleteByConferenceId( Id containerId ) throws PersistenceException, KeyNotFoundException
  {
    // An exception from one deletion stops the loop, so later forums of the conference are not
    // attempted.
    for ( Forum forum : loadByConferenceId( containerId ) )
    {
      deleteById( forum.getId() );
    }
  }

  public List<Forum> loadByConferenceId( Id conferenceId ) throws PersistenceException, KeyNotFoundException
  {
    return ForumDbLoader.Default.getInstance().loadByConferenceId( conferenceId );
  }

  /**
   * The forums of the course's conferences.
   */
  public List<Forum> loadByCourseId( Id id ) throws PersistenceException, KeyNotFoundException
  {
    // Forums come grouped by conference, in the order the conferences load. A course without
    // conferences gives an empty list.
    List<Forum> result = new ArrayList<Forum>();
    for ( Conference conf : ConferenceManagerFactory.getInstance().loadByCourseId( id ) )
    {
      result.addAll( loadByConferenceId( conf.getId() ) );
    }
    return result;
  }

  /**
   * The forums of the group's conference.
   */
  public List<Forum> loadByGroupId( Id id ) throws PersistenceException, KeyNotFoundException
  {
    return loadByConferenceId( new ConferenceManagerImpl().getConferenceIdFromGroupId( id ) );
  }

  public Forum loadById( Id forumId ) throws PersistenceException, KeyNotFoundException
  {
    return ForumDbLoader.Default.getInstance().loadById( forumId );
  }

  public List<Forum> loadWithStatusByConferenceId( Id containerId, Id userId )
      throws PersistenceException, KeyNotFoundException
  {
    return ForumDbLoader.Default.getInstance().loadWithStatusByConferenceId( containerId, userId );
  }

  public ForumProperties loadPropertiesById( Id forumId ) throws PersistenceException, KeyNotFoundException
  {
    return ForumDbLoader.Default.getInstance().loadPropertiesById( forumId );
  }

  public void saveProperties( ForumProperties forumProperties ) throws PersistenceException, ValidationException
  {
    ForumDbPersister.Default.getInstance().persistProperties( forumProperties );
  }

  public void setForumProperty( final String name, final String value, final Id forumId )
      throws PersistenceException, ValidationException
  {
    ForumDbPersister.Default.getInstance().persistProperty( forumId, name, value );
  }

  public String getForumProperty( final String name, final Id forumId ) throws PersistenceException
  {
    return ForumDbLoader.Default.getInstance().loadProperty( forumId, name );
  }

  /**
   * The custom property as a Boolean, or null when it is not set.
   */
  public Boolean getForumPropertyBoolean( final String name, final Id forumId ) throws PersistenceException
  {
    String value = getForumProperty( name, forumId );
    // Boolean.valueOf gives TRUE only for "true" in any case. Any other stored text reads as
    // FALSE, not null.
    return ( value == null ) ? null : Boolean.valueOf( value );
  }

  public void setForumAdminByUsernames( Id forumId, String userNames[], boolean flag )
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
    // Clearing the flag writes PARTICIPANT, which also replaces a BLOCKED role. So removing admin
    // rights from a blocked user unblocks them.
    setRoleByUsernames( forumId, userNames, flag ? UserForumSettings.ForumRole.MANAGER
                                                 : UserForumSettings.ForumRole.PARTICIPANT );
  }

  public void setBlockUsersByUsernames( Id forumId, String[] userNames, boolean flag )
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
    // Unblocking writes PARTICIPANT, which also takes away a MANAGER role.
    setRoleByUsernames( forumId, userNames, flag ? UserForumSettings.ForumRole.BLOCKED
                                                 : UserForumSettings.ForumRole.PARTICIPANT );
  }

  public void reposition( Id id, final int toPos ) throws PersistenceException, KeyNotFoundException, ValidationException
  {
    ForumDbPersister.Default.getInstance().reposition( id, toPos );
  }

  public Conference.Type getConferenceType( Forum forum ) throws PersistenceException
  {
    // Loads the conference again. Use the two-argument form when the conference is already at
    // hand.
    return getConferenceType( forum, ConferenceDbLoader.Default.getInstance().loadById( forum.getConferenceId() ) );
  }

  public Conference.Type getConferenceType( Forum forum, Conference conf ) throws PersistenceException
  {
    return conf.getType();
  }

  public Id copy( Id forumId, Id copyToCourseId, boolean copyThreads, boolean copyGraded, String copyName,
                  String copyDesc ) throws PersistenceException
  {
    return ForumDbPersister.Default.getInstance().copy( forumId, copyToCourseId, copyThreads, copyGraded, copyName,
                                                        copyDesc );
  }

  /**
   * The course's conferences with the user's unread message counts.
   */
  public List<Conference> loadMessageCount( Id courseId, Id userId ) throws PersistenceException
  {
    return ConferenceDbLoader.Default.getInstance().loadWithUnreadCountByCourseId( courseId, userId );
  }

  /**
   * True when the member belongs to the group of the forum's conference (always true for forums
   * outside groups).
   */
  public boolean isUserInGroup( Forum forum, CourseMembership c )
  {
    // getGroupId also returns an unset id when the conference cannot be loaded, so this method
    // returns true then too.
    Id groupId = getGroupId( forum );
    if ( !Id.isValid( groupId ) )
    {
      return true;
    }
    try
    {
      for ( GroupMembership gm : GroupMembershipDbLoader.Default.getInstance().loadByGroupId( groupId ) )
      {
        // Matches by course membership id. A failed membership load is logged, and the method
        // returns false.
        if ( gm.getCourseMembershipId().equals( c.getId() ) )
        {
          return true;
        }
      }
    }
    catch ( PersistenceException e )
    {
      LogServiceFactory.getInstance().logError( "Could not load the members of group " + groupId, e );
    }
    return false;
  }

  public Id getGroupId( Forum forum )
  {
    try
    {
      return ConferenceDbLoader.Default.getInstance().loadById( forum.getConferenceId() ).getGroupId();
    }
    catch ( PersistenceException e )
    {
      // A load failure gives Id.UNSET_ID instead of an exception. Callers test the result with
      // Id.isValid.
      return Id.UNSET_ID;
    }
  }

  /**
   * The course of the forum with the given Id.
   */
  public Id getCourseId( Id id )
  {
    try
    {
      Forum forum = loadById( id );
      return ConferenceDbLoader.Default.getInstance().loadById( forum.getConferenceId() ).getCourseId();
    }
    catch ( PersistenceException e )
    {
      // Either failed load gives Id.UNSET_ID, so callers cannot tell a missing forum from a
      // missing conference.
      return Id.UNSET_ID;
    }
  }

  public List<Tag> loadForumMessageTags( Id forumId )
  {
    try
    {
      return ForumDbLoader.Default.getInstance().loadMessageTags( forumId );
    }
    catch ( PersistenceException e )
    {
      // Rewrapped as unchecked, so the method needs no throws clause.
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * Mails the message with the attachment files to the subscribers (blind copies) from the given
   * address; the mail names the forum. A mail that cannot be sent is logged.
   */
  public void sendSubscriptionEmails( String subject, Message message, Forum forum, String addr, File atts[],
                                      List<UserEmailView> subs )
  {
    // With no subscribers, no mail is created at all.
    if ( subs == null || subs.isEmpty() )
    {
      return;
    }
    try
    {
      List<String> addresses = new ArrayList<String>();
      for ( UserEmailView view : subs )
      {
        addresses.add( view.getEmailAddress() );
      }
      BbMail mail = BbMailManagerFactory.getInstance().createMessage();
      mail.setFrom( addr );
      // All subscribers get one mail as blind copies, so no recipient sees the other addresses.
      mail.setBcc( addresses );
      mail.setSubject( subject );
      // The body is the forum title, a blank line, then the message text. A message without a body
      // gives the title plus two newlines.
      mail.setBody( forum.getTitle() + "\n\n" + ( message.getBody() == null ? "" : message.getBody().getText() ) );
      // A null array means the mail has no attachments.
      if ( atts != null )
      {
        for ( File att : atts )
        {
          mail.addAttachment( att );
        }
      }
      mail.send();
    }
    catch ( MessagingException e )
    {
      // A send failure is only logged, and callers get no signal of it.
      LogServiceFactory.getInstance().logError( "Could not send subscription mail for forum " + forum.getId(), e );
    }
  }

  /**
   * The subscribers of the forum or of the message's thread.
   */
  public List<UserEmailView> getSubscribers( Forum forum, Message message )
      throws KeyNotFoundException, PersistenceException
  {
    // The thread id is passed as well, so subscribers of the message's thread are included.
    return ForumDbLoader.Default.getInstance().loadSubscribers( forum.getId(), message.getThreadId() );
  }

  public List<Id> getSubscriberIdsWithoutTopPost( Id forumId, Id threadId, Id messageId ) throws PersistenceException
  {
    return ForumDbLoader.Default.getInstance().loadSubscriberIdsWithoutTopPost( forumId, threadId, messageId );
  }

  /**
   * Publishes the queued messages of the forum.
   */
  public void publishQueuedMsgs( Forum forum ) throws PersistenceException
  {
    // Loads every message of the forum and filters in memory. Each queued message is saved on its
    // own.
    for ( Message msg : MessageDbLoader.Default.getInstance().loadByForumId( forum.getId() ) )
    {
      if ( msg.getLifecycle() == Message.MessageLifecycle.QUEUED )
      {
        msg.setLifecycle( Message.MessageLifecycle.PUBLISHED );
        try
        {
          MessageDbPersister.Default.getInstance().saveMessageLifeCycleAndThreadLock( msg );
        }
        catch ( ValidationException e )
        {
          // Rewrapped so the method declares only PersistenceException. Messages saved before the
          // failing one stay published.
          throw new PersistenceException( e );
        }
      }
    }
  }

  public boolean hasUserPosted( Forum forum, Id userId ) throws PersistenceException
  {
    for ( Message msg : MessageDbLoader.Default.getInstance().loadByForumId( forum.getId() ) )
    {
      // Only published posts count; drafts, queued and rejected posts do not.
      if ( userId.equals( msg.getUserId() ) && msg.getLifecycle() == Message.MessageLifecycle.PUBLISHED )
      {
        return true;
      }
    }
    return false;
  }

  public List<Message> getDraftAndReturnedMessages( Forum forum, Id userId ) throws PersistenceException
  {
    List<Message> result = new ArrayList<Message>();
    for ( Message msg : MessageDbLoader.Default.getInstance().loadByForumId( forum.getId() ) )
    {
      // REJECTED is what counts here as returned.
      if ( userId.equals( msg.getUserId() )
           && ( msg.getLifecycle() == Message.MessageLifecycle.DRAFT || msg.getLifecycle() == Message.MessageLifecycle.REJECTED ) )
      {
        result.add( msg );
      }
    }
    return result;
  }

  /**
   * The number of queued messages of the forum; with a user, only that user's.
   */
  public int getQueuedMessageCount( Forum forum, Id userId ) throws PersistenceException
  {
    int count = 0;
    for ( Message msg : MessageDbLoader.Default.getInstance().loadByForumId( forum.getId() ) )
    {
      // A null user id counts the queued messages of all users.
      if ( msg.getLifecycle() == Message.MessageLifecycle.QUEUED && ( userId == null || userId.equals( msg.getUserId() ) ) )
      {
        count++;
      }
    }
    return count;
  }

  /**
   * The number of published threads of the forum.
   */
  public int getThreadCounts( Forum forum ) throws PersistenceException
  {
    int count = 0;
    for ( Message msg : MessageDbLoader.Default.getInstance().loadByForumId( forum.getId() ) )
    {
      // A thread is counted as a published top-level message.
      if ( msg.isTopLevelMessage() && msg.getLifecycle() == Message.MessageLifecycle.PUBLISHED )
      {
        count++;
      }
    }
    return count;
  }

  private void setRoleByUsernames( Id forumId, String[] userNames, UserForumSettings.ForumRole role )
      throws PersistenceException, ValidationException
  {
    // Each user is persisted on its own. An exception stops the loop, and the users handled before
    // it keep the new role.
    for ( String userName : userNames )
    {
      User user = UserDbLoader.Default.getInstance().loadByUserName( userName );
      // A new settings object is built rather than loaded, so it carries only the forum, the user
      // and the role.
      UserForumSettings settings = new UserForumSettings();
      settings.setForumId( forumId );
      settings.setUserId( user.getId() );
      settings.setRole( role );
      UserForumSettingsDbPersister.Default.getInstance().persist( settings );
    }
  }
}
