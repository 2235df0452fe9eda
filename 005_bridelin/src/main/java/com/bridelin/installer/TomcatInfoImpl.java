package com.bridelin.installer;

import com.bridelin.Version;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.xml.ServerXmlFile;
import com.bridelin.installer.util.xml.WebXmlFile;
import com.bridelin.storageServer.api.installer.BundledServer;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.util.TextFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * This is the implementation of the Installer Application model as it
 * pertains to the embedded Tomcat.
 */
public class TomcatInfoImpl implements BundledServer
{
	//- PUBLIC MEMBERS -// (from BundledServer interface)

	/**
	 * This class handles the setting/retrieval of information used to configure
	 * a Tomcat application server for the Bridelin WFS
	 * @param parent The instance of the InstallModel that is parent to this
	 * TomcatInfoImpl.
	 */
	public TomcatInfoImpl(InstallModel parent)
	{
		m_parent = parent;

		// Automatically try to set the JDK (JAVA) home directory
		getJDKHome().setValue( learnDefaultJDKHome() );

		// Initialize the admin password
		try
		{
			// A blank password is hashed up front, so the realm, user name and digest are always
			// set after construction and isAdminPasswordBlank reports true until a real password
			// is given. The realm is "WFSAdmin@" plus the host name.
			setAdminCredentialsTextPassword(DEFAULT_REALM_PREFIX + InstallerUtil.getHostName(),
											ADMIN_USERNAME_DEFAULT, "");
		}
		catch(com.bridelin.storageServer.api.installer.InstallModelException ime)
		{
			/* Ignored: only thrown if the MD5 digest cannot be computed. */
		}

		// Initialize Server RAM limit (to TC_DEFAULT)
		getMaximumJavaHeapSize().setValue("TC_DEFAULT");
	}


	/**
	 * This method sets the Bridelin WFS "home" directory to the specified
	 * value; this is _NOT_ the same as the installation path (though they are
	 * the same if this is a fresh installation). The file that is passed in
	 * specifies the top level from which Bridelin WFS subdirectories will be
	 * found. In general this corresponds to the parent of the desired
	 * wfs-releaseVersion directory.
	 *
	 * @param dir file reference for the destination bridelin directory
	 * @throws FileNotFoundException if server.xml is missing and the default
	 * one could not be copied.
	 */
	public void setBridelinHome(File dir) throws FileNotFoundException
	{
		m_bridelinHome = dir;
		// Set before the copy so that only a failed copy marks the home unusable. update() then
		// refuses to run.
		m_isValidBridelinHome = true;

		// If the server.xml file they want to use does not exist then we have
		// to copy a default so that we can use it.
		File f = new File(m_bridelinHome, "server-"+Version.getReleaseVersion()
						  +"/conf/server.xml");
		// True only when server.xml was freshly copied from .default, so the port change below
		// never touches a server.xml the user already had.
		boolean isDefault = false;
		if (!f.exists())
		{
			TextFile defaultServerXML = new TextFile(m_bridelinHome,
							"server-"+Version.getReleaseVersion()
							+"/conf/.default/server.xml");
			try
			{
				defaultServerXML.copyTo(f);
				isDefault = true;
			}
			catch (IOException ioe)
			{
				m_isValidBridelinHome = false;
				throw new FileNotFoundException(ioe.getMessage());
			}
		}

		// Parse the server.xml
		m_serverXml = new ServerXmlFile(f, this);

		// If running this on Windows then make sure the default HTTP port is
		// changed to 80.
		if (isDefault && m_isWindows &&
			m_serverXml.getPrimaryHttpPort() == 8080)
		{
			// Only a default port of exactly 8080 is moved to 80.
			m_serverXml.changePrimaryHttpPort(8080, 80);
		}

		// Parse out the relevant data and build up the model
		m_HTTPPort.setValue(m_serverXml.getPrimaryHttpPort());
		m_iTomcatShutdownPort.setValue(m_serverXml.getShutdownPort());
		m_autoReloadChangesFromOtherServers.setValue(m_serverXml.isRemoteAdminEnabled());
	}


