package com.bridelin.installer.engine;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * @see BundledServer
 * @see InstallModel
 */
public class TomcatInfoImpl implements BundledServer
{

	public TomcatInfoImpl(InstallModel p_parent)
	{
		m_parent=p_parent;
		// JAVA_HOME wins over the running JVM's java.home; see learnDefaultJDKHome().
		getJDKHome().setValue(learnDefaultJDKHome());
		try
		{
			// The default realm embeds the host name, e.g. "WFSAdmin@myhost"; an empty password is
			// digested so isAdminPasswordBlank() reports true until a real one is set. A digest
			// failure is ignored, leaving the credentials unset.
			setAdminCredentialsTextPassword(DEFAULT_REALM_PREFIX+InstallerUtil.getHostName(),ADMIN_USERNAME_DEFAULT,"");
		} catch(InstallModelException l_ime){}
		getMaximumJavaHeapSize().setValue("TC_DEFAULT");
	} //ctor

	/* Points this object at a Bridelin home and reads the port settings
	 * from its server.xml.
	 */
	public void setBridelinHome(File p_bridelinHome) throws FileNotFoundException
	{
		m_bridelinHome=p_bridelinHome;
		m_isValidBridelinHome=true;

		/* Read the Tomcat conf/server.xml; if it is missing, copy it from conf/.default first.
		 */
		File l_serverXml = new File(m_bridelinHome,InstallerUtil.getTomcatBaseDir()+"/conf/server.xml");
		boolean l_isDefault=false;
		// A missing server.xml is restored from conf/.default, and only that freshly copied file
		// is eligible for the Windows port change below, so a user's existing port is never
		// rewritten.
		if(!l_serverXml.exists())
		{
			TextFile l_defaultServerXml = new TextFile(m_bridelinHome,InstallerUtil.getTomcatBaseDir()+"/conf/.default/server.xml");
			try
			{
				l_defaultServerXml.copyTo(l_serverXml);
				l_isDefault=true;
			} catch(IOException l_ioe)
			{
				// The home is marked invalid before throwing so a later update() refuses to run
				// against it.
				m_isValidBridelinHome=false;
				throw new FileNotFoundException(l_ioe.getMessage());
			}
		}
		m_serverXml = new ServerXmlFile(l_serverXml,this);

		/*
		 * On Windows, a freshly copied default server.xml is switched from port 8080 to port 80.
		 */
		if(l_isDefault && m_isWindows && m_serverXml.getPrimaryHttpPort()==8080)
		{
			m_serverXml.changePrimaryHttpPort(8080,80);
		}

		m_HTTPPort.setValue(m_serverXml.getPrimaryHttpPort());
		m_iTomcatShutdownPort.setValue(m_serverXml.getShutdownPort());
		m_autoReloadChangesFromOtherServers.setValue(m_serverXml.isRemoteAdminEnabled());
	} //void setBridelinHome(File p_bridelinHome) throws FileNotFoundException


	public File getBridelinHome()
		{return m_bridelinHome;}


	public ObservableString getJDKHome()
		{return m_JDKHome;}


	public boolean isAdminPasswordBlank() throws NoValueException,InstallModelException
	{
		// A blank password digests "username:realm:" with nothing after the last colon, so
		// comparing against that digest detects an empty password without storing clear text.
		String l_blank = md5Digest(m_adminUsername.getValue()+":"+m_adminRealm.getValue()+":");
		return l_blank.equals(m_MD5OfAdminPassword.getValue());
	}//boolean isAdminPasswordBlank()


	/*
	 * Sets the admin credentials from an already computed MD5 digest.
	 */
	public void setAdminCredentialsMD5Digest(String p_adminRealm,String p_adminUsername,String p_MD5Digest)
	{
		m_MD5OfAdminPassword.setValue(p_MD5Digest);
		m_adminRealm.setValue(p_adminRealm);
		m_adminUsername.setValue(p_adminUsername);
	}//void setAdminCredentialsMD5Digest(String p_adminRealm,String p_adminUsername,String p_MD5Digest)


