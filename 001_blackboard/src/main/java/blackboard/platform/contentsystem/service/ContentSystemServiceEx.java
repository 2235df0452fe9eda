package blackboard.platform.contentsystem.service;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.manager.BookmarkManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;

/**
 * Extended service surface for internal callers; a ContentSystemServiceEx is always also a
 * ContentSystemService, so the wrapper can stand in for both.
 */
public interface ContentSystemServiceEx extends ContentSystemService
{
  
  /**
   * Gets the BookmarkManager implementation.
   * 
   * @return the BookmarkManager implementation.
   */
  public BookmarkManager getBookmarkManager();
  
  /**
   * Gets the DocumentManager implementation. This is the main interface to the Content System API.
   * 
   * @return the DocumentManager implementation.
   */
  public DocumentManagerEx getDocumentManagerEx();

  
  /**
   * Gets the SecurityManagerEx implementation.
   * 
   * @return The SecurityManagerEx implementation.
   */
  public SecurityManagerEx getSecurityManagerEx();
  
  /**
   * Gets the ArtifactDocumentManager implementation. This class extends the functionality of the default
   * DocumentManagerEx interface with methods needed to surf and manipulate Artifact Storage files.
   * 
   * @return The ArtifactDocumentManager implementation.
   */
  public ArtifactDocumentManager getArtifactDocumentManager();
  
  /**
   * Gets the MetadataManager implementation. This class manages metadata associated with files and folders.
   * 
   * @return The MetadataManager implementation.
   */
  public MetadataManager getMetadataManager();
  
  /**
   * Gets the PrivateDocumentManager implementation. This provides access to private Content System folders.
   * 
   * @return The PrivateDocumentManager implementation.
   */
  public PrivateDocumentManager getPrivateDocumentManager();
  
  /**
   * Gets the NavigationManager implementation. This object may be used to get the paths and breadcrumb for any
   * valid Content System resource.
   * 
   * @return The NavigationManager implementation
   */
  public NavigationManager getNavigationManager();
  
  /**
   * False when no implementation is loaded, because the wrapper answers false itself in that case.
   */
  boolean isContentSystemEnabled();
  
  /**
   * 
   * @return true if the Content System is enabled and the "Collection View" portal is enabled or if
   * on the stage and the "Collection View Preview"  portal is enabled.
   */
  boolean isContentCollectionViewEnabled();

  
  /**
   * 
   * @return true if the File Manager portal (if applicable) is available to the user; otherwise false.
   */
  boolean isFileManagerAvailableToUser();
  
  /**
   * 
   * @return true for all customers and default; for AS, it returns false if Artifact Storage is disabled.
   */
  boolean canSaveArtifactFiles();
  
  /**
   * Delegated to the implementation; with no implementation loaded this does nothing and throws
   * nothing, so callers cannot rely on it to report that nothing was committed.
   */
  void commitTransaction() throws PersistenceException;
  void rollbackTransaction();
  
  /**
   * Ignored silently when no implementation is loaded, so a later isContentSystemEnabled still
   * reports false.
   */
  void setContentSystemEnabled(boolean isEnabled) throws PersistenceException, ValidationException;

}
