package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinSetup;
import blackboard.cms.bridelin.module.ContentSystemModule;
import blackboard.cms.metadata.impl.MetadataManagerImpl;
import blackboard.cms.search.AdminSearchTimerTask;
import blackboard.cms.platform.contentsystem.manager.impl.ArtifactDocumentManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.BookmarkManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.NavigationManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.PrivateDocumentManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.SearchManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.SecurityManagerImpl;
import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.manager.BookmarkManager;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.SearchManager;
import blackboard.platform.contentsystem.manager.SecurityManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.TaskException;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.IOUtil;

import com.bridelin.common.FormatString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The content system: the platform's managers of files and folders kept by the document server.
 * Loaded by ContentSystemServiceWrapper. Its start registers the content system's extension
 * points and extensions with the platform and, once the document server (installed with
 * blackboard.cms.bridelin.module.ContentSystemModule) runs in the same application, creates the
 * content system's web application module and the top level folders.
 */
public class ContentSystemServiceImpl implements ContentSystemServiceEx
{
  /** System registry keys of the service's switches. */
  public static final String ENABLED_KEY = "cs_enabled";
  /**
   * Read with a default of true, unlike ENABLED_KEY. An unset view switch therefore follows the
   * content system switch alone.
   */
  public static final String COLLECTION_VIEW_KEY = "cs_collection_view_available";

  /** The module definitions of the content system, read as platform extensions. */
  static final String[] MODULES = { "bridelin-module.xml", "cmsadmin-module.xml", "cms-module.xml" };

  /**
   * One object answers getDocumentManager, getDocumentManagerEx and getArtifactDocumentManager,
   * and it backs the private document manager.
   */
  private ArtifactDocumentManagerImpl _documents;
  private PrivateDocumentManagerImpl _privateDocuments;
  private SecurityManagerImpl _security;
  private NavigationManagerImpl _navigation;
  private MetadataManager _metadata;
  private BookmarkManager _bookmarks;
  private SearchManager _search;
  /**
   * Set by serviceStartup and cleared by serviceShutdown; null means no extension source is
   * registered.
   */
  private SimpleExtensionSource _extensions;

  /**
   * Every manager is built here, so each getter returns null until serviceInit has run.
   */
  @Override
  public void serviceInit(ConfigurationService config)
  {
    _documents = new ArtifactDocumentManagerImpl();
    // Wraps _documents, so _documents must be created first.
    _privateDocuments = new PrivateDocumentManagerImpl(_documents);
    _security = new SecurityManagerImpl();
    _navigation = new NavigationManagerImpl();
    _metadata = new MetadataManagerImpl();
    _bookmarks = new BookmarkManagerImpl();
    _search = new SearchManagerImpl();
  }

  /**
   * Registers the extensions, then creates the content system's web application module and the top
   * level folders if the document server is ready.
   */
  @Override
  public void serviceStartup() throws BbServiceException
  {
    // If any module file cannot be read, startup fails here, before anything is registered.
    _extensions = new SimpleExtensionSource(readModules(), getClass().getClassLoader(), null);
    ExtensionSourceManager.Factory.getInstance().addExtensionSource(_extensions);
    // The task is registered even when the document server is not running. If registration fails,
    // startup fails after the extension source was added; _extensions is already set, so shutdown
    // still removes it.
    registerAdminSearchTask();

    // Without the document server only a warning is logged: startup succeeds, but neither the
    // module nor the folders are created.
    if (Parameters.isReady())
    {
      // the folders are made by the system, in an admin context of the document server, given to
      // the thread for the user of the start context
      com.bridelin.security.api.Context admin = null;
      // Declared outside the try so the finally can release whatever was obtained, whichever step
      // fails.
      try
      {
        admin = AdminUtil.getContextForAdmin("ContentSystemServiceImpl.serviceStartup");
        Context ctx = ContextManagerFactory.getInstance().getContext();
        BridelinContextUtil.cacheContext(admin, ctx.getUser());
        // the web application module of ContentSystemModule, which a fresh install cannot make
        ContentSystemModule.createWebAppModule(admin);
        // Runs after the web application module has been created.
        BridelinSetup.globalSetup(BridelinData.getVirtualServer());
      }
      catch (BridelinException e)
      {
        // Only BridelinException is caught, and startup continues without the folders. Runtime
        // exceptions propagate after the context is released.
        LogServiceFactory.getInstance().logError("Could not create the content system's top level folders", e);
      }
      finally
      {
        BridelinContextUtil.releaseContext(admin);
      }
    }
    else
    {
      LogServiceFactory.getInstance().logWarning("Content system: the document server is not running");
    }
  }

  /**
   * The content system's timer task: marks the folders whose course, organization or user is gone,
   * once a day, starting an hour after the start.
   */
  private void registerAdminSearchTask() throws BbServiceException
  {
    TaskDescriptor task = new TaskDescriptor();
    task.setKey("cms-admin-search");
    task.setClassName(AdminSearchTimerTask.class.getName());
    task.setDelay(FormatString.ONE_HOUR);
    task.setPeriod(FormatString.ONE_DAY);
    try
    {
      TaskManagerServiceFactory.getInstance().registerTask(task);
    }
    catch (TaskException e)
    {
      // Wrapped so the service's startup fails with its own exception type.
      throw new BbServiceException("Could not register the content system's timer task", e);
    }
  }