	/**
	 * Because the parameters are validated as they are set, this method _could_
	 * return an invalid object - the onus is on the caller to check for the
	 * existence of the necessary file(s) before calling this method.
	 *
	 * @return The Bridelin home directory, or null if not set.
	 */
	public File getBridelinHome()
	{
		return m_bridelinHome;
	}


	/**
	 * Note: After setting the JDK home one may verify that a valid JDK was
	 * provided by examining the syntactic validity of the string.
	 *
	 * @return An ObservableString containing the (unverified) JDK Home.
	 */
	public ObservableString getJDKHome()
	{
		return m_JDKHome;
	}


	/**
	 * @return true if the admin password has not been set. false otherwise.
	 */
	public boolean isAdminPasswordBlank() throws NoValueException,
												 InstallModelException
	{
		// Hashes the current user and realm with an empty password. Equality means the stored hash
		// is exactly the blank-password hash. The comparison is case-sensitive, so an upper-case
		// digest passed to setAdminCredentialsMD5Digest never counts as blank.
		String blank = md5Digest(m_adminUsername.getValue() + ":"
								  + m_adminRealm.getValue() + ":");
		return blank.equals(m_MD5OfAdminPassword.getValue());
	}


	/**
	 * Note that it is possible to set this method to return an invalid
	 * password.
	 *
	 * Note: If the BundledServer implementation does not support blank
	 * passwords then it is the responsibility of that implementation
	 * not to return blank by default.
	 */
	public void setAdminCredentialsMD5Digest(String realm, String username,
											 String MD5Passcode)
	{
		// The digest is stored as given, with no check that it matches the realm and user name.
		m_MD5OfAdminPassword.setValue(MD5Passcode);
		m_adminRealm.setValue(realm);
		m_adminUsername.setValue(username);
	}


	/**
	 * This method should be used most often to set the admin authentication
	 * info (as it accounts for the admin knowing only about the plain text
	 * password).
	 *
	 * @throws InstallModelException Thrown if the passed in clear text
	 * password could not be converted to a hash.
	 */
	public void setAdminCredentialsTextPassword(String realm, String username,
												String clearTextPassword)
		throws InstallModelException
	{
		// Builds the HTTP Digest credential hash MD5(username:realm:password). The realm is part
		// of the hash, so changing the realm or the user name needs a new hash. The field order
		// must stay the same as in isAdminPasswordBlank.
		String hash = md5Digest(username +":"+ realm +":"+ clearTextPassword);
		m_MD5OfAdminPassword.setValue(hash);
		m_adminRealm.setValue(realm);
		m_adminUsername.setValue(username);
	}


	/**
	 * @return An ObservableInteger containing the port number specified for the HTTP protocol.
	 */
	public ObservableInteger getHTTPPort()
	{
		return m_HTTPPort;
	}


	/**
	 * @return An ObservableInteger containing the shutdown port number for the embedded
	 * Tomcat instance.
	 */
	public ObservableInteger getShutdownPort()
	{
		return m_iTomcatShutdownPort;
	}


	/**
	 *
	 * @return An ObservableBoolean that represents whether or not the Bridelin
	 * WFS should be automatically reloaded by the embedded Tomcat app server.
	 */
	public ObservableBoolean getAutoReloadOfChanges()
	{
		return m_autoReloadChangesFromOtherServers;
	}


	/**
	 * @return The maximum Java heap size in megabytes, or "TC_DEFAULT".
	 */
	public ObservableString getMaximumJavaHeapSize()
	{
		return m_maximumJavaHeapSize;
	}


	/**
	 * @return The admin user name; if not set, an exception is thrown.
	 */
	public String getAdminUsername() throws NoValueException
	{
		return m_adminUsername.getValue();
	}


	/**
	 * @return if the realm has not been set (by one of the set methods) then an
	 * exception is thrown.
	 */
	public String getAdminRealm() throws NoValueException
	{
		return m_adminRealm.getValue();
	}


	/**
	 * @return If no value is currently set (via one of the set methods) then an
	 * exception is thrown.
	 */
	public String getMD5DigestPasscode() throws NoValueException
	{
		return m_MD5OfAdminPassword.getValue();
	}


