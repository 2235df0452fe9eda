package blackboard.cms.bridelin.module;

import blackboard.cms.bridelin.impl.BlackboardPrincipalMgr;
import blackboard.cms.xythos.impl.BlackboardSessionMgr;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.installer.modules.InstallableModule;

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
    _dbInfo = (DatabaseInfoImpl) p_dbInfo;
  }

  public boolean isInstalled() throws InstallModelException, NoValueException
  {
    return _dbInfo.isInstalled(this);
  }

  public boolean supportsVersion(int p_version1, int p_version2, int p_version3)
  {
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

  public void postInstallHook() throws InstallModelException, NoValueException
  {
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
      context = AdminUtil.getContextForAdmin("ContentSystemModule.postAddHook");
      if (!WebApplicationManager.moduleExists(ContentSystemWebAppModule.WEB_APP_MODULE_NAME))
      {
        WebApplicationManager.create(ContentSystemWebAppModule.WEB_APP_MODULE_NAME, false,
                                     BlackboardPrincipalMgr.class.getName(), BlackboardSessionMgr.class.getName(),
                                     ContentSystemWebAppModule.WEB_APP_MODULE_IMPL_NAME, context);
      }
      Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS).setParameterValue(SETTINGS[0][1], context);
      Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS).setParameterValue(SETTINGS[1][1], context);
      Parameters.getGlobalParameter(Parameters.CONTENT_SYSTEM_ENABLED).setParameterValue(SETTINGS[2][1], context);
      context.commitContext();
      context = null;
    }
    catch (BridelinException e)
    {
      throw new InstallModelException("ContentSystemModule.postAddHook", e);
    }
    finally
    {
      if (context != null)
      {
        try
        {
          context.rollbackContext();
        }
        catch (BridelinException e)
        {
          LogServiceFactory.getInstance().logError("Rollback failed", e);
        }
      }
    }
  }

  public void postUpgradeHook() throws InstallModelException, NoValueException
  {
  }
}
