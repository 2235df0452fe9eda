package blackboard.platform.plugin;

/**
 * Fixed paths inside a Building Block web application.
 */
public class Constants
{
  /** The deployment descriptor. */
  public static final String STR_WEB_XML = "WEB-INF/web.xml";
  /** Directory whose module definition files are read at install. */
  public static final String STR_MODULES_DIR = "WEB-INF/modules";
  /** DWR configuration copied into the web application when needed. */
  public static final String STR_DWR_XML = "WEB-INF/dwr.xml";
  /** Directory of the extended libraries shared with the platform class loader. */
  public static final String LIBEXT_DIR_NAME = "WEB-INF/libext";
}