  /**
   * Reads the files of MODULES, in that order, from /blackboard/cms/module/ on the class path. The
   * first failure stops the read and names the file.
   */
  private List<ModuleTemplate> readModules() throws BbServiceException
  {
    List<ModuleTemplate> modules = new ArrayList<ModuleTemplate>();
    ModuleXmlParser parser = new ModuleXmlParser();
    for (String name : MODULES)
    {
      // A missing resource gives a null stream; parse then throws IllegalArgumentException, which
      // the catch below reports with the module's name.
      InputStream in = ContentSystemServiceImpl.class.getResourceAsStream("/blackboard/cms/module/" + name);
      try
      {
        modules.add(parser.parseModule(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
            .getDocumentElement()));
      }
      catch (Exception e)
      {
        throw new BbServiceException("Could not read the content system module " + name, e);
      }
      finally
      {
        // Closes the stream whether parsing worked or not.
        IOUtil.silentClose(in);
      }
    }
    return modules;
  }

  @Override
  public void serviceShutdown() throws BbServiceException
  {
    // Guards against a shutdown without a successful startup and against a second shutdown.
    if (_extensions != null)
    {
      ExtensionSourceManager.Factory.getInstance().removeExtensionSource(_extensions);
      _extensions = null;
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return ContentSystemServiceEx.class;
  }

  @Override
  public DocumentManager getDocumentManager()
  {
    return _documents;
  }

  @Override
  public DocumentManagerEx getDocumentManagerEx()
  {
    return _documents;
  }

  @Override
  public ArtifactDocumentManager getArtifactDocumentManager()
  {
    return _documents;
  }

  @Override
  public PrivateDocumentManager getPrivateDocumentManager()
  {
    return _privateDocuments;
  }

  @Override
  public SecurityManager getSecurityManager()
  {
    return _security;
  }

  @Override
  public SecurityManagerEx getSecurityManagerEx()
  {
    return _security;
  }

  @Override
  public SearchManager getSearchManager()
  {
    return _search;
  }

  @Override
  public BookmarkManager getBookmarkManager()
  {
    return _bookmarks;
  }

  @Override
  public MetadataManager getMetadataManager()
  {
    return _metadata;
  }

  @Override
  public NavigationManager getNavigationManager()
  {
    return _navigation;
  }

  @Override
  public boolean isContentSystemEnabled()
  {
    // Off unless the registry holds true.
    return SystemRegistryUtil.getBoolean(ENABLED_KEY, false);
  }

  @Override
  public void setContentSystemEnabled(boolean isEnabled) throws PersistenceException, ValidationException
  {
    SystemRegistryUtil.setBoolean(ENABLED_KEY, isEnabled);
  }

  @Override
  public boolean isContentCollectionViewEnabled()
  {
    // The collection view is never on while the content system is off.
    return isContentSystemEnabled() && SystemRegistryUtil.getBoolean(COLLECTION_VIEW_KEY, true);
  }

  /**
   * @return true when the content system is on and the user of the context is signed in
   */
  @Override
  public boolean isFileManagerAvailableToUser()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Users checked for null before isGuest; contexts without a user and guests are both refused.
    return isContentSystemEnabled() && ctx.getUser() != null && !ctx.getUser().isGuest();
  }

  /**
   * @return false only when the Artifact Storage is switched off
   */
  @Override
  public boolean canSaveArtifactFiles()
  {
    // Defaults to true, so an unset key allows saving artifact files.
    return SystemRegistryUtil.getBoolean(ArtifactDocumentManagerImpl.ARTIFACT_AVAILABLE_KEY, true);
  }

  /**
   * Commits the work of the thread's document server context.
   *
   * @throws blackboard.platform.RuntimeBbServiceException when no document server context can be had (e.g. no
   *           document server runs), the failure the transaction's caller handles
   */
  @Override
  public void commitTransaction() throws PersistenceException
  {
    // A missing context fails with the runtime exception from getTransactionContext, not with
    // PersistenceException.
    com.bridelin.security.api.Context ctx = getTransactionContext("commit");
    try
    {
      ctx.commitContext();
    }
    catch (BridelinException e)
    {
      throw new PersistenceException("Could not commit the document server context", e);
    }
    finally
    {
      // Released whether the commit succeeds or fails.
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * Rolls back the work of the thread's document server context.
   *
   * @throws blackboard.platform.RuntimeBbServiceException when no document server context can be had (e.g. no
   *           document server runs), the failure the transaction's caller handles
   */
  @Override
  public void rollbackTransaction()
  {
    // The method declares no checked exception, so a missing context surfaces only as the runtime
    // exception.
    com.bridelin.security.api.Context ctx = getTransactionContext("roll back");
    BridelinContextUtil.rollbackContext(ctx);
    BridelinContextUtil.releaseContext(ctx);
  }

  /**
   * Only runtime failures of getContext are wrapped. The action completes the message, e.g. "No
   * document server context to commit".
   */
  private static com.bridelin.security.api.Context getTransactionContext(String action)
  {
    try
    {
      return BridelinContextUtil.getContext();
    }
    catch (RuntimeException e)
    {
      throw new blackboard.platform.RuntimeBbServiceException("No document server context to " + action, e);
    }
  }
}
