package blackboard.platform.customlogin;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.platform.customlogin.impl.CustomLoginPageManagerImpl;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * The login page shown to users: the default one, one customized for the whole system, or one per
 * brand (host name).
 */
public interface CustomLoginPageManager
{
  /**
   * The implementation is built when this interface is initialized, not on the first getInstance
   * call.
   */
  public static final IFactory<CustomLoginPageManager> Factory = SingletonFactory.getFactory( new CustomLoginPageManagerImpl() );

  public void setSystemCustomLoginPage( File loginPage ) throws FileSystemException;

  /**
   * A brand's page takes precedence over the system page in getLoginPageUrl.
   */
  public void setBrandCustomLoginPage( Id brandId, File loginPage ) throws FileSystemException;

  public File getSystemCustomLoginPage();

  public String getSystemCustomLoginPageUrl();

  public File getBrandCustomLoginPage( Id brandId );

  public String getBrandCustomLoginPageUrl( Id brandId );

  public File getDefaultLoginPage();

  public String getDefaultLoginPageUrl();

  /**
   * @return the URL of the login page for the host name and user: the brand's page, else the
   *         system's, else the default
   */
  public String getLoginPageUrl( String hostname, Id userId );

  /**
   * Copies the custom login pages from the shared content folder into the web application.
   */
  public void syncCustomLoginPagesToWebapp() throws FileSystemException;
}
