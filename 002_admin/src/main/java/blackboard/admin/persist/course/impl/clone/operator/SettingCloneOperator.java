/*
 * Copies course settings from a source course to a target course as one stage of a course clone.
 * doDatabaseTranslation runs the setting clone procedures, forces the target's is_template
 * registry value to N, duplicates the settings, reloads the target, clears its home directory
 * registry entries, notifies proxy tools and reports elapsed time to the callback.
 * doEmbeddedDatabaseIdTranslation later rewrites the copied course banner URL when it points at
 * course files. Both phases work on _cfg, _srcSite, _tgtSite and _bbDatabase from the
 * CloneOperator base, and directory translation is an identity mapping.
 */
package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSFileCopyHandlerFactory;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerExFactory;
import blackboard.data.course.CourseSettingCXHelper;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The course setting table Id mapping creation code.
 */
public class SettingCloneOperator extends CloneOperator
{
  public SettingCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // The start time is taken before the area check so the duration passed to the callback covers
    // the whole stage.
    long lStart = System.currentTimeMillis();
    // When the SETTING area is excluded, the method returns at once: no procedure runs and no
    // callback segment is reported.
    if (!_cfg.isAreaIncluded(CloneConfig.Area.SETTING))
      return;

    // set up the restrictions map
    Set<String> settingRestrictions = _cfg.getIncludedObjects(CloneConfig.Area.SETTING);

    // call pl/sql procedure to handle all of the setting information
    executeCloneProcedure("course_navigation_item_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("course_application_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("course_content_handlers_cp", _cfg.getMaximumTransactionCount());
    // Course TOC settings are copied only when the source course is not integrated; the other four
    // procedures always run, in this order.
    if (!_cfg.isSrcIntegrated())
    {
      executeCloneProcedure("course_toc_settings_cp", _cfg.getMaximumTransactionCount());
    }
    executeCloneProcedure("course_registry_cp", _cfg.getMaximumTransactionCount());

    // make sure the copied course is not marked as a template, even if the old course
    // registry had it
    try
    {
      CourseRegistryEntryDbLoader crsRegLdr = CourseRegistryEntryDbLoader.Default.getInstance();
      CourseRegistryEntryDbPersister crsRegPstr = CourseRegistryEntryDbPersister.Default
          .getInstance();

      // If the target has no is_template entry, the loader's KeyNotFoundException is caught and
      // ignored; any other failure is logged and the copy goes on.
      CourseRegistryEntry cre = crsRegLdr.loadByKeyAndCourseId("is_template", _tgtSite.getId());
      cre.setValue("N");
      crsRegPstr.persist(cre);
    }
    catch (KeyNotFoundException knfe)
    {
      // on purpose
    }
    catch (Exception ex)
    {
      LogServiceFactory.getInstance().logError("Error setting Template value during Course Copy Operation", ex);
    }

    // copy the course settings
    duplicateSettings(_srcSite, _tgtSite, settingRestrictions);

    // Make sure we have good information
    _tgtSite = CourseDbLoader.Default.getInstance().loadById(_tgtSite.getId());

    // Runs after course_registry_cp and duplicateSettings, so a home_directory value they carried
    // over to the target is removed.
    clearHomeDirectorySetting(_tgtSite);

    // tell all the tools that a course copy has occurred
    boolean hadWarnings = doProxyToolNotifications(_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP_EXACT));
    // The flag is only ever set to true here, so warnings recorded by earlier stages are never
    // cleared.
    if (hadWarnings)
      _cfg.setHadWarnings(hadWarnings);

