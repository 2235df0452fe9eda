package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives the {@link ContentUserManager}. Hidden items are kept per course member in the table
 * course_users_hidden_content (membership, content item).
 */
public class ContentUserManagerFactory
{
  /**
   * One shared instance; all state lives in the database table.
   */
  private static final ContentUserManager INSTANCE = new ContentUserManager()
  {
    // Synchronized on the shared instance, so delete-then-insert pairs from this JVM do not
    // interleave.
    @Override
    public synchronized void setItemVisibility( Id courseMembershipId, Id contentId, boolean visible )
    {
      // Deleting first means repeated hides leave a single row, and showing just removes the row.
      JdbcQueryHelper.get( "DELETE FROM course_users_hidden_content WHERE course_users_pk1 = ? AND course_contents_pk1 = ?" )
          .setId( 1, courseMembershipId ).setId( 2, contentId ).executeUpdate();
      if ( !visible )
      {
        JdbcQueryHelper.get( "INSERT INTO course_users_hidden_content (course_users_pk1, course_contents_pk1) VALUES (?, ?)" )
            .setId( 1, courseMembershipId ).setId( 2, contentId ).executeUpdate();
      }
    }

    @Override
    public Set<Id> getHiddenContentItems( Id courseMembershipId, Id folderId )
    {
      // Only direct children of the folder (parent_pk1) are returned; the HashSet drops duplicate
      // ids.
      return new HashSet<Id>( JdbcQueryHelper.get( "SELECT h.course_contents_pk1 FROM course_users_hidden_content h,"
                                                   + " course_contents c WHERE c.pk1 = h.course_contents_pk1"
                                                   + " AND h.course_users_pk1 = ? AND c.parent_pk1 = ?" )
          .setId( 1, courseMembershipId ).setId( 2, folderId ).getAllIds( Content.DATA_TYPE ) );
    }
  };

  private ContentUserManagerFactory()
  {
  }

  public static ContentUserManager getInstance()
  {
    return INSTANCE;
  }
}
