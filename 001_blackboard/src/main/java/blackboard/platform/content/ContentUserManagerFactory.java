package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Gives the {@link ContentUserManager}. Hidden items are kept per course member in the registry, as
 * a comma separated list of content ids.
 */
public class ContentUserManagerFactory
{
  static final String HIDDEN_ITEMS_KEY = "hidden_content_items";

  private static final ContentUserManager INSTANCE = new ContentUserManager()
  {
    @Override
    public synchronized void setItemVisibility( Id courseMembershipId, Id contentId, boolean visible )
    {
      Set<String> hidden = load( courseMembershipId );
      boolean changed = visible ? hidden.remove( contentId.toExternalString() ) : hidden.add( contentId.toExternalString() );
      if ( changed )
      {
        CourseRegistryUtil.setString( courseMembershipId, HIDDEN_ITEMS_KEY, String.join( ",", hidden ) );
      }
    }

    @Override
    public Set<Id> getHiddenContentItems( Id courseMembershipId, Id folderId )
    {
      Set<Id> result = new HashSet<Id>();
      ContentDbLoader loader;
      try
      {
        loader = ContentDbLoader.Default.getInstance();
      }
      catch ( PersistenceException e )
      {
        throw new PersistenceRuntimeException( e );
      }
      for ( String externalId : load( courseMembershipId ) )
      {
        try
        {
          Id contentId = Id.generateId( Content.DATA_TYPE, externalId );
          if ( folderId.equals( loader.loadById( contentId ).getParentId() ) )
          {
            result.add( contentId );
          }
        }
        catch ( PersistenceException e )
        {
          // the item no longer exists
        }
      }
      return result;
    }

    private Set<String> load( Id courseMembershipId )
    {
      Set<String> hidden = new LinkedHashSet<String>();
      String value = CourseRegistryUtil.getString( courseMembershipId, HIDDEN_ITEMS_KEY, "" );
      for ( String s : value.split( "," ) )
      {
        if ( s.trim().length() > 0 )
        {
          hidden.add( s.trim() );
        }
      }
      return hidden;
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