	/**
	 * This method must be explicitly called in order to persist the
	 * configuration to file. It tokenizes the template files and updates
	 * server.xml and the web.xml files of the admin and manager applications.
	 *
	 * @throws BridelinException
	 */
	public void update() throws BridelinException
	{
		// update() needs a prior successful setBridelinHome call.
		if (!m_isValidBridelinHome)
		{
			throw new NotReadyException("TomcatInfoImpl:184",
										"This location is not a valid Bridelin WFS" +
										" distribution: " +
										m_bridelinHome.getAbsolutePath());
		}

		tokenizeTemplateFiles();

		try
		{
			ServerXmlFile scannerXML = m_serverXml;
			// If server.xml has not been parsed yet, read it from disk.
			if (m_serverXml == null)
			{
				scannerXML = new ServerXmlFile(new File(m_bridelinHome,
					"server-"+ Version.getReleaseVersion() +"/conf/server.xml"),
					this);
				scannerXML.update();
			}
			else
			{
				scannerXML.update();
			}

			WebXmlFile adminAppWebXML = new WebXmlFile(new File(m_bridelinHome,
								"wfs-"+ Version.getReleaseVersion() + ADMIN_WEB_XML));

			// Set the realm.
			adminAppWebXML.setAuthRealm(getAdminRealm());

			// update the Admin web.xml, only if something changed.
			if (adminAppWebXML.hasChanged())
			{
				adminAppWebXML.update();
			}

			// Set the Tomcat Manager login info.
			WebXmlFile managerAppWebXML = new WebXmlFile(new File(m_bridelinHome,
						"server-"+ Version.getReleaseVersion() + MANAGER_WEB_XML));
			// Set the realm, role and method for authentication.
			managerAppWebXML.setAuthRealm(getAdminRealm());
			managerAppWebXML.setRoleName("admin");
			// DIGEST matches the username:realm:password hash written into the configuration as
			// Bridelin.AdminMD5Pass.
			managerAppWebXML.setAuthMethod("DIGEST");

			// Update the Manager web.xml, only if something changed.
			if (managerAppWebXML.hasChanged())
			{
				managerAppWebXML.update();
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// FileNotFoundException is a subclass of IOException, so this catch must come first.
			throw new InstallModelException("TomcatInfo:158", "CONFIG_TOMCAT",
											fnfe);
		}
		catch (IOException ioe)
		{
			throw new InstallModelException("TomcatInfo:115", "CONFIG_TOMCAT",
											ioe);
		}
	}


	/**
	 * This method takes in a model file and a target directory. The string
	 * that comes back from getName is used as the name of the destination
	 * file (which we generate). It is best illustrated by an example:
	 * <pre>
	 * TextFile modelFile = new TextFile(modelFilesDir, "foo.inp");
	 * File targetDirectory = new File(outputDir, "fooFiles");
	 * TomcatInfoImpl.updateConfig(modelFile, targetDirectory, props);
	 * </pre>
	 * This will copy foo.inp to 'fooFiles/foo.inp' (keeping an existing one
	 * as 'foo.inp.old') and replace its tokens.
	 * <br><b>Note:<br>This method does <i>not</i> recurse over the contents of a
	 * directory.</b>
	 *
	 * @param source TextFile representing the file to copy into the outputDir
	 * @param outputDir Where to copy/write the resulting restored source file
	 * @param props A Properties set containing the tokenization replacement
	 * values
	 * @throws IOException
	 */
	public static void updateConfig(TextFile source, File outputDir,
									Properties props)
		throws IOException
	{
		// The destination keeps the source's name. For example, conf/.template/server.xml becomes
		// conf/server.xml, and the previous copy is kept as conf/server.xml.old.
		String name = source.getName();
		TextFile dest = new TextFile(outputDir.getAbsolutePath(), name);
		File destOld = new File(dest.getAbsolutePath() +".old");

		// Backup the old file if it already exists.
		if (dest.exists())
		{
			// Any older backup is removed first, so only the most recent previous file is kept.
			destOld.delete();
			dest.renameTo(destOld);
		}
		source.copyTo(dest);
		// Tokens are replaced in the copy only; the template keeps its tokens for the next run.
		dest.replaceTokens(props);
	}


	/**
	 * This method reads the '-Xmx' value from the Catalina options.
	 * <br/>
	 * If valid options for the server are not found, the values are set to the
	 * app server's defaults.
	 *
	 * @param catalinaOpts Catalina options as a string.
	 */
	public void parseCatalinaOptions(String catalinaOpts)
	{
		int maxJHS = HEAP_SIZE_DEFAULT;	// variable used for tentative size

		// A null option string or one without -Xmx falls back to the server default.
		if ((catalinaOpts != null) &&
			(catalinaOpts.indexOf("-Xmx") > -1))
		{
			// Skips the four characters of "-Xmx". For "-server -Xmx512m -Xms64m" this leaves
			// "512m -Xms64m", and the text before the first 'm' is "512".
			catalinaOpts = catalinaOpts.substring(catalinaOpts.indexOf("-Xmx") + 4);

			// Attempt to parse out the memory value from this string. If unable
			// to parse the value then set it to HEAP_SIZE_DEFAULT.
			if (catalinaOpts.indexOf("m") > -1)
			{
				try
				{
					maxJHS = Integer.parseInt(catalinaOpts.substring(
						0, catalinaOpts.indexOf("m")));
				}
				catch (NumberFormatException nfe)
				{
					// Do nothing here
				}
			}
		}

		// Sizes not given in lower-case 'm' units, such as "-Xmx1g" or "-Xmx1024M", fail to parse
		// and end up here as TC_DEFAULT. A parsed value of -1 is also treated as the default.
		if (maxJHS == HEAP_SIZE_DEFAULT)
		{
			getMaximumJavaHeapSize().setValue("TC_DEFAULT");
		}
		else
		{
			getMaximumJavaHeapSize().setValue(maxJHS+"");
		}
	}


	/**
	 * This method returns the current JVM arguments as appropriate to the phase
	 * of the installation.
	 * @return The maximum heap size in megabytes as a JVM argument
	 * (i.e. -Xmx##m), or an empty string for the app server's default.
	 */
	public String getCatalinaOptions() throws NoValueException
	{
		String maxJHS = getMaximumJavaHeapSize().getValue();

		// Throws NoValueException if no value is set. The constructor always sets TC_DEFAULT. For
		// example, "512" yields "-Xmx512m".
		if (maxJHS.equals("TC_DEFAULT")) {
			// Let the app server use its default
			return "";

		} else {
			// We're only specifying the maximum heap size
			return "-Xmx"+ maxJHS +"m";

		}
	}


	//- PUBLIC MEMBERS -// (TomcatInfoImpl-specific)

	/** Used in the configure installation phase. */
	public void applyChanges()
	{
		// Requires setBridelinHome to have parsed server.xml first.
		m_serverXml.applyChanges();
	}


	/**
	 * @return The root Model object that is in use in the current installation.
	 */
	public InstallModel getInstallModel()
	{
		return m_parent;
	}


	//- PRIVATE MEMBERS -//

	/**
	 * This is used to default the JDK Home Value.
	 *
	 * @return String value for the java directory.
	 */
	private String learnDefaultJDKHome()
	{
		// JAVA_HOME wins. The running JVM's java.home is used only when JAVA_HOME is unset or
		// empty.
		String value = InstallerUtil.getEnv("JAVA_HOME");
		if (value == null || value.length() == 0)
		{
			value = System.getProperty("java.home", "");
		}

		// java.home often points at the jre folder inside a JDK, so that suffix is cut. For
		// example, "/opt/jdk/jre" becomes "/opt/jdk". Only an exact trailing separator plus "jre"
		// is removed.
		String badEnding = System.getProperty("file.separator") +"jre";
		if (value.endsWith(badEnding))
		{
			value = value.substring(0, value.length() - badEnding.length());
		}

		return value;
	}


	/**
	 * This method retrieves and tokenizes the template files in the app
	 * <tt>.template</tt> directories.  This is the method by which the user
	 * configuration options are applied to the directories.
	 */
	private void tokenizeTemplateFiles() throws BridelinException
	{
		m_parent.announceShowMessage("UPDATING_APP_SERVER_CONFIG", null);

		String[] templateDirs =
		{
			"/conf/.template",
			"/bin/.template",
			"/bin/init.d/.template",
			"/common/classes/.template"
		};

		// Create the directory objects so we can sanity check up front.
		File serverHome = new File(m_bridelinHome, "server-"+
									Version.getReleaseVersion());
		// Indices 1 and 2 refer to the bin and init.d entries above, so reordering templateDirs
		// breaks these paths.
		File serverBin = new File(serverHome, templateDirs[1]);
		File serverInitd = new File(serverHome, templateDirs[2]);

		// Files in the template directory(s) with weird file-modes:
		TextFile[] fileExceptions =
		{
			new TextFile(serverBin, "setenv.sh", "755"),
			new TextFile(serverBin, "setenv.bat", "755"),
			new TextFile(serverInitd, "wfs", "755")
		};

		// The general warning is shown once per run, while every failing file is still reported. A
		// failure never stops the remaining files.
		boolean errorShown = false;

		// Set the parameters for tokenizing the text files.
		Properties props = getSubstitutionProperties();

		// Substitution values are gathered before this loop, so a missing model value throws
		// before any file is replaced.
		for (int iii = 0; iii < templateDirs.length; iii++)
		{
			File templateDir = new File(serverHome, templateDirs[iii]);
			if (templateDir.exists())
			{
				// Output goes to the parent of each .template directory. For example,
				// bin/.template writes into bin.
				File targetDir = new File(templateDir, "/..");
				if (targetDir.exists() && targetDir.canWrite())
				{
					File[] files = templateDir.listFiles();
					for (int jjj = 0; jjj < files.length; jjj++)
					{
						TextFile source = null;
						for (int kkk = 0; kkk < fileExceptions.length; kkk++)
						{
							// Files listed in fileExceptions are copied with mode 755 so the
							// scripts stay executable. All other files use a plain TextFile.
							if (fileExceptions[kkk].equals(files[jjj]))
							{
								source = fileExceptions[kkk];
								break;
							}
						}

						if (source == null)
						{
							source = new TextFile(files[jjj].getAbsolutePath());
						}

						try
						{
							updateConfig(source, targetDir, props);
						}
						catch (IOException ioe)
						{
							if (!errorShown)
							{
								m_parent.announceShowWarning("UPDATING_APP_SERVER_CONFIG_ERROR", null);
								errorShown = true;
							}

							m_parent.announceShowWarning("ERROR", new String[]{ ioe.getMessage() }, null);
						}
					}
				}
				else
				{
					m_parent.announceShowWarning("ERROR_COPYING_FILE", new String[]{ templateDir.getAbsolutePath() }, null);
				}
			}
			else
			{
				m_parent.announceShowWarning("ERROR_COPYING_FILE", new String[]{ templateDir.getAbsolutePath() }, null);
			}
		}
	}

	/**
	 * Gets a Properties set with the necessary mappings.
	 *
	 * @return Properties object with the substitution properties.
	 */
	private Properties getSubstitutionProperties() throws BridelinException
	{
		Properties props = new Properties();
		// Provide the Tomcat path both in platform form and in Unix form
		String platformCatalinaHome =
												m_bridelinHome.getAbsolutePath() +
												System.getProperty("file.separator") +
												"server-"+ Version.getReleaseVersion();
		props.setProperty("Bridelin.TomcatPath", 		  platformCatalinaHome);
		// A forward-slash form of the path, for places that need Unix separators even on Windows.
		props.setProperty("Bridelin.TomcatPath.Unix",  platformCatalinaHome.replace('\\','/'));
		props.setProperty("Java.Home", 				  getJDKHome().getValue());
		// The user name is escaped because it is substituted into XML. The hex digest needs no
		// escaping.
		props.setProperty("Bridelin.AdminUser", 		  InstallerUtil.escapeXmlCharacters(getAdminUsername()));
		props.setProperty("Bridelin.AdminMD5Pass",	  getMD5DigestPasscode());
		props.setProperty("Catalina.Opts", 			  getCatalinaOptions());
		return props;
	}


	/**
	 * @param input A character string.
	 * @return A <code>String</code> that contains the hex bytes of the MD5
	 * hash.
	 */
	private String md5Digest(String input) throws InstallModelException
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The password is hashed as UTF-8 bytes, so non-ASCII characters give a
			// platform-independent digest.
			digest.update(input.getBytes("UTF8"));

			byte[] result = digest.digest();

			// Lower-case hex, for example 32 characters such as "9e10...", so that string
			// comparisons against md5Digest results match.
			return Hex.bytesToHex(result).toLowerCase();
		}
		catch (Exception e)
		{
			// The input contains the clear text password, so it is not included.
			throw new InstallModelException("TomcatInfoImpl:79",
				"Unable to MD5 Digest the passed in string", e);
		}
	}


	//- PRIVATE VARIABLES -//

	/**
	 * True iff we're running Windows
	 */
	private boolean m_isWindows = System.getProperty("os.name", "").toUpperCase().indexOf("WINDOWS") > -1;

	/**
	 * -1 means the server default is acceptable.
	 */
	private final int HEAP_SIZE_DEFAULT = -1;

	/**
	 * These paths start with "/" because they are appended directly to "wfs-<version>" and
	 * "server-<version>".
	 */
	private final String ADMIN_WEB_XML = "/webapps/xythosadmin/WEB-INF/web.xml";
	private final String MANAGER_WEB_XML = "/server/webapps/manager/WEB-INF/web.xml";

	/**
	 *
	 * This is the JDK home that the user has specified. This should point to a
	 * directory with a bin directory that contains the java executable binaries.
	 *
	 * The default is the environment variable JAVA_HOME. The user can also set
	 * this from the GUI
	 */
	private ObservableString m_JDKHome 								=  new ObservableString();

	/**
	 * A String containing the admin user name.
	 */
	private ObservableString m_adminUsername							   =  new ObservableString();

	/**
	 * This is the realm that the HTTP MD5 authentication (digest) mechanism
	 * uses to authenticate connecting clients.
	 */
	private ObservableString m_adminRealm							   =  new ObservableString();

	/**
	 * This is the MD5 digest result of the admin's password. The password is
	 * never saved in plain text. Instead this string is of the form:
	 * MD5(%admin-username% : %realm% : %admin-password%).
	 */
	private ObservableString m_MD5OfAdminPassword 					   =  new ObservableString();

	/**
	 * This represents the HTTP port. Users may set this
	 */
	private ObservableInteger m_HTTPPort										   =  new ObservableInteger();

	/**
	 * This is the shutdown port of the embedded Tomcat.
	 */
	private ObservableInteger m_iTomcatShutdownPort									=  new ObservableInteger();

	/**
	 * This represents whether or not the Bridelin WFS should be automatically
	 * reloaded.  Users may set this
	 */
	private ObservableBoolean m_autoReloadChangesFromOtherServers			   =  new ObservableBoolean();

	/**
	 * The maximum Java heap size in megabytes, or "TC_DEFAULT".
	 */
	private ObservableString m_maximumJavaHeapSize			 					   =  new ObservableString();


	/**
	 * This is the XML object that holds the contents of server.xml. This is read
	 * in the setBridelinHome method and written in update().
	 */
	private ServerXmlFile m_serverXml;


	/**
	 * This is the file reference to the destination bridelin directory
	 * @link setBridelinHome(File)
	 */
	private File m_bridelinHome;


	/**
	 * Whether the Bridelin home directory set via setBridelinHome is usable.
	 */
	private boolean m_isValidBridelinHome = false;


	/**
	 * This is a reference to the InstallModel instance that we are a part of.
	 * This is how we send notifications to the top-level.
	 */
	private InstallModel m_parent;

	private static final String DEFAULT_REALM_PREFIX = "WFSAdmin@";
	/** Default admin user name. */
	private static final String ADMIN_USERNAME_DEFAULT = "admin";
}