    // and tell the callback that we've done all of the pre-translation
    doCallbackSegment(CloneCallback.Stage.SETTING, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.settings"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * Loads the source course's application tool settings, keeps only proxy tools, and sends a
   * course-copied notice for each available tool that has a proxy tool id, passing the source id,
   * target id and exact flag. A failed notice is logged and marks the result true, but the loop
   * still goes on to the remaining tools.
   */
  private boolean doProxyToolNotifications(boolean exact) throws Exception
  {
    // iterate over all of the proxy tool applications of the source course
    boolean hadWarnings = false;

    List<CourseToolSettings> courseAppSettings = ToolSettingsManagerFactory.getInstance().loadAllCourseToolSettings(
        _srcSite.getId(), CourseToolSettings.CourseToolType.Application, false);
    courseAppSettings = NavigationApplicationUtil.applyFilter(courseAppSettings,
        NavigationApplicationDbLoader.Filter.PROXYTOOL, false);

    for (CourseToolSettings settings : courseAppSettings)
    {
      if (settings.getToolEnabledSetting().isAvailable())
      {
        Id ptId = settings.getApplication().getProxyToolId();
        if (ptId != null) 
        {
          boolean res = ProxyToolUtil.getInstance().sendCourseCopied(ptId.toExternalString(), _srcSite.getId(),
              _tgtSite.getId(), exact);
          if (!res)
          {
            LogServiceFactory.getInstance()
                .logError("Failed to notify proxytool of course-copy for Tool:" + ptId + " for sourceid " + _srcSite.getId().toExternalString());
            hadWarnings = true;
          }
        }
      }
    }
    
    return hadWarnings;
  }

  /**
   * A null restriction set is replaced by a default of four settings: limited settings, banner
   * image, navigation settings and language pack. An empty set is passed on unchanged, not
   * replaced by the default.
   */
  private void duplicateSettings(Course srcSite, Course tgtSite, Set<String> settingRestrictions) throws Exception
  {
    if (settingRestrictions == null)
    {
      settingRestrictions = new HashSet<String>();
      settingRestrictions.add(CourseSettingCXHelper.LIMITED_SETTINGS);
      settingRestrictions.add(CourseSettingCXHelper.BANNER_IMAGE);
      settingRestrictions.add(CourseSettingCXHelper.NAV_SETTINGS);
      settingRestrictions.add(CourseSettingCXHelper.LANGUAGE_PACK);
    }
    
    CourseManagerExFactory.getInstance().duplicateSettings(srcSite, tgtSite, settingRestrictions);
  }

  /**
   * Clears the home directory and cms target location settings on the copied course
   * when a home directory is set.
   * 
   * @param tgtSite
   * @throws Exception
   */
  private void clearHomeDirectorySetting(Course tgtSite) throws Exception
  {
    // The "" default makes a missing key behave like an empty path, so nothing is deleted.
    String path = CourseRegistryUtil.getString(tgtSite.getId(), "home_directory", "");
    if (StringUtil.notEmpty(path))
    {
      PreparedStatement update = null;
      Connection con = null;

      // A single statement removes both the home_directory and the bbcms_target_location rows for
      // the target course.
      final String deleteClause = "delete from course_registry where crsmain_pk1 = ? and (registry_key = 'home_directory'"
          + " or registry_key = 'bbcms_target_location') ";

      try
      {
        con = _bbDatabase.getConnectionManager().getConnection();
        update = con.prepareStatement(deleteClause);
        Bb5Util.setId(update, 1, tgtSite.getId());
        update.execute();
      }
      catch (Exception e)
      {
        // A failed delete is only logged, so the clone continues and the registry rows stay in
        // place.
        LogServiceFactory.getInstance().logError("Failed to delete home_directory from course registry table ", e);
      }
      finally
      {
        // The statement is closed and the connection released whether or not the delete succeeded.
        DbUtil.close(update);
        _bbDatabase.getConnectionManager().releaseConnection(con);
      }
    }
  }

  /**
   * return the file in the new course that represents the file in the old course.
   * 
   * @param dir
   *          the dir/file in the old course
   * @return the given dir unchanged
   */
  @Override
  public String getDirectoryTranslation(String dir)
  {
    // Settings hold no files, so every path maps to itself.
    return dir;
  }

  /**
   * Translates the database references to file that interact with files on disk.
   */
  @Override
  public void doContentDirectoryTranslation() throws Exception
  {
    // settings has no files
  }

  /**
   * Handles course files links within the course banner url
   */
  @Override
  public void doEmbeddedDatabaseIdTranslation() throws Exception
  {
    updateDatabaseIdForImageFiles();
  }

  /**
   * Finds the target courses through the COURSE_MAIN id map, and for each row with a banner URL
   * asks the course-files handler to copy the linked file and return a rewritten URL. The row is
   * updated only when that URL changes. Errors are logged per row and per select statement, so one
   * bad banner does not stop the others.
   */
  private void updateDatabaseIdForImageFiles() throws Exception
  {
    boolean copyCSItemsByArea = _cfg.shouldCopyCSItemByArea();
    //get the mapping id for the banner data
    Map<String, String> bannerInfoIdMap = getDbBasedIdMap("COURSE_MAIN");

    // With no COURSE_MAIN mapping there is nothing to rewrite, and the method returns before a
    // connection is opened.
    if(bannerInfoIdMap.isEmpty())
      return;
    
    List<PreparedStatement> selectStmtList = null;
    PreparedStatement update = null;
    Connection con = null;

    // The BRIDELIN_DATAVALUES mapping is passed to the handler along with the banner URL.
    Map<String, String> bridelinIdMap =  getDbBasedIdMap("BRIDELIN_DATAVALUES");
    CSFileCopyHandler csFileHandler = CSFileCopyHandlerFactory.getInstance();

    String selectClause = "select pk1, banner_url, course_name from COURSE_MAIN ";
    String qryUpdate = "update COURSE_MAIN set banner_url = ? where pk1 = ?";

    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      // The single update statement is reused for every row, with its parameters reset each time;
      // prepareStatement then splits the select over the map's values into one or more statements.
      update = con.prepareStatement(qryUpdate);
      // Generating the select statements according to the course id map created for filtering

      selectStmtList = prepareStatement(selectClause, bannerInfoIdMap.values(), Course.DATA_TYPE, con, _cfg);

      //process each select statement
      for (PreparedStatement select : selectStmtList)
      {
        try
        {
          ResultSet rst = select.executeQuery();
          while (rst.next())
          {
            CSResultSet resultSet = null;
            String imageText = null;
            String title = null;
            try
            {
              Id cId = Bb5Util.unmarshallId(rst, 1, Course.DATA_TYPE, _pm.getContainer());
              imageText = DbUtil.getString(rst, "banner_url", null);
              title = DbUtil.getString(rst, "course_name", null);

              // Rows with a null or empty banner are skipped before a CSResultSet is created, so
              // they add no link status.
              if (imageText == null || imageText.length() == 0)
                continue;

              if (StringUtil.notEmpty(imageText))
              {
                // The status object is created before the copy, so its status is recorded in the
                // finally block even if the copy throws.
                resultSet = new CSResultSet(_tgtSite.getId(), cId, title,
                    "cx.import.copy.link.component.name.banner.image");
                String replace = csFileHandler.copyCSFileByBridelinIdUrl(imageText, _cfg.getSrcHomeDir(), _cfg.getCsDir(),
                    _tgtSite, _srcSite, copyCSItemsByArea, bridelinIdMap, imageText, resultSet, true,
                    _cfg.isFromAdminPanel(), _cfg.getExcludedCsFolderIds());

                // Example: if the handler returns the same URL or an empty string, no update runs
                // and the stored banner stays as it was.
                if (StringUtil.notEmpty(replace) && !StringUtil.isEqual(imageText, replace))
                {
                  // replace with updated course files link
                  DbUtil.setNString(_bbDatabase, update, 1, replace);
                  Bb5Util.setId(update, 2, cId);
                  update.execute();
                }
              }
            }
            catch (Exception e)
            {
              // A failure on one row is logged with the course title and URL, and the loop moves
              // on to the next row.
              LogServiceFactory.getInstance().logError("Failed to update embedded Course Files link in the Course "
                  + "Banner with title: " + title + ", banner_url:" + imageText, e);
            }
            finally
            {
              if (resultSet != null)
              {
                addCsLinkStatus(resultSet);
              }
            }
          }
          DbUtil.close(rst);
        }
        catch (Exception e)
        {
          // A failure in one select statement is logged, and the remaining statements are still
          // processed.
          LogServiceFactory.getInstance().logError("Failed to load Course Banners for updating embedded links in VTBE.", e);

        }
        finally
        {
          // Each select statement is closed after its rows are handled, whether or not it failed.
          DbUtil.close(select);
        }
      }
    }
    finally
    {
      // The shared update statement and the connection are released even if a select or update
      // throws.
      DbUtil.close(update);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }
}
