/*
 * Collects the server's startup settings into one lazily created instance that the static getters
 * read. The constructor first reads JVM system properties, then, only if some setting is still
 * unset, fills the gaps from a classpath resource bundle chosen by the install name, with a
 * hard-coded default for each missing key. It then trims the values, and finally it may swap the
 * configured server address for a local interface address in the same subnet. Any failure in this
 * sequence is logged and rethrown as IllegalStateException, and no instance is cached.
 */
package com.bridelin.common.bootstrap;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.util.DatabasePasswordUtil;
import com.bridelin.util.XSSLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/** A place to put all the parameters for the startup of the server. */
public class StartupParameters
{
	public static StartupParameters getInstance()
	{
		// Locking on the class ensures that concurrent first calls build only one instance. If the
		// constructor throws, m_singleton stays null, so the next call tries the whole load again.
		synchronized(StartupParameters.class) {
			if (m_singleton == null) {
				m_singleton = new StartupParameters();
			}
		}
		return m_singleton;
	}

	/**
	 * Each getter goes through getInstance, so the first call to any of them runs the full load
	 * and can throw IllegalStateException.
	 */
	public static String getBaseDBType() {
		return getInstance().m_baseDBType;
	}

	public static String getBaseDBUserName() {
		return getInstance().m_baseDBUserName;
	}

	public static String getBaseDBPassword() {
		return getInstance().m_baseDBPassword;
	}

 	public static String getBaseJDBCConnectionURL() {
		return getInstance().m_baseJDBCConnectionURL;
	}

	public static String getBaseJDBCDriverClassName() {
		return getInstance().m_baseJDBCDriverClassName;
	}

	public static String getInstall() {
		return getInstance().m_install;
	}

	public static String getLicense() {
		return getInstance().m_license;
	}

	public static String getServerGroupName() {
		return getInstance().m_serverGroupName;
	}

	public static String getServerIPAddress() {
		return getInstance().m_serverIPAddress;
	}

	/**
	 * Returns -1 when neither the system property nor the bundle gave a port in the range 1 to
	 * 65535.
	 */
	public static int getServerInternalAdminPort() {
		return getInstance().m_serverInternalAdminPort;
	}

	public static String getServerNetmask() {
		return getInstance().m_serverNetmask;
	}

	public static String getPreferredWebAppName() {
		return getInstance().m_preferredWebAppName;
	}

	public static boolean getIsTrustOtherWebApps() {
		return getInstance().m_trustOtherWebApps;
	}

	/**
	 * Unboxes the Integer. This cannot be null here: a null from the system property forces the
	 * file step, which always assigns either a parsed value or the default.
	 */
	public static int getServerLockPortNumber() {
		return getInstance().m_serverLockPortNumber;
	}

	private StartupParameters()
	{
		try {
			// Order matters. Reading system properties first lets them win, because the file step
			// fills only fields that are still null or -1.
			loadStartupParametersFromCommand();
			loadStartupParametersFromFile();
			// Trimming runs after both loads because it calls trim on fields that only the file
			// step may fill. Only the driver name and the preferred app name are allowed to remain
			// null at this point.
			trimStartupParameters();
			// Runs last so that InetAddress parsing sees trimmed address and mask strings.
			resolveAdminIPAddress();
		} catch (Exception e) {
			XSSLog.logException(0, "StartupParameters:128", "StartupParameters failed to load", e);
			throw new IllegalStateException("StartupParameters failed to load: " + e.toString(), e);
		}
	}