	/*
	 * Stores the MD5 digest of "username:realm:password" as the admin password.
	 */
	public void setAdminCredentialsTextPassword(String p_adminRealm,String p_adminUsername,String p_clearTextPassword) throws InstallModelException
	{
		// The digest input is "username:realm:password", the HTTP Digest HA1 form; update()
		// switches the Tomcat Manager to DIGEST auth and writes this realm into both web.xml
		// files, so realm or username changes must go through here to keep the stored digest
		// consistent.
		m_MD5OfAdminPassword.setValue(md5Digest(p_adminUsername+":"+p_adminRealm+":"+p_clearTextPassword));
		m_adminRealm.setValue(p_adminRealm);
		m_adminUsername.setValue(p_adminUsername);
	}//void setAdminCredentialsTextPassword(String p_adminRealm,String p_adminUsername,String p_clearTextPassword)


	public ObservableInteger getHTTPPort()
		{return m_HTTPPort;}


	public ObservableInteger getShutdownPort()
		{return m_iTomcatShutdownPort;}


	public ObservableBoolean getAutoReloadOfChanges()
		{return m_autoReloadChangesFromOtherServers;}


	public ObservableString getMaximumJavaHeapSize()
		{return m_maximumJavaHeapSize;}


	public String getAdminUsername() throws NoValueException
		{return m_adminUsername.getValue();}


	public String getAdminRealm() throws NoValueException
		{return m_adminRealm.getValue();}


	public String getMD5DigestPasscode() throws NoValueException
		{return m_MD5OfAdminPassword.getValue();}


	public void update() throws BridelinException
	{
		// setBridelinHome() must have succeeded first; otherwise no template or web.xml is touched.
		if(!m_isValidBridelinHome)
			throw new NotReadyException("TomcatInfoImpl:184","This location is not a valid Bridelin WFS distribution: "+m_bridelinHome.getAbsolutePath());

		/* First of all, rewrite the files from the template directories */
		tokenizeTemplateFiles();

		try
		{
			/* Drop the WebUI context from server.xml when the WebUI is turned off */
			ServerXmlFile l_serverXml=m_serverXml;
			// Normally set by setBridelinHome(); this fallback reads the file directly when no
			// server.xml has been loaded yet.
			if(l_serverXml==null)
			{ /* server.xml has not been read yet, so read it now */
				l_serverXml=new ServerXmlFile(new File(m_bridelinHome,InstallerUtil.getTomcatBaseDir()+"/conf/server.xml"),this);
			}
			if(!((InstallModelImpl)getInstallModel()).isWebUIParameterOn())
				l_serverXml.removeWebuiContext();
			l_serverXml.update();

			/*
			 * Adjust authentication REALM in web.xml of xythosadmin application.
			 */
			WebXmlFile l_adminWebXml=new WebXmlFile(new File(m_bridelinHome,InstallerUtil.getWfsBaseDir()+ADMIN_WEB_XML));
			// getAdminRealm() throws NoValueException if no credentials were ever set.
			l_adminWebXml.setAuthRealm(getAdminRealm());
			// Files are rewritten only when a setter actually changed them.
			if(l_adminWebXml.hasChanged())
				l_adminWebXml.update();

			/*
			 * Adjust authentication REALM in web.xml of Tomcat Manager application.
			 */
			WebXmlFile l_managerWebXml=new WebXmlFile(new File(m_bridelinHome,InstallerUtil.getTomcatBaseDir()+MANAGER_WEB_XML));
			l_managerWebXml.setAuthRealm(getAdminRealm());
			l_managerWebXml.setRoleName("admin");
			l_managerWebXml.setAuthMethod("DIGEST");
			if(l_managerWebXml.hasChanged())
				l_managerWebXml.update();
		} //try
		catch(FileNotFoundException l_fnfe)
		{
			throw new InstallModelException("TomcatInfo:158","CONFIG_TOMCAT",l_fnfe);
		} catch(IOException l_ioe)
		{
			throw new InstallModelException("TomcatInfo:115","CONFIG_TOMCAT",l_ioe);
		}
	} //void update() throws BridelinException


