package blackboard.platform.config;

import blackboard.base.InitializationException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The ConfigurationService is the source of information about file system paths, configuration settings, Blackboard
 * product edition, server uid/alias, and other "configuration" type information.
 *
 */
@PublicAPI
public interface ConfigurationService extends CorePlatformService, SingletonService
{

  /**
   * Method to cause the configuration service to load the blackboard.properties file to obtain server alias/uid and
   * other information from that file.
   *
   * @param currentWorkingDirectory
   *          the directory set/cd to before Blackboard was started
   * @param initParameters
   *          initialization properties passed into the startup process (String)
   * @throws InitializationException
   */
  void configServiceInit(File currentWorkingDirectory, Properties initParameters) throws InitializationException;

  /**
   * Return the contents of the blackboard.properties file.
   *
   * @return Properties
   */
  Properties getBbProperties();

  /**
   * Convenience method to extract a property value from the blackboard.properties file.
   *
   * @param propertyName
   *          name of property to return value for
   * @return String
   */
  String getBbProperty(String propertyName);

  /**
   * Convenience method to extract a property value from the blackboard.properties file.
   *
   * @param propertyName
   *          name of property to return value for
   * @param defaultValue
   *          default value to be returned if the property value is not set
   * @return String
   */
  String getBbProperty(String propertyName, String defaultValue);

  /**
   * Convenience method to return the default character set encoding. For example this would return "utf-8" or
   * "iso-8859-1".
   *
   * @return String
   */
  String getDefaultEncoding();

  /**
   * Returns the directory beneath which all SaaS files (including those in /content, /var, /usr, and /logs) reside.
   *
   * @return File instance pointing to the root of the file system Blackboard directories (cannot be null)
   */
  File getBlackboardDir();

  /**
   * Returns the directory beneath which the /content directory files reside.
   *
   * @return File instance pointing to the file system shared content root (not necessarily exists)
   */
  File getSharedContentDir();

  /**
   * Returns the locale directory.
   *
   * @return File instance pointing to the locale directory
   */
  File getLocaleDir();

  /**
   * Resolves a path specified relative to the blackboard home directory to the absolute path of a File.
   *
   * @param path
   * @return the resolved file
   * @throws InitializationException
   */
  File resolveFile(String path) throws InitializationException;

  /**
   * Resolves a path specified relative to the blackboard home directory to the absolute path of a File.
   *
   * @param path
   * @param escapeFilePath true if foo<*>bar should be turned into foo_bar"
   * @return the resolved file
   * @throws InitializationException
   */
  File resolveFile(String path, boolean escapeFilePath) throws InitializationException;

  /**
   * Return the OS dependent temporary directory if it exists and is writable.
   *
   * @throws java.io.IOException
   *           if the temporary directory cannot be created
   */
  File getTempDir() throws IOException;

  /**
   * Create a temporary file using the OS dependent temparory directory.  The generated temporary file is not deleted
   * unless the runtime is destroyed and shutdown hooks are called or the calling code explicity calls File.delete.
   * 
   * @throws java.io.IOException
   *           if the temporary file could not be created
   * @return File
   */
  File createTempFile() throws IOException;

  /**
   * Method to get the given file path
   * and returns the corresponding file object.
   *
   * Example:
   * configSvc.getConfiguredFile("content-link", true);
   * configSvc.getConfiguredFile("config-path", false);
   *
   * @param fileName
   *          valid file path
   * @param expected
   *          file to exist and have size > 0
   * @return the configured file
   * @throws InitializationException
   */
  File getConfiguredFile(String fileName, boolean expected) throws InitializationException;

  /**
   *
   * Method to get the list of files that contain the
   * same file name. ie.database schemas
   *
   * Example:
   * configService.getConfiguredFiles("Key", false);
   *
   * @param key
   * @param onPlatform
   * @return the configured files
   * @throws InitializationException
   */
  File[] getConfiguredFiles(String key, boolean onPlatform) throws InitializationException;

  /**
   * Method to load additional properties specified by newFile into the configuration service.
   * 
   * @param newFileName
   *          properties file name without a path directory
   * @param baseDirectory
   *          the base directory containing the properties file
   * @param forceLoad
   *          should the new custom properties be forced to load, even if file doesn't exist?
   * @throws InitializationException
   */
  void addCustomProperties(String newFileName, File baseDirectory, boolean forceLoad) throws InitializationException;

  /**
   * Lookup custom properties by the custom properties name
   *
   * Example:
   * configService.getCustomProperties("config/custom.properties", false);
   *
   * @param propertiesFileName
   * @param inSystemPath
   * @return the custom properties
   * @throws InitializationException
   */
  Properties getCustomProperties(String propertiesFileName, boolean inSystemPath) throws InitializationException;
}
