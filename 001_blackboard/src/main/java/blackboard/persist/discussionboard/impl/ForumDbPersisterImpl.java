package blackboard.persist.discussionboard.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.Message;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.ForumDbPersister;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes forums to forum_main through ForumDbMap and their properties to forum_properties (the
 * names ForumDbLoaderImpl reads).
 */
public class ForumDbPersisterImpl extends NewBaseDbPersister<Forum> implements ForumDbPersister
{
  @Override
  public void persist(Forum forum) throws ValidationException, PersistenceException
  {
    super.doPersist(ForumDbMap.MAP, forum, null);
  }

  /** Deletes the forum with its messages, properties and the users' forum settings. */
  @Override
  public void deleteById(Id id) throws PersistenceException
  {
    // Only top messages are passed to MessageDbPersister here. Replies are not deleted one by one
    // in this loop.
    for (Message message : MessageDbLoader.Default.getInstance().loadByForumId(id))
    {
      if (message.isTopLevelMessage())
      {
        MessageDbPersister.Default.getInstance().deleteById(message.getId());
      }
    }
    // Properties have no mapping in ForumDbMap, so they are removed with plain SQL by forum key.
    new JdbcQueryHelper("DELETE FROM forum_properties WHERE forummain_pk1 = ?").setId(1, id).executeUpdate();
    DeleteProcedureQuery settings = new DeleteProcedureQuery(UserForumSettingsDbMap.MAP);
    settings.addParameter("ForumId", id);
    super.runQuery(settings, null);
    // The forum row goes last, after the messages, properties and settings that refer to it.
    DeleteProcedureQuery query = new DeleteProcedureQuery(ForumDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, null);
  }

  @Override
  public void persistProperties(ForumProperties properties) throws ValidationException, PersistenceException
  {
    Id forumId = properties.getForumId();
    // Booleans are stored as the text "true" or "false".
    persistProperty(forumId, ForumDbLoaderImpl.ALLOW_FORUM_GRADING, String.valueOf(properties.getAllowForumGrading()));
    persistProperty(forumId, ForumDbLoaderImpl.ALLOW_THREAD_GRADING,
                    String.valueOf(properties.getAllowThreadGrading()));
    // This may be null; copy() sets it to null when grading is not copied.
    persistProperty(forumId, ForumDbLoaderImpl.FORUM_GRADE_LINEITEM_PK, properties.getForumGradeLineitemPk());
  }

  @Override
  public void persistProperty(Id forumId, String name, String value) throws ValidationException,
      PersistenceException
  {
    // Update first and insert only when no row matched, which keeps one row per forum and name.
    int updated = new JdbcQueryHelper("UPDATE forum_properties SET value = ? WHERE forummain_pk1 = ? AND name = ?")
        .setString(1, value).setId(2, forumId).setString(3, name).executeUpdate();
    if (updated == 0)
    {
      new JdbcQueryHelper("INSERT INTO forum_properties (pk1, forummain_pk1, name, value)"
                          + " VALUES (nextval('forum_properties_seq'), ?, ?, ?)")
          .setId(1, forumId).setString(2, name).setString(3, value).executeUpdate();
    }
  }

