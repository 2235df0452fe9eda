package blackboard.platform.coursemenu.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.data.navigation.DesignTemplateCourseTocItem;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.DesignTemplateCourseTocDbLoader;
import blackboard.persist.navigation.DesignTemplateCourseTocDbPersister;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.coursemenu.DesignTemplateCourseTocManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.HostUtil;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Creates, edits, reorders and removes the course menu tocs of a design template. Unlike course
 * tocs these hold no content of their own; the parent of a toc is its design template, named by
 * its id.
 */
public class DesignTemplateCourseTocManagerImpl implements DesignTemplateCourseTocManager
{
  @Override
  public void removeToc( Id tocId ) throws PersistenceException
  {
    DesignTemplateCourseTocDbPersister.Default.getInstance().deleteById( tocId );
  }

  @Override
  public DesignTemplateCourseToc createContentArea( String parentId, String name, boolean available )
    throws ValidationException, PersistenceException
  {
    DesignTemplateCourseToc toc = newToc( parentId, CourseToc.Target.CONTENT, name, available );
    // Content areas and blank pages share this handle. Only the target type tells them apart.
    toc.setInternalHandle( "content" );
    return saveToc( toc );
  }

  @Override
  public DesignTemplateCourseToc createModulePage( String parentId, String name, boolean available )
    throws ValidationException, PersistenceException
  {
    return saveToc( newToc( parentId, CourseToc.Target.MODULE, name, available ) );
  }

  @Override
  public DesignTemplateCourseToc createBlankPage( String parentId, String name, boolean available )
    throws ValidationException, PersistenceException
  {
    DesignTemplateCourseToc toc = newToc( parentId, CourseToc.Target.CONTENT_ITEM, name, available );
    toc.setInternalHandle( "content" );
    return saveToc( toc );
  }

  @Override
  public DesignTemplateCourseToc createToolLink( String parentId, String name, boolean available, String renderType )
    throws ValidationException, PersistenceException
  {
    DesignTemplateCourseToc toc = newToc( parentId, CourseToc.Target.APPLICATION, name, available );
    // The render type names the course application the link opens.
    NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadByCourseApplication( renderType );
    toc.setInternalHandle( navItem.getInternalHandle() );
    return saveToc( toc );
  }

  @Override
  public DesignTemplateCourseToc createExternalLink( String parentId, String name, boolean isHomePage, String url )
    throws ValidationException, PersistenceException
  {
    // As for course tocs, the flag is the toc's availability.
    DesignTemplateCourseToc toc = newToc( parentId, CourseToc.Target.URL, name, isHomePage );
    toc.setUrl( url );
    // Urls that cannot be shown in a frame open in a new window.
    toc.setLaunchInNewWindow( !HostUtil.canBeOpenedInFrame( url ) );
    return saveToc( toc );
  }

  @Override
  public DesignTemplateCourseToc createSubHeader( String parentId, String name )
    throws ValidationException, PersistenceException
  {
    return saveToc( newToc( parentId, CourseToc.Target.SUBHEADER, name, true ) );
  }

  @Override
  public DesignTemplateCourseToc createDivider( String parentId ) throws ValidationException, PersistenceException
  {
    // The current time makes each divider label distinct.
    return saveToc( newToc( parentId, CourseToc.Target.DIVIDER, "divider_" + System.currentTimeMillis(), true ) );
  }

  @Override
  public DesignTemplateCourseToc loadToc( String tocId ) throws PersistenceException
  {
    // The toc id arrives as an external id string and is typed as a design template toc id here.
    return DesignTemplateCourseTocDbLoader.Default.getInstance()
        .loadById( Id.generateId( DesignTemplateCourseToc.DATA_TYPE, tocId ) );
  }

  @Override
  public List<DesignTemplateCourseToc> loadTocs( DesignTemplate.TemplateUid templateUid ) throws PersistenceException
  {
    return DesignTemplateCourseTocDbLoader.Default.getInstance().loadByTemplateUid( templateUid.getTemplateUid() );
  }

  /**
   * The tocs of the template, each with its displayed label (bundle keys resolved through the
   * design_template_item bundle) and, for tool links, the application it opens.
   */
  @Override
  public List<DesignTemplateCourseTocItem> loadTocItems( DesignTemplate.TemplateUid templateUid )
    throws PersistenceException
  {
    // The bundle is fetched once per call and then used for every label.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "design_template_item" );
    List<DesignTemplateCourseTocItem> items = new ArrayList<DesignTemplateCourseTocItem>();
    for ( DesignTemplateCourseToc toc : loadTocs( templateUid ) )
    {
      NavigationApplication application = null;
      if ( toc.getTargetType() == CourseToc.Target.APPLICATION )
      {
        // A tool toc without a handle makes getApplicaton throw, and the whole call fails with it.
        application = getApplicaton( toc );
      }
      // The stored label is used as a key in the bundle.
      items.add( new DesignTemplateCourseTocItem( toc, bundle.getString( toc.getLabel() ), application ) );
    }
    return items;
  }

  /**
   * The timestamp (template key) is not checked; the persister moves the toc and shifts the others.
   */
  @Override
  public void repositionDesignTemplateCourseToc( String tocId, int newPosition, long iTemplateKey )
    throws ConcurrentModificationException, Exception
  {
    DesignTemplateCourseTocDbPersister.Default.getInstance()
        .reposition( Id.generateId( DesignTemplateCourseToc.DATA_TYPE, tocId ), newPosition );
  }

  /**
   * @throws IllegalArgumentException if the toc is not a tool link (it names no application)
   */
  @Override
  public NavigationApplication getApplicaton( DesignTemplateCourseToc toc )
    throws PersistenceException, IllegalArgumentException
  {
    String internalHandle = toc.getInternalHandle();
    // A tool toc with an empty handle counts as not a tool link.
    if ( toc.getTargetType() != CourseToc.Target.APPLICATION || internalHandle == null || internalHandle.length() == 0 )
    {
      throw new IllegalArgumentException( "Toc " + toc.getId() + " is not a tool link" );
    }
    // First the navigation item, then the application it belongs to.
    NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle( internalHandle );
    return NavigationApplicationDbLoader.Default.getInstance().loadByApplication( navItem.getApplication() );
  }

  @Override
  public void persistToc( DesignTemplateCourseToc toc ) throws PersistenceException, ValidationException
  {
    DesignTemplateCourseTocDbPersister.Default.getInstance().persist( toc );
  }

  @Override
  public void rename( String tocId, String newName ) throws ValidationException, PersistenceException
  {
    // The whole toc is loaded and persisted again, not just its label.
    DesignTemplateCourseToc toc = loadToc( tocId );
    toc.setLabel( newName );
    persistToc( toc );
  }

  private DesignTemplateCourseToc newToc( String parentId, CourseToc.Target target, String name, boolean available )
    throws PersistenceException
  {
    DesignTemplateCourseToc toc = new DesignTemplateCourseToc();
    // parentId is the external id string of the design template.
    toc.setDesignTemplateId( Id.generateId( DesignTemplate.DATA_TYPE, parentId ) );
    toc.setTargetType( target );
    toc.setLabel( name );
    toc.setIsEnabled( available );
    // Every new toc opens in the page itself. createExternalLink overrides this after the toc is
    // built.
    toc.setLaunchInNewWindow( false );
    return toc;
  }

  private DesignTemplateCourseToc saveToc( DesignTemplateCourseToc toc ) throws ValidationException, PersistenceException
  {
    // The same object is returned after it is persisted.
    persistToc( toc );
    return toc;
  }
}