	/**
	 * Create an updated configuration file in a specified directory using a collection of substitution parameters.  This
	 * will replace the old file, but make a backup first (moving it to a file of the same
	 * name with ".old" appended to the end).
	 *
	 * @param p_source TextFile A template token substitute-able TextFile.
	 * @param p_targetDir File A File object. This must be a directory that exists on the file system.
	 * @param p_props Properties A properties object containing the tokens and replacement values.
	 */
	public static void updateConfig(TextFile p_source,File p_targetDir,Properties p_props) throws IOException
	{
		TextFile l_dest;
		File l_destOld;
		String l_name;


		l_name = p_source.getName();
		l_dest = new TextFile(p_targetDir.getAbsolutePath(), l_name);

		l_destOld = new File(l_dest.getAbsolutePath()+".old");

		// keep a backup of the existing file
		if(l_dest.exists())
		{
			// Any previous ".old" backup is discarded, so only one generation of backup is kept;
			// return values of delete and rename are not checked.
			l_destOld.delete();
			l_dest.renameTo(l_destOld);
		}

		p_source.copyTo(l_dest);
		// Tokens are replaced in the copied file, leaving the template itself untouched for the
		// next run.
		l_dest.replaceTokens(p_props);
	} //void updateConfig(TextFile p_source,File p_targetDir,Properties p_props) throws IOException


	public void parseCatalinaOptions(String p_catalinaOpts)
	{
		int l_size = HEAP_SIZE_DEFAULT;
		int l_Xmx = -1;

		// Only the first "-Xmx" is read, and only a megabyte value is accepted: "-Xmx512m -server"
		// gives 512, while "-Xmx2g" finds no "m" right after the number and the text up to a later
		// "m" fails to parse, so the default is kept.
		if((p_catalinaOpts!=null)&&(( l_Xmx=p_catalinaOpts.indexOf("-Xmx") )>-1))
		{  // we found an [-Xmx] heap flag
			p_catalinaOpts = p_catalinaOpts.substring(l_Xmx + 4);
			int l_m = p_catalinaOpts.indexOf("m");

			if (l_m > -1)
			{  // we found an [m]egabyte flag
				try
				{
					// A parse failure leaves l_size at HEAP_SIZE_DEFAULT, so the heap setting
					// falls back to "TC_DEFAULT".
					l_size = Integer.parseInt(p_catalinaOpts.substring(0, l_m));
				} catch (NumberFormatException l_nfe)
				{} // swallow this as we leave l_size=-1 to stay with the default
			} //end if
		} //end if

		/* we found no usable [-Xmx] so leave l_size=HEAP_SIZE_DEFAULT (-1) to stay with the default */
		if(l_size==HEAP_SIZE_DEFAULT)
		{
			getMaximumJavaHeapSize().setValue("TC_DEFAULT");
		}
		else
		{
			getMaximumJavaHeapSize().setValue(""+l_size);
		}
	} //void parseCatalinaOptions(String p_catalinaOpts)


	public String getCatalinaOptions() throws NoValueException
	{
		String l_javaHeapSize=getMaximumJavaHeapSize().getValue();

		// "TC_DEFAULT" is the marker shared with parseCatalinaOptions() and the constructor; any
		// other value is assumed to be a megabyte count, e.g. "1024" gives "-Xmx1024m".
		if(l_javaHeapSize.equals("TC_DEFAULT"))
		{ /* no heap option, Tomcat's default heap size applies */
			return "";
		}

		return "-Xmx"+l_javaHeapSize+"m";
	}//String getCatalinaOptions()


	public void applyChanges()
	{
		m_serverXml.applyChanges();
	} //void applyChanges()