	/** Replaces the configured address with a local interface address in the same subnet, if one exists. */
	private void resolveAdminIPAddress() {
		if ((m_serverNetmask == null) || m_serverNetmask.equals("255.255.255.255") || (m_serverIPAddress == null)) {
			return;
		}
		try {
			byte[] ip = InetAddress.getByName(m_serverIPAddress).getAddress();
			byte[] mask = InetAddress.getByName(m_serverNetmask).getAddress();
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface obj = nis.nextElement();
				Enumeration<InetAddress> ias = obj.getInetAddresses();
				while (ias.hasMoreElements()) {
					InetAddress ia = ias.nextElement();
					byte[] canidate = ia.getAddress();
					boolean l_matched = true;
					// Compares only as many bytes as the shortest of the three arrays, so a
					// 16-byte candidate is checked against just the 4 bytes of an IPv4 address and
					// mask.
					for(int i = 0; i < ip.length && i < mask.length && i < canidate.length; i++) {
						if( (ip[i]&mask[i])!=(canidate[i]&mask[i]) ) {
							l_matched = false;
							break;
						}
					}
					if (l_matched) {
						m_serverIPAddress = ia.getHostAddress();
						XSSLog.log(1, "StartupParameters:169", "Dynamically configured admin address as '"+m_serverIPAddress+"'.");
					}
				}
			}
		}
		catch (Throwable l_exception) {
			// Catching Throwable means a failure keeps the configured address and does not stop
			// startup.
			XSSLog.logException(0, "StartupParameters:179", "Unable to dynamically configure admin address.", l_exception);
		}
	}

	private void loadStartupParametersFromCommand()
	{
		// Without the property the install is "default", which selects the plain bridelin bundle
		// later.
		m_install = System.getProperty("Bridelin.Install");
		if (m_install == null) m_install = "default";

		m_serverGroupName = System.getProperty("Bridelin.ServerGroup");
		m_baseDBType = System.getProperty("Bridelin.BaseDBType");
		m_baseDBUserName = System.getProperty("Bridelin.BaseDBUserName");

		// The encrypted hex form is tried first. If decrypting it fails, the value is cleared so
		// that the plain Bridelin.BaseDBPassword property can be used instead.
		m_baseDBPassword = System.getProperty("Bridelin.BaseSafeDBPassword");
		if (m_baseDBPassword != null) {
			try {
				m_baseDBPassword = DatabasePasswordUtil.decryptHexPassword(m_baseDBPassword);
			}
			catch (Exception l_e) {
				m_baseDBPassword = null;
				XSSLog.logException(0, "StartupParameters:200", "Error in system property Bridelin.BaseSafeDBPassword: " + l_e.toString(), l_e);
			}
		
		}

		if (m_baseDBPassword == null) {
			m_baseDBPassword = System.getProperty("Bridelin.BaseDBPassword");
		}
		
		m_baseJDBCConnectionURL = System.getProperty("Bridelin.BaseJDBCConnectionURL");
		m_serverIPAddress = System.getProperty("Bridelin.ServerIPAddress");
		m_serverNetmask = System.getProperty("Bridelin.ServerNetmask");
		m_baseJDBCDriverClassName = System.getProperty("Bridelin.BaseJDBCDriverName");
		m_preferredWebAppName = System.getProperty("Bridelin.PreferredAppModule");

		String l_trustOtherAppsString = System.getProperty("Bridelin.TrustOtherApps");
		if (l_trustOtherAppsString != null) {
			l_trustOtherAppsString = l_trustOtherAppsString.trim();
		}

		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// gives false.
		m_trustOtherWebApps = Boolean.valueOf(l_trustOtherAppsString);
		m_license = System.getProperty("Bridelin.License");

		// Integer.getInteger returns null when the property is absent or not a decimal number, and
		// that null tells the file step to supply the port.
		m_serverLockPortNumber = Integer.getInteger(BridelinPropertiesFile.SERVER_LOCK_PORT_NUMBER);
		// -1 marks the admin port as unset, the same sentinel the file step checks and falls back
		// to.
		m_serverInternalAdminPort = Integer.getInteger("Bridelin.ServerInternalAdminPort",-1);
	}
	
	private void trimStartupParameters()
	{
		m_install = m_install.trim();
		m_baseDBUserName = m_baseDBUserName.trim();
		m_baseDBPassword = m_baseDBPassword.trim();
		m_baseDBType = m_baseDBType.trim();
		m_baseJDBCConnectionURL = m_baseJDBCConnectionURL.trim();
		if (m_baseJDBCDriverClassName != null) m_baseJDBCDriverClassName = m_baseJDBCDriverClassName.trim();
		m_serverIPAddress = m_serverIPAddress.trim();
		m_serverNetmask = m_serverNetmask.trim();
		m_license = m_license.trim();
		if (m_preferredWebAppName != null) m_preferredWebAppName = m_preferredWebAppName.trim();
	}
	
	private void loadStartupParametersFromFile()
	{	
		// The bundle is read only when at least one setting is unset. The install name is not in
		// this test because it was already defaulted.
		if (   m_serverGroupName == null 
			|| m_baseDBUserName == null
			|| m_baseDBPassword == null 
			|| m_baseDBType == null 
			|| m_baseJDBCConnectionURL == null
			|| m_serverIPAddress == null
			|| m_serverNetmask == null 
			|| m_baseJDBCDriverClassName == null
			|| m_preferredWebAppName == null
			|| m_trustOtherWebApps == null
			|| m_license == null 
			|| m_serverLockPortNumber == null
			|| m_serverInternalAdminPort == -1)
			{

			String l_bundleName;

			// load the properties file
					
			ResourceBundle l_systemProp = null;

			//
			// compute the property file to load
			//

			if (m_install != null && ! m_install.equals("default")) {
				// A named install reads its own bundle, for example install "qa" reads
				// bridelin_qa.properties, while "default" reads bridelin.properties.
				l_bundleName = "bridelin_" + m_install;
			}
			else {
				l_bundleName = "bridelin";
			}

			//
			// Load the properties.  First try the context class loader, then this class's loader
			//
			
			try {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				// A null context loader falls back to getBundle's caller-based lookup. Otherwise
				// the bundle is searched through the thread's context loader first.
				l_systemProp = cl == null ? ResourceBundle.getBundle(l_bundleName, Locale.getDefault()) : ResourceBundle.getBundle(l_bundleName, Locale.getDefault(), cl);
				
			}
			catch (MissingResourceException l_mre) {
				try {
					ClassLoader cl = getClass().getClassLoader();
					l_systemProp = cl == null ? ResourceBundle.getBundle(l_bundleName, Locale.getDefault()) : ResourceBundle.getBundle(l_bundleName, Locale.getDefault(), cl);
				}
				catch (MissingResourceException l_mre2) {
					XSSLog.logException(0, "StartupParameters:258", "Can't load properties file ("+l_bundleName+".properties) from classpath", l_mre2);
					// Rethrowing makes the constructor wrap this in IllegalStateException, so a
					// missing bundle stops startup instead of using defaults.
					throw l_mre2;
				}
			}

			//
			// tease out the specific parameters
			//
					
			if (m_serverGroupName == null) {
				try {
					// Each key below follows the same pattern: use the bundle value if present,
					// otherwise a fixed default.
					m_serverGroupName = l_systemProp.getString("Bridelin.ServerGroup");
				}
				catch (MissingResourceException l_mre) {m_serverGroupName="default";}
			}

			if (m_baseDBUserName == null) {
				try {
					m_baseDBUserName = l_systemProp.getString("Bridelin.BaseDBUserName");
				}
				catch (MissingResourceException l_mre) {m_baseDBUserName="bridelin";}
			}

			if (m_baseDBPassword == null) {
				try {
					// The encrypted key is tried before the plain one, mirroring the order used
					// for system properties.
					m_baseDBPassword = l_systemProp.getString("Bridelin.BaseSafeDBPassword");
						// we found Bridelin.BaseSafeDBPassword.  It needs to be decrypted

						if (m_baseDBPassword != null) {
							try {
								m_baseDBPassword = DatabasePasswordUtil.decryptHexPassword(m_baseDBPassword);
							}
							catch (Exception l_e) {
								XSSLog.logException(0, "StartupParameters:285", "Error in bridelin.properties, key Bridelin.BaseSafeDBPassword", l_e);
							}
						}
					}
				catch (MissingResourceException l_mve) {
					// Clearing the field lets the plain Bridelin.BaseDBPassword key, or the default,
					// be used next.
					m_baseDBPassword = null;
				}

			}
			
			// Reached when neither the system property nor the encrypted bundle key gave a
			// password. "bridelin" is the last fallback.
			if (m_baseDBPassword == null) {
				try {
					m_baseDBPassword = l_systemProp.getString("Bridelin.BaseDBPassword");
				}
				catch (MissingResourceException l_mre) {m_baseDBPassword="bridelin";}
			}

			if (m_baseDBType == null) {
				try {
					m_baseDBType = l_systemProp.getString("Bridelin.BaseDBType");
				}
				catch (MissingResourceException l_mre) {m_baseDBType = InstallerUtil.getDatabaseTypeName(0);}
			}

			if (m_baseJDBCConnectionURL == null) {
				try {
					m_baseJDBCConnectionURL = l_systemProp.getString("Bridelin.BaseJDBCConnectionURL");
				}
				catch (MissingResourceException l_mre) {m_baseJDBCConnectionURL = "jdbc:postgresql://<hostname>:5432:<database>";}
			}

			if (m_serverIPAddress == null) {
				try {
					m_serverIPAddress = l_systemProp.getString("Bridelin.ServerIPAddress");
				}
				catch (MissingResourceException l_mre) {m_serverIPAddress = "127.0.0.1";}
			}

			if (m_serverNetmask == null) {
				try {
					m_serverNetmask = l_systemProp.getString("Bridelin.ServerNetmask");
				}
				catch (MissingResourceException l_mre) {m_serverNetmask = "255.255.255.255";}
			}

			if (m_baseJDBCDriverClassName == null) {
				try {
					m_baseJDBCDriverClassName = l_systemProp.getString("Bridelin.BaseJDBCDriverName");
				}
				catch (MissingResourceException l_mre) {m_baseJDBCDriverClassName = "";};
			}

			if (m_license == null) {
				try {
					m_license = l_systemProp.getString("Bridelin.License");
				}
				catch (MissingResourceException l_mre) {m_license="";}
			}

			if (m_preferredWebAppName == null) {
				try {
					m_preferredWebAppName = l_systemProp.getString("Bridelin.PreferredAppModule");
				}
				catch (MissingResourceException l_mre) {m_preferredWebAppName = null;}
			}

			if (m_trustOtherWebApps == null) {
				try {
					// Reads the system property again rather than the bundle, using the same
					// trim-then-valueOf rule as the command step.
					String l_trustOtherAppsString = System.getProperty("Bridelin.TrustOtherApps");
					if (l_trustOtherAppsString != null) {
						l_trustOtherAppsString = l_trustOtherAppsString.trim();
					}
					m_trustOtherWebApps = Boolean.valueOf(l_trustOtherAppsString);
				}
				catch (MissingResourceException l_mre) {m_trustOtherWebApps = false;}
			}

			if (m_serverLockPortNumber == null) {
				try {
					String l_value = l_systemProp.getString(BridelinPropertiesFile.SERVER_LOCK_PORT_NUMBER);
					m_serverLockPortNumber = Integer.valueOf(l_value);
					// Valid ports are 1 to 65535. For example, "70000" parses but is logged and
					// replaced by the default, and "abc" goes to the NumberFormatException branch
					// with the same default.
					if (m_serverLockPortNumber.intValue() <= 0 || m_serverLockPortNumber.intValue() > 65535) {
						XSSLog.log(0, "StartupParameters:410", "Error in bridelin.properties, value Bridelin.ServerLockPort=" + m_serverLockPortNumber + " is out of range.");
						m_serverLockPortNumber = BridelinPropertiesFile.DEFAULT_SERVER_LOCK_PORT_NUMBER;
					}
				}
				catch (NumberFormatException l_nfe) {
					m_serverLockPortNumber = BridelinPropertiesFile.DEFAULT_SERVER_LOCK_PORT_NUMBER;
				}
				catch (MissingResourceException l_mre) {
					m_serverLockPortNumber = BridelinPropertiesFile.DEFAULT_SERVER_LOCK_PORT_NUMBER;
				}
			}

			if (m_serverInternalAdminPort == -1) {
				try {
					String l_value = l_systemProp.getString("Bridelin.ServerInternalAdminPort");
					// A blank value counts as unset. For example, "8443" becomes 8443, "0" is
					// logged and reset to -1, and "   " goes straight to -1.
					if (StringUtils.isNotBlank(l_value)) {
						m_serverInternalAdminPort = Integer.valueOf(l_value);
						if (m_serverInternalAdminPort <= 0 || m_serverInternalAdminPort > 65535) {
							XSSLog.log(0, "StartupParameters:427", "Error in bridelin.properties, value Bridelin.ServerInternalAdminPort="+m_serverInternalAdminPort + " is out of range.");
							m_serverInternalAdminPort = -1;
						}
					} else {
						m_serverInternalAdminPort = -1;
					}
				} catch (NumberFormatException l_nfe) {
					m_serverInternalAdminPort = -1;
				} catch (MissingResourceException l_mre) {
					m_serverInternalAdminPort = -1;
				}
			}
		}
	}

	//-----------------Member Variables-----------------\\

	/** The IP Address the server will be bound to **/
	private String m_serverIPAddress;

	/** The NetMask of the IP Address **/
	private String m_serverNetmask;

	/** The name of the install **/
	private String m_install;
	
	/** The name of the server group **/
	private String m_serverGroupName;

	/** The User's license for Bridelin **/
	private String m_license;

	/** The username used to connect to the database **/
	private String m_baseDBUserName;

	/** The password needed to connect to the database **/
	private String m_baseDBPassword;

	/** The database type (Postgres, Oracle, etc) **/
	private String m_baseDBType;

	/** Specify the JDBC connection URL **/
	private String m_baseJDBCConnectionURL;

	/** Specify the JDBC Driver's class name **/
	private String m_baseJDBCDriverClassName;

	/** The preferred WebApp module **/
	private String m_preferredWebAppName;

	/** Whether other WebApps are trusted **/
	private Boolean m_trustOtherWebApps;
	
	/** The server lock port **/
	private Integer m_serverLockPortNumber;

	/** The internal port to bind the admin ui port to **/
	private int m_serverInternalAdminPort = -1;
	
	//-----------------SINGLETON STUFF-------------------\\
	static {
		// Runs once at class initialization and passes this class's identifier string to
		// ClassVersionCache.addClass.
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/bootstrap/StartupParameters.java#30 $" );
	}
	/**
	 * Written only inside getInstance under the class lock; it stays null until a constructor call
	 * completes.
	 */
	private static StartupParameters m_singleton =null;
}
