/*
 * Creates, updates and deletes Basic LTI placements. It also keeps the platform records that
 * expose each placement in step: a navigation application and course navigation item for tool
 * placements, or a content handler for content handler placements. Each save persists the
 * placement first so it has an id, then either builds the linked records with launch URLs that
 * embed that id or reloads them by handle, and copies the placement's name and description onto
 * them. Custom icons live in a per-placement folder under the data directory, which is cleared
 * before a new icon is moved in and when a placement is deleted.
 */
package blackboard.platform.blti.impl;

import blackboard.data.ValidationException;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.blti.BasicLTIPlacementDAO;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class BasicLTIPlacementManagerImpl implements BasicLTIPlacementManager
{
  /**
   * Family and entitlement given to every navigation item built when a tool placement is first
   * saved.
   */
  private static final String NAV_ITEM_FAMILY = "course_tools_area";
  private static final String NAV_ITEM_ENTITLEMENT = "course.tools.VIEW";
  /**
   * Icon used for newly built navigation applications and content handlers, and put back by
   * updateIcon when no custom icon file is given.
   */
  private static final String DEFAULT_ICON = "link_on.gif";

  @Override
  public BasicLTIPlacement loadById(Id placementId, boolean heavy) throws KeyNotFoundException
  {
    // The heavy flag only picks which DAO loader runs. The KeyNotFoundException declared here is
    // what deleteById relies on to notice a placement that is already gone.
    if (heavy)
    {
      return BasicLTIPlacementDAO.Factory.getInstance().loadHeavyById(placementId);
    }
    return BasicLTIPlacementDAO.Factory.getInstance().loadById(placementId);
  }

  @Override
  public List<BasicLTIPlacement> loadByDomainConfigId(Id domainConfigId)
  {
    return BasicLTIPlacementDAO.Factory.getInstance().loadByDomainConfigId(domainConfigId);
  }

  @Override
  public void deleteById(Id placementId)
  {
    try
    {
      // The placement is loaded only to find its icon folder. If it no longer exists, the caught
      // KeyNotFoundException skips both the file cleanup and the row delete and is logged at debug
      // level, so a repeated delete does not throw.
      BasicLTIPlacement placement = loadById(placementId, false);
      // Icon files go before the row. removeFiles logs file system errors instead of throwing, so
      // the row is still deleted when the folder can't be removed.
      removeFiles(placement);
      BasicLTIPlacementDAO.Factory.getInstance().deleteById(placementId);
    } catch (KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logDebug("Placement was already deleted.", e);
    }
  }

  @Override
  public void deleteByDomainConfigId(Id domainConfigId)
  {
    List<BasicLTIPlacement> placements = loadByDomainConfigId(domainConfigId);
    // Icon folders are named by placement id, so the placements must be loaded and their folders
    // removed while the rows still exist, before the bulk delete by domain config id.
    for (BasicLTIPlacement p : placements)
    {
      removeFiles(p);
    }
    BasicLTIPlacementDAO.Factory.getInstance().deleteByDomainConfigId(domainConfigId);
  }

  @Override
  public void saveToolPlacement(BasicLTIPlacement placement)
  {
    // Only Application placements are accepted here; content handler placements must go through
    // saveContentHandlerPlacement.
    if (placement.getType() != BasicLTIPlacement.Type.Application)
    {
      throw new IllegalArgumentException("Placement is not a tool placement");
    }

    try
    {
      // Insert or update is decided before persisting, because once persist has run a new
      // placement carries its id and would no longer look new.
      boolean isInsert = PersistUtil.willRequireInsert(placement.getId());

      // Make sure things are persisted before we try to create the nav item.
      BasicLTIPlacementDAO.Factory.getInstance().persist(placement);

      NavigationApplication app = null;
      NavigationItem navItem = null;
      // On insert the application and navigation item are built from scratch, keyed by the
      // placement's application handle and nav item handle. On update they are found again only
      // through those same handles.
      if (isInsert)
      {
        app = new NavigationApplication();
        app.setBasicLTIPlacementId(placement.getId());
        app.setApplication(placement.getApplicationHandle());
        app.setIsCourseTool(true);
        app.setIsOrgTool(true);
        // The enabled masks, icon, family, launch URL and entitlement are set only on insert, so
        // later saves keep whatever values the stored records hold.
        app.setIsEnabledMask(new Mask(6));
        app.setLargeIcon(DEFAULT_ICON);

        navItem = new NavigationItem();
        navItem.setApplication(app.getApplication());
        navItem.setInternalHandle(placement.getNavItemHandle());
        navItem.setFamily(NAV_ITEM_FAMILY);
        navItem.setNavigationType(NavigationItem.NavigationType.COURSE);
        navItem.setComponentType(NavigationItem.ComponentType.COURSE_ENTRY);
        navItem.setHref(constructToolUrl(placement));
        navItem.setEntitlementUid(NAV_ITEM_ENTITLEMENT);
        navItem.setIsEnabledMask(new Mask(3));
      }
      else
      {
        app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(placement.getApplicationHandle());
        navItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(placement.getNavItemHandle());
      }

      // Update name and descriptions where needed.
      app.setLabel(placement.getName());
      app.setDescription(placement.getDescription());
      app.setName(placement.getName());

      navItem.setLabel(placement.getName());
      navItem.setDescription(placement.getDescription());

      // The application is written before the navigation item, which names it through the
      // application handle.
      NavigationApplicationDbPersister.Default.getInstance().persist(app);
      NavigationItemDbPersister.Default.getInstance().persist(navItem);

      // For a tool placement this does nothing, since refreshCachedInfo acts only on content
      // handler placements.
      refreshCachedInfo(placement);
    } catch (ValidationException e)
    {
      // Checked failures are rethrown unchecked; by then the placement row may already be written,
      // because each write here is its own call.
      throw new PersistenceRuntimeException(e);
    } catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void saveContentHandlerPlacement(BasicLTIPlacement placement, ContentHandlerType.ActionType menu)
  {
    // Only ContentHandler placements are accepted; tool placements must go through
    // saveToolPlacement.
    if (placement.getType() != BasicLTIPlacement.Type.ContentHandler)
    {
      throw new IllegalArgumentException("Placement is not a content handler placement.");
    }

    try
    {
      // Decided before persist for the same reason as in saveToolPlacement: afterwards a new
      // placement already has its id.
      boolean isInsert = PersistUtil.willRequireInsert(placement.getId());

      // Make sure we have an up-to-date BasicLTIPlacement
      BasicLTIPlacementDAO.Factory.getInstance().persist(placement);

      ContentHandler ch = null;
      if (isInsert)
      {
        ch = new ContentHandler();
        ch.setBasicLTIPlacementId(placement.getId());
        // The content handler handle ties the handler to the placement and is the only key the
        // update path uses to reload it.
        ch.setHandle(placement.getContentHandlerHandle());
        ch.setAvailable(true);
        ch.canCopy(true);
        ch.setAlignable(true);
        ch.setHttpActionCreate(constructContentHandlerCreateUrl(placement));
        ch.setHttpActionModify(constructContentHandlerModifyUrl(placement));
        // View and copy-view share one launch URL. Create and modify both point at the
        // contentHandlerPlacement page and differ only in the cmd value.
        String viewUrl = constructContentHandlerViewUrl(placement);
        ch.setHttpActionView(viewUrl);
        ch.setHttpActionCpView(viewUrl);
        ch.setIconList(DEFAULT_ICON);
        ch.setIconToolbar(DEFAULT_ICON);
      }
      else
      {
        ch = ContentHandlerDbLoader.Default.getInstance().loadByHandle(placement.getContentHandlerHandle());
      }

      ch.setName(placement.getName());
      // The type list is replaced on every save with a single entry for the given menu and
      // CreateText.none, so a menu chosen on an earlier save is dropped.
      ch.setTypes(Arrays.asList(new ContentHandlerType[] { new ContentHandlerType(menu, ContentHandlerType.CreateText.none) }));
      ContentHandlerDbPersister.Default.getInstance().persist(ch);
      // Reloads the PlugInDbLoader so the changed content handler is picked up by code reading
      // through that loader.
      refreshCachedInfo(placement);
    } catch (ValidationException e)
    {
      throw new PersistenceRuntimeException(e);
    } catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * If iconFile is non-null, this method moves the file and sets it to the placements icon. If null, it sets the
   * 'link' icon
   *
   * @param placement Placement to use.
   * @param iconFile  Java File object or null.
   */
  @Override
  public void updateIcon(BasicLTIPlacement placement, File iconFile)
  {
    try
    {
      // Any earlier custom icon folder is deleted first, so passing null both removes the old file
      // and switches back to the default icon.
      removeFiles(placement);
      if (iconFile != null)
      {
        // We only set a custom icon if the file isn't null.
        try
        {
          // The file lands at public/blti_icons/<placement external id>/<original file name> under
          // the data directory. It is moved, so the caller's file is no longer at its old path
          // afterwards.
          File newIconFile = new File(new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), String.format("/public/blti_icons/%s", placement.getId().toExternalString())), iconFile.getName());
          FileUtil.moveFile(iconFile, newIconFile);
        } catch (IOException e)
        {
          // File errors escape as plain RuntimeException, before the placement or its linked
          // records are changed.
          throw new RuntimeException(e);
        } catch (FileSystemException e)
        {
          throw new RuntimeException(e);
        }
      }
      placement.setIcon(iconFile != null ? iconFile.getName() : null);
      // A custom icon is referenced through the placement's icon URL. Otherwise the linked record
      // gets the bare default file name, link_on.gif.
      String iconUrl = iconFile != null ? placement.getIconUrl() : DEFAULT_ICON;

      BasicLTIPlacementDAO.Factory.getInstance().persist(placement);
      NavigationApplication na;
      // Only Application and ContentHandler have cases here; for any other type only the placement
      // itself is updated.
      switch (placement.getType())
      {
        case Application:
          na = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(placement.getApplicationHandle());
          na.setLargeIcon(iconUrl);
          NavigationApplicationDbPersister.Default.getInstance().persist(na);
          break;
        case ContentHandler:
          ContentHandler ch = ContentHandlerDbLoader.Default.getInstance().loadByHandle(placement.getContentHandlerHandle());
          ch.setIconList(iconUrl);
          ch.setIconToolbar(iconUrl);
          ContentHandlerDbPersister.Default.getInstance().persist(ch);
          break;
      }
      refreshCachedInfo(placement);
    } catch (ValidationException e)
    {
      throw new PersistenceRuntimeException(e);
    } catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Only content handler placements trigger a reload of the loader registered as PlugInDbLoader;
   * tool placements skip it.
   */
  private void refreshCachedInfo(BasicLTIPlacement placement) throws PersistenceException
  {
    if (placement.getType() == BasicLTIPlacement.Type.ContentHandler)
    {
      PersistenceServiceFactory.getInstance().getDbPersistenceManager().refreshLoader("PlugInDbLoader");
    }
  }

  private void removeFiles(BasicLTIPlacement placement)
  {
    try
    {
      // This is the same folder updateIcon moves icons into. The whole folder is deleted, not a
      // single file.
      File iconDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), String.format("/public/blti_icons/%s",
              placement.getId().toExternalString()));
      if (FileUtil.exists(iconDir))
      {
        FileUtil.delete(iconDir);
      }
    } catch (FileSystemException e)
    {
      // Failures are only logged, so callers go on to delete or update the placement even if the
      // icon stays on disk.
      String m = String.format("An error occured while deleting the custom icon for Basic LTI Placement '%s'", placement.getName());
      LogServiceFactory.getInstance().logError(m,e);
    }
  }

  private String constructContentHandlerViewUrl(BasicLTIPlacement placement)
  {
    // The @X@...@X@ tokens stay in the URL as written; the placement's external id is the only
    // value filled in here.
    return String.format("/webapps/blackboard/execute/blti/launchPlacement?blti_placement_id=%s&content_id=@X@content.pk_string@X@&course_id=@X@course.pk_string@X@", placement.getId().toExternalString());
  }

  private String constructContentHandlerModifyUrl(BasicLTIPlacement placement)
  {
    return String.format("/webapps/blackboard/execute/blti/contentHandlerPlacement?cmd=edit&blti_placement_id=%s&content_id=@X@content.pk_string@X@&course_id=@X@course.pk_string@X@", placement.getId().toExternalString());

  }

  private String constructContentHandlerCreateUrl(BasicLTIPlacement placement)
  {
    return String.format("/webapps/blackboard/execute/blti/contentHandlerPlacement?cmd=create&blti_placement_id=%s&content_id=@X@content.pk_string@X@&course_id=@X@course.pk_string@X@", placement.getId().toExternalString());
  }

  /**
   * Tool launches carry only the placement id and a course token, with no content id, unlike the
   * content handler URLs.
   */
  private String constructToolUrl(BasicLTIPlacement placement)
  {
    return String.format("/webapps/blackboard/execute/blti/launchPlacement?blti_placement_id=%s&course_id=@X@course.pk_string@X@", placement.getId().toExternalString());
  }
}