	public InstallModel getInstallModel()
		{return m_parent;}


	private String learnDefaultJDKHome()
	{
		String l_defaultJavaHome = InstallerUtil.getEnv("JAVA_HOME");
		if (l_defaultJavaHome == null || l_defaultJavaHome.length()==0)
			l_defaultJavaHome = System.getProperty("java.home","");

		String l_commonMistake = System.getProperty("file.separator") + "jre";

		// A java.home ending in "/jre" (or "\jre") points inside a JDK, so the suffix is stripped,
		// e.g. "/opt/jdk/jre" becomes "/opt/jdk".
		if ( l_defaultJavaHome.endsWith(l_commonMistake) )
		{
			l_defaultJavaHome = l_defaultJavaHome.substring(0,l_defaultJavaHome.length() - l_commonMistake.length());
		}
		return l_defaultJavaHome;
	} //learnDefaultJDKHome()


	/**
	 * loops thru all templates, looks for tokens to replace and parses them out (using updateConfig(), above)
	 *
	 * @exception BridelinException
	 */
	private void tokenizeTemplateFiles() throws BridelinException
	{
		File l_targetDir;
		m_parent.announceShowMessage("UPDATING_APP_SERVER_CONFIG", null);

		// replacements all take place in these folders.
		final String [] k_templateDirs = {
			"/conf/.template",
			"/bin/.template",
			"/bin/init.d/.template",
			"/classes/.template"

		};

		File l_serverHome = new File(m_bridelinHome,InstallerUtil.getTomcatBaseDir());
		File l_serverBin = new File(l_serverHome,k_templateDirs[1]);
		File l_serverInitd = new File(l_serverHome,k_templateDirs[2]);
		// templates that are written with 755 permissions
		TextFile l_specialPerms[] = {
			new TextFile(l_serverBin,"setenv.sh","755"),
			new TextFile(l_serverBin,"setenv.bat","755"),
			new TextFile(l_serverInitd,"wfs","755"),
		};
		boolean l_errorShown = false;
		Properties l_props = getSubstitutionProperties();

		for (int i=0 ; i<k_templateDirs.length ; i++)
		{
			File l_templateDir = new File(l_serverHome,k_templateDirs[i]);

			if(l_templateDir.exists())
			{
				// the tokenized files are written into the parent directory of the .template folder
				l_targetDir = new File(l_templateDir,"/..");
				if(l_targetDir.exists() && l_targetDir.canWrite())
				{
					File [] l_files = l_templateDir.listFiles();
					for (int j = 0; j < l_files.length; j++)
					{
						TextFile l_source = null;
						for (int k = 0;k< l_specialPerms.length;k++)
						{
							// Matching one of these entries carries its "755" mode into the copy;
							// all other templates use the TextFile default.
							if(l_specialPerms[k].equals(l_files[j]))
							{
								l_source = l_specialPerms[k];
								break;
							}
						}
						if(l_source==null)
						l_source = new TextFile(l_files[j].getAbsolutePath());
						try
						{
							updateConfig(l_source, l_targetDir, l_props);
						} catch (IOException l_ioe)
						{
							// A single summary warning is shown per run, followed by one detail
							// warning per failed file, and the loop continues with the remaining
							// files.
							if (!l_errorShown ) // show this message only once
							{
								m_parent.announceShowWarning("UPDATING_APP_SERVER_CONFIG_ERROR",null);
								l_errorShown = true;
							}
							m_parent.announceShowWarning("ERROR",new String[] { l_ioe.getMessage() },null);
						}
					} //end -- copy each template file
				} //end if -- found a target directory that exists
				else
				{
					m_parent.announceShowWarning("ERROR_COPYING_FILE", new String[] { l_templateDir.getAbsolutePath() }, null);
				}
			} //end if -- found a template directory
			else
			{
				m_parent.announceShowWarning("ERROR_COPYING_FILE", new String[] { l_templateDir.getAbsolutePath() }, null);
			}
		} //end for -- copy each template directory

	} //void tokenizeTemplateFiles() throws BridelinException


