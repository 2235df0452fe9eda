package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.registry.Registry;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A file attached to a content item.
 */
public class ContentFile extends AbstractContentFile
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ContentFile.class );

  /**
   * Adds no attributes of its own. ContentId is stored only by the Id constructor or by
   * setContentId.
   */
  public ContentFile()
  {
  }

  public ContentFile( Id contentId )
  {
    this();
    setContentId( contentId );
  }

  public Id getContentId()
  {
    return _bbAttributes.getSafeId( "ContentId" );
  }

  public void setContentId( Id contentId )
  {
    _bbAttributes.setId( "ContentId", contentId );
  }

  /**
   * The registry entries of the file (such as how it is launched); never null.
   */
  public Registry getRegistry()
  {
    // Created on first access and kept, so entries added to the returned registry stay with this
    // file. After setRegistry(null), the next call makes a new empty registry.
    Registry registry = (Registry) _bbAttributes.getObject( "Registry" );
    if ( registry == null )
    {
      registry = new Registry();
      _bbAttributes.setObject( "Registry", registry );
    }
    return registry;
  }

  public void setRegistry( Registry registry )
  {
    _bbAttributes.setObject( "Registry", registry );
  }

  public Action getAction()
  {
    return (Action) _bbAttributes.getBbEnum( "Action" );
  }

  public void setAction( Action action )
  {
    _bbAttributes.setBbEnum( "Action", action );
  }

  /**
   * What a click on the file does: show it as a link, embed it in the page, open it as a
   * package, or show it as a broken image.
   */
  public static final class Action extends BbEnum
  {
    private Action( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final Action LINK = new Action( "LINK" );
    public static final Action EMBED = new Action( "EMBED" );
    public static final Action PACKAGE = new Action( "PACKAGE" );
    public static final Action BROKEN_IMAGE = new Action( "BROKEN_IMAGE" );
    /**
     * LINK is the default action, so an unchanged file is shown as a link.
     */
    public static final Action DEFAULT = (Action) defineDefault( LINK );

    public static Action[] getValues()
    {
      return (Action[]) getValues( Action.class );
    }

    public static Action fromExternalString( String externalString )
    {
      return (Action) fromExternalString( externalString, Action.class );
    }
  }
}
