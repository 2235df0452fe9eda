package blackboard.persist.content;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;

/**
 * Extended ContentDbLoader interface which adds methods used for
 * checking whether a user can access a Learning Module Content Item.
 */
public interface ContentDbLoaderEx extends ContentDbLoader
{
  /**
   * DbLoader factory.  Retrieves "ContentDbLoader" as a 
   * DbLoader, and casts it to a "ContentDbLoaderEx".
   */
  public static final DbLoaderFactory<ContentDbLoaderEx> Default = DbLoaderFactory.newInstance(
      ContentDbLoaderEx.class, ContentDbLoader.TYPE);

  /**
   * Does an availability check for a content item.
   *
   * @param contentId The content id.
   * @return True if user can see the content item.
   */
  public boolean userCanSeeByContentIdAndAvailability(Id contentId);

  /**
   * Does an availability check for a user/content pair.
   *
   * @param contentId The content id.
   * @param userId The user id.
   * @return True if user can see the content item.
   */
  public boolean userCanSeeByContentIdAndAvailability(Id contentId, Id userId);
}