	/**
	 * Builds the tokens and replacement values used when tokenizing the template files.
	 *
	 * @return Properties The tokens and their replacement values.
	 */
	private Properties getSubstitutionProperties()
		throws BridelinException
	{
		Properties l_props = new Properties();
		String l_platformCatalinaHome = m_bridelinHome.getAbsolutePath()+System.getProperty("file.separator")+InstallerUtil.getTomcatBaseDir();

		l_props.setProperty("Bridelin.Home", m_bridelinHome.getAbsolutePath());
		l_props.setProperty("Bridelin.Version", HotfixVersion.getReleaseVersion() );
		l_props.setProperty("Bridelin.TomcatPath", l_platformCatalinaHome);
		// Forward-slash form of the Tomcat path for shell scripts, e.g. "C:\wfs\tomcat" becomes
		// "C:/wfs/tomcat".
		l_props.setProperty("Bridelin.TomcatPath.Unix", l_platformCatalinaHome.replace('\\', '/'));
		l_props.setProperty("Java.Home", getJDKHome().getValue());

		// admin user credentials
		l_props.setProperty("Bridelin.AdminUser", InstallerUtil.escapeXmlCharacters(getAdminUsername()));
		l_props.setProperty("Bridelin.AdminMD5Pass", getMD5DigestPasscode());

		l_props.setProperty("Catalina.Opts", getCatalinaOptions());
		return l_props;
	}


	/**
	 * One-way MD5 digest of String p_in.
	 * @param p_in The String that needs to be digested.
	 * @return String The MD5 digest of p_in, represented in lower case hexadecimal.
	 */
	private String md5Digest(String p_in) throws InstallModelException
	{
		try
		{
			MessageDigest l_digest = MessageDigest.getInstance("MD5");
			l_digest.update(p_in.getBytes(StandardCharsets.UTF_8));
			byte l_result[] = l_digest.digest();
			// Lowercase hex matches the form compared in isAdminPasswordBlank().
			return Hex.bytesToHex(l_result).toLowerCase();
		}
		catch(Exception l_e)
		{
			throw new InstallModelException("TomcatInfoImpl:79","Unable to MD5 Digest the passed in string",l_e);
		}
	} //String md5Digest(String p_in)


		/**
		 * Evaluated once per instance from the os.name property; any name containing "WINDOWS",
		 * case-insensitively, counts.
		 */
		private boolean m_isWindows = System.getProperty("os.name","").toUpperCase().indexOf("WINDOWS")>-1;

		private static final int HEAP_SIZE_DEFAULT=-1;

		private static final String ADMIN_WEB_XML="/webapps/xythosadmin/WEB-INF/web.xml";
		private static final String MANAGER_WEB_XML="/webapps/manager/WEB-INF/web.xml";

		private ObservableString m_JDKHome = new ObservableString();

		private ObservableString m_adminUsername = new ObservableString();
		private ObservableString m_adminRealm = new ObservableString();
		private ObservableString m_MD5OfAdminPassword = new ObservableString();

		private ObservableInteger m_HTTPPort = new ObservableInteger();
		/* read from server.xml */
		private ObservableInteger m_iTomcatShutdownPort=new ObservableInteger();

		private ObservableBoolean m_autoReloadChangesFromOtherServers = new ObservableBoolean();

		private ObservableString m_maximumJavaHeapSize = new ObservableString();

		private File m_bridelinHome;
		private boolean m_isValidBridelinHome=false;

		private InstallModel m_parent;
		private ServerXmlFile m_serverXml;

		private static final String DEFAULT_REALM_PREFIX="WFSAdmin@";
		private static final String ADMIN_USERNAME_DEFAULT="admin";


	static //class static initializer
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/engine/TomcatInfoImpl.java#12 $");
	}
} //public class TomcatInfoImpl implements BundledServer