  /** Renumbers the forums of each conference from 1, in their present order. */
  @Override
  public void resetPosition() throws ValidationException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumDbMap.MAP);
    // Sorting by conference, then position, keeps each conference's forums together in their
    // present order. For example, positions 3, 7, 9 in one conference become 1, 2, 3.
    query.addOrderBy("ConferenceId");
    query.addOrderBy("Position");
    super.runQuery(query, null);
    @SuppressWarnings("unchecked")
    List<Forum> forums = query.getResults();
    // The next number to give, per conference. A conference not yet seen starts at 1.
    Map<Id, Integer> next = new HashMap<Id, Integer>();
    // Limited to the Position mapping for the updates below.
    FilteredDbObjectMap positionMap = new FilteredDbObjectMap(ForumDbMap.MAP, "Position");
    for (Forum forum : forums)
    {
      Integer position = next.containsKey(forum.getConferenceId()) ? next.get(forum.getConferenceId()) : 1;
      forum.setPosition(position);
      next.put(forum.getConferenceId(), position + 1);
      // Runs one update per forum, even when its number does not change.
      super.runQuery(new UpdateQuery(positionMap, forum), null);
    }
  }

  /** Moves the forum to the position (from 1) in its conference and renumbers the conference's forums. */
  @Override
  public void reposition(Id id, int position) throws KeyNotFoundException, ValidationException,
      PersistenceException
  {
    Forum moved = ForumDbLoader.Default.getInstance().loadById(id);
    List<Forum> siblings = ForumDbLoader.Default.getInstance().loadByConferenceId(moved.getConferenceId());
    super.moveToPosition(siblings, moved, position, ForumDbMap.MAP, "Position", null);
  }

  /**
   * Copies the forum into the course's own discussion board, under the given name and description
   * where set; with copyThreads its threads come along (published ones), with copyGraded its
   * grading settings.
   */
  @Override
  public Id copy(Id forumId, Id copyToCourseId, boolean copyThreads, boolean copyGraded, String copyName,
      String copyDesc) throws PersistenceException
  {
    ForumDbLoader forumLoader = ForumDbLoader.Default.getInstance();
    Forum source = forumLoader.loadById(forumId);
    Forum copy = new Forum();
    // The copy goes into the conference owned by the target course, not the source's conference.
    copy.setConferenceId(ConferenceDbLoader.Default.getInstance().loadByCourseOwnerId(copyToCourseId).getId());
    copy.setTitle(copyName != null ? copyName : source.getTitle());
    // A given description is taken as HTML. A null name or description keeps the source's, while
    // an empty string is used as given.
    copy.setDescription(copyDesc != null ? new FormattedText(copyDesc, FormattedText.Type.HTML)
                                         : source.getDescription());
    copy.setIsAvailable(source.getIsAvailable());
    copy.setStartDate(source.getStartDate());
    copy.setEndDate(source.getEndDate());
    copy.setPosition(source.getPosition());
    try
    {
      // Persisted first so the copy has an id for its properties and messages.
      persist(copy);
      ForumProperties properties = forumLoader.loadPropertiesById(forumId);
      properties.setForumId(copy.getId());
      if (!copyGraded)
      {
        properties.setAllowForumGrading(false);
        properties.setAllowThreadGrading(false);
        properties.setForumGradeLineitemPk(null);
      }
      // Grading is turned off and the line item dropped before saving unless copyGraded is set.
      persistProperties(properties);
      if (copyThreads)
      {
        copyMessages(forumId, copy.getId());
      }
    }
    catch (ValidationException e)
    {
      // This method declares only PersistenceException, so validation failures are wrapped.
      throw new PersistenceException(e);
    }
    return copy.getId();
  }

  /** Copies the published messages in posting order, so each parent is copied before its replies. */
  private static void copyMessages(Id fromForumId, Id toForumId) throws PersistenceException, ValidationException
  {
    Map<Id, Id> copies = new HashMap<Id, Id>();
    MessageDbPersister persister = MessageDbPersister.Default.getInstance();
    for (Message message : MessageDbLoader.Default.getInstance()
        .loadByForumIdAndLifeCycle(fromForumId, Message.MessageLifecycle.PUBLISHED))
    {
      // A reply whose parent was not copied is skipped, and so are the replies below it, since it
      // never enters the map. This relies on each parent coming before its replies in posting
      // order.
      if (!message.isTopLevelMessage() && !copies.containsKey(message.getParentId()))
      {
        continue;
      }
      Message copy = new Message();
      copy.setForumId(toForumId);
      // Top messages get no parent. A reply gets the new id of its parent's copy.
      copy.setParentId(message.isTopLevelMessage() ? Id.UNSET_ID : copies.get(message.getParentId()));
      copy.setUserId(message.getUserId());
      copy.setSubject(message.getSubject());
      copy.setBody(message.getBody());
      copy.setPostDate(message.getPostDate());
      copy.setEditDate(message.getEditDate());
      copy.setPostedName(message.getPostedName());
      copy.setIsCalculatedName(message.getIsCalculatedName());
      // Always PUBLISHED, since only published messages are loaded.
      copy.setLifecycle(message.getLifecycle());
      persister.persist(copy);
      copies.put(message.getId(), copy.getId());
    }
  }
}
