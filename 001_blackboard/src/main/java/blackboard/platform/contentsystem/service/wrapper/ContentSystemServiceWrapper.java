/*
 * Loads the content system implementation by reflection and forwards every call to it, falling
 * back to itself when that class cannot be loaded or initialised. serviceInit must run first: it
 * is the only place `_impl` is set, and every other method reads it. Once `_impl` points back at
 * the wrapper, the methods stop forwarding. Manager getters then throw, the enabled and
 * availability checks return false, canSaveArtifactFiles returns true, and lifecycle and
 * transaction calls do nothing.
 */
package blackboard.platform.contentsystem.service.wrapper;

import blackboard.data.ValidationException;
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
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.util.ExceptionUtil;

public class ContentSystemServiceWrapper implements ContentSystemServiceEx
{
  private static final String CLASS_NAME = "blackboard.cms.platform.contentsystem.service.impl.ContentSystemServiceImpl";

  /**
   * Holds either the loaded implementation or this wrapper itself. The `_impl != this` test in
   * each method tells the two apart.
   */
  private ContentSystemServiceEx _impl;

  public ContentSystemServiceWrapper()
  {
  }



  @Override
  public void serviceInit(ConfigurationService config) 
  {
    try
    {
      // Loading, instantiating, casting and the delegate's own serviceInit all sit in this one
      // try. A failure in any of them lands in the catch and switches to the fallback.
      _impl = (ContentSystemServiceEx)Class.forName(CLASS_NAME).newInstance();
      _impl.serviceInit(config);
    }
    catch (Throwable exc)
    {
      ExceptionUtil.checkForThreadDeath(exc);

      // Implementation not available: fall back to this wrapper
      _impl = (ContentSystemServiceEx)this;
    }

  }

  
  @Override
  public void serviceStartup() throws BbServiceException
  {
    // The guard is needed to avoid endless recursion. In fallback mode `_impl.serviceStartup()`
    // would call this same method again.
    if (_impl != this)
    {
      _impl.serviceStartup();
    }
  }

  @Override  
  public Class<?> getServiceInterface()
  {
    // Returns the runtime class of the delegate rather than an interface type. In fallback mode
    // that is this wrapper's own class.
    return(_impl.getClass());
  }
  
  @Override
  public void serviceShutdown() throws BbServiceException
  {
    if (_impl != this)
    {
      _impl.serviceShutdown();
    }
  }

  @Override
  public MetadataManager getMetadataManager()
  {
    if (_impl != this)
    {
      return _impl.getMetadataManager();
    }
    // In fallback mode no manager exists. Callers get an unchecked exception here rather than a
    // null.
    throw new RuntimeException("Manager not available");
  }

  @Override
  public DocumentManager getDocumentManager() 
  {
    if (_impl != this)
    {
      return _impl.getDocumentManager();
    }
    throw new RuntimeException("Manager not available");
  }

  @Override
  public DocumentManagerEx getDocumentManagerEx()
  {
    if (_impl != this)
    {
      return _impl.getDocumentManagerEx();
    }
    throw new RuntimeException("Manager not available");
  }


  /* (non-Javadoc)
   * @see blackboard.platform.contentsystem.service.ContentSystemServiceEx#getBookmarkManager()
   */
  @Override
  public BookmarkManager getBookmarkManager()
  {
    if (_impl != this)
    {
      return _impl.getBookmarkManager();
    }
    throw new RuntimeException("Manager not available");
  }


  @Override
  public ArtifactDocumentManager getArtifactDocumentManager() 
  {
    if (_impl != this)
    {
      return _impl.getArtifactDocumentManager();
    }
    throw new RuntimeException("Manager not available");
  }

  @Override
  public blackboard.platform.contentsystem.manager.SecurityManager getSecurityManager()
  {
    if (_impl != this)
    {
      return _impl.getSecurityManager();
    }
    throw new RuntimeException("Manager not available");
  }

    
  @Override
  public SecurityManagerEx getSecurityManagerEx()
  {
    if (_impl != this)
    {
      return _impl.getSecurityManagerEx();
    }
    throw new RuntimeException("Manager not available");
  }

  @Override
  public SearchManager getSearchManager()
  {
    if (_impl != this)
    {
      return _impl.getSearchManager();
    }
    throw new RuntimeException("Manager not available");
  }



  @Override
  public NavigationManager getNavigationManager()
  {
    if (_impl != this)
    {
      return _impl.getNavigationManager();
    }
    throw new RuntimeException("Manager not available");
  }



  @Override
  public PrivateDocumentManager getPrivateDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getPrivateDocumentManager();
    }
    throw new RuntimeException("Manager not available");
  }


  @Override
  public boolean isContentSystemEnabled()
  {
    if (_impl != this)
    {
      return _impl.isContentSystemEnabled();
    }
    // With no implementation loaded, the content system is reported as disabled.
    return false;
  }


  @Override
  public boolean isContentCollectionViewEnabled() 
  {
    if (_impl != this)
    {
      return _impl.isContentCollectionViewEnabled();
    }
    return false;
  }



  @Override
  public void setContentSystemEnabled(boolean isEnabled) throws PersistenceException, ValidationException
  {
    if (_impl != this)
    {
      _impl.setContentSystemEnabled(isEnabled);
    }
  }

  @Override
  public boolean isFileManagerAvailableToUser() 
  {
    
    // Defaults to false so that fallback mode reports the file manager as unavailable.
    boolean isAvailable = false;
    if (_impl != this)
    {
      isAvailable = _impl.isFileManagerAvailableToUser();
    }
    return isAvailable;
  }



  @Override
  public boolean canSaveArtifactFiles() 
  {
    // Defaults to true, so fallback mode still permits saving artifact files. This matches the
    // documented default for callers.
    boolean canSave = true;
    if (_impl != this)
    {
      canSave = _impl.canSaveArtifactFiles();
    }
    
    return canSave;
  }
  
  @Override
  public void commitTransaction() throws PersistenceException
  {
    // Commit and rollback are silently skipped in fallback mode, since there is no delegate
    // holding a transaction.
    if (_impl != this)
    {
      _impl.commitTransaction();
    }
    
  }

  @Override
  public void rollbackTransaction()
  {
    if (_impl != this)
    {
      _impl.rollbackTransaction();
    }
  }
  
}
