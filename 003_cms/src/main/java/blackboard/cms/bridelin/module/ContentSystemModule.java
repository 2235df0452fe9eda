package blackboard.cms.bridelin.module;

import blackboard.cms.bridelin.impl.BlackboardPrincipalMgr;
import blackboard.cms.xythos.impl.BlackboardSessionMgr;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.installer.modules.InstallableModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The content system's installable module of the document server: once added to the global
 * schema, the server serves the platform's users (the platform's principal and session managers,
 * in the content system's web application module) and has the content system switched on.
 */
public class ContentSystemModule implements InstallableModule
{
  /** The settings of the document server that make it serve the content system. */
  public static final String[][] SETTINGS = {
      { "Bridelin.Security.UserLifecycleClass", BlackboardPrincipalMgr.class.getName() },
      { "Bridelin.Security.HttpSessionLifecycleClass", BlackboardSessionMgr.class.getName() },
      { "Bridelin.ContentSystem.Enabled", "TRUE" } };

  private DatabaseInfoImpl _dbInfo;

  public void setDatabaseInfo(DatabaseInfo p_dbInfo)
  {
    // Any DatabaseInfo other than a DatabaseInfoImpl throws ClassCastException.
    _dbInfo = (DatabaseInfoImpl) p_dbInfo;
  }

  public boolean isInstalled() throws InstallModelException, NoValueException
  {
    // Needs setDatabaseInfo to have run first.
    return _dbInfo.isInstalled(this);
  }

  public boolean supportsVersion(int p_version1, int p_version2, int p_version3)
  {
    // Every version is accepted.
    return true;
  }

  /** The module has no tables of its own. */
  public void install(boolean p_force) throws InstallModelException, BridelinException
  {
  }

  public void add(int p_version1, int p_version2, int p_version3) throws InstallModelException, BridelinException
  {
  }

  public void upgrade(int p_version1, int p_version2, int p_version3) throws InstallModelException, BridelinException
  {
  }

  public void dropOld() throws InstallModelException, NoValueException
  {
  }

  /**
   * On the global schema of a fresh install, where no server runs yet (and the server's settings
   * cannot be changed while it runs without reloading them): writes the user and session lifecycle
   * classes over the installer's connection, so that the server starts serving the platform's
   * users. The web application module is made by the content system's start (createWebAppModule).
   * Bridelin.ContentSystem.Enabled, which no running server reads, stays as it is: when set, the
   * installer's next step refuses a PostgreSQL document store.
   */
  public void postInstallHook() throws InstallModelException, NoValueException
  {
    // Only the global schema holds the server group parameters. Every other schema is left alone.
    if (!(_dbInfo instanceof GlobalSchemaInfo))
    {
      return;
    }
    try
    {
      // Closed in the finally block below, even when an update throws.
      Connection l_conn = _dbInfo.createConnection();
      try (PreparedStatement l_stmt = l_conn.prepareStatement(
          "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? WHERE PARAMETER_NAME = ? AND GROUP_NAME = ?"))
      {
        // Relies on SETTINGS order: indexes 0 and 1 must stay the user and session lifecycle
        // classes.
        for (String[] l_setting : new String[][] { SETTINGS[0], SETTINGS[1] })
        {
          // Each SETTINGS row is {name, value}, so the value binds first and the name second.
          l_stmt.setString(1, l_setting[1]);
          l_stmt.setString(2, l_setting[0]);
          l_stmt.setString(3, BridelinPropertiesFile.SERVER_GROUP_DEFAULT);
          // An UPDATE that matches no row changes nothing. A setting missing from the default
          // group is not inserted.
          l_stmt.executeUpdate();
        }
        l_conn.commit();
      }
      finally
      {
        l_conn.close();
      }
    }
    catch (SQLException e)
    {
      // SQL failures reach the installer as InstallModelException.
      throw new InstallModelException("ContentSystemModule.postInstallHook", e);
    }
  }

  /**
   * On the global schema: creates the content system's web application module and sets the
   * server's settings, in one admin transaction.
   */
  public void postAddHook() throws InstallModelException, NoValueException
  {
    if (!(_dbInfo instanceof GlobalSchemaInfo))
    {
      return;
    }
    Context context = null;
    try
    {
      // The module and all three settings share this admin context, so they commit or roll back
      // together.
      context = AdminUtil.getContextForAdmin("ContentSystemModule.postAddHook");
      createWebAppModule(context);
      // Indexes in SETTINGS: 0 is the user lifecycle class, 1 the session lifecycle class, 2 the
      // content system switch.
      Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS).setParameterValue(SETTINGS[0][1], context);
      Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS).setParameterValue(SETTINGS[1][1], context);
      Parameters.getGlobalParameter(Parameters.CONTENT_SYSTEM_ENABLED).setParameterValue(SETTINGS[2][1], context);
      context.commitContext();
      // Cleared after the commit, so that the finally block does not roll back committed work.
      context = null;
    }
    catch (BridelinException e)
    {
      throw new InstallModelException("ContentSystemModule.postAddHook", e);
    }
    finally
    {
      // Only reached with a context when something failed before the commit.
      if (context != null)
      {
        try
        {
          context.rollbackContext();
        }
        catch (BridelinException e)
        {
          // A failed rollback is only logged, so the exception that caused it is the one that
          // propagates.
          LogServiceFactory.getInstance().logError("Rollback failed", e);
        }
      }
    }
  }

  /**
   * Creates the content system's web application module, which initialises the accounts of the
   * platform's users, in the given admin context, unless it exists.
   */
  public static void createWebAppModule(Context p_context) throws BridelinException
  {
    // Makes repeated calls harmless, as both postAddHook and the content system's start call this.
    if (!WebApplicationManager.moduleExists(ContentSystemWebAppModule.WEB_APP_MODULE_NAME))
    {
      // Uses the same principal and session manager classes as SETTINGS[0] and SETTINGS[1].
      WebApplicationManager.create(ContentSystemWebAppModule.WEB_APP_MODULE_NAME, false,
                                   BlackboardPrincipalMgr.class.getName(), BlackboardSessionMgr.class.getName(),
                                   ContentSystemWebAppModule.WEB_APP_MODULE_IMPL_NAME, p_context);
    }
  }

  public void postUpgradeHook() throws InstallModelException, NoValueException
  {
  }
}
