/*
 * Assembles the deployable enterprise archive for an external application server from the bundled
 * server tree. createEARFile first writes bridelin.properties and then picks an archive variant by
 * EAR type. It adds the supporting jars and classes and fills application.xml from its template.
 * It makes edited copies of the admin and ROOT web.xml files, builds each web module as a WAR
 * against one shared class path, and finally writes the EAR. createBridelinPortletWAR builds a
 * separate portlet WAR from the same tree. The getters hand out the observable settings these
 * builds read, and all of them have defaults.
 */
package com.bridelin.installer;

import com.bridelin.Version;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.installer.util.j2ee.BEA81EarFile;
import com.bridelin.installer.util.j2ee.EarFile;
import com.bridelin.installer.util.j2ee.JBoss4EarFile;
import com.bridelin.installer.util.j2ee.WAS51EarFile;
import com.bridelin.installer.util.j2ee.WarFile;
import com.bridelin.installer.util.j2ee.WarOnlyEarFile;
import com.bridelin.installer.util.xml.WebXmlFile;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.J2EEServer;
import com.bridelin.util.TextFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class J2EEServerImpl implements J2EEServer
{
   /**
    * Values of the include-portlet flag; createEARFile tests only for INCLUDE_PORTLET_WAR.
    */
   private static final int DO_NOT_INCLUDE_PORTLET_WAR=0;
   private static final int INCLUDE_PORTLET_WAR=1;
   public J2EEServerImpl(InstallModel p_model)
   {
      m_model =p_model;
   } // END INITIALIZER: J2EEServerImpl
   public ObservableString getWebDAVContext()
   {
      return m_davContext;
   }
   public ObservableInteger getEARType ()
   {
      return m_earType;
   }
   public ObservableString getAdminRole ()
   {
      return m_adminRole;
   }
   public ObservableString getAdminRealmName()
   {
      return m_adminRealmName;
   }
   public ObservableString getAdminAuthMethod()
   {
	   return m_adminAuthMethod;
   }
   public ObservableInteger getIncludePortletWAR()
   {
	   return m_includePortletWAR;
   }
   public void createEARFile()
       throws IOException, InstallModelException, NoValueException
   {
      // Example: release 6.0 gives <bridelinHome>/wfs-6.0.
      File l_wfsDir = new File(m_model.getBundledServer().getBridelinHome().getAbsolutePath(), "wfs-"+Version.getReleaseVersion());
   	   File l_webappDir = new File(l_wfsDir, "webapps");
   	   File l_j2eeDir = new File(l_wfsDir, "j2ee");
      // bridelin.properties sits beside the wfs directory, not inside it.
      File l_bridelinProps = new File(l_wfsDir.getParentFile(), "bridelin.properties");
	   try
	   {
		   // The properties file has to exist before the build, because it is added below as a
		   // supporting class.
		   BridelinPropertiesFile.writeToFileForInstaller(m_model, l_bridelinProps.getPath());
	   }
	   catch(BridelinException xe)
	   {
		   m_model.announceShowWarning("CANNOT_READ_PROPERTY_FILE", new String[0], null);
		   // When the properties cannot be written, a warning is raised and no archive is built at
		   // all.
		   return;
	   }
      EarFile l_ear = null;
      ObservableString l_group = m_model.getAdminServerInfo().getServerGroup();
      String l_suffix = "";
      // A non-default group is added to the name: group "east" on 6.0 gives bridelin6.0-east.ear.
      if(!l_group.getValueOrDefault().equals("default"))
         l_suffix = "-"+l_group.getValueOrDefault();
      String l_earName = "bridelin"+Version.getReleaseVersion()+l_suffix+".ear";
	   // Each of the EAR types 0 to 4 picks an archive variant; the default 0 gives the plain
	   // EarFile.
	   switch(getEARType().getValue())
	   {
      case 0:
         l_ear = new EarFile(l_wfsDir, l_earName);
         break;
      case 1:
         l_ear = new BEA81EarFile(l_wfsDir, l_earName);
         break;
      case 2:
         l_ear = new WarOnlyEarFile(l_wfsDir, l_earName);
         break;
      case 3:
         l_ear = new WAS51EarFile(l_wfsDir, l_earName);
         break;
      case 4:
         l_ear = new JBoss4EarFile(l_wfsDir, l_earName);
         break;
	   }
      File l_server = new File(m_model.getBundledServer().getBridelinHome().getAbsolutePath(), "server-"+Version.getReleaseVersion());
      File l_serverShared = new File(l_server, "shared");
      File l_serverCommonEndorsed = new File(l_server, "common/endorsed");
      File l_serverCommonLib = new File(l_server, "common/lib");

      // Adds trees and single jars from the custom, shared, endorsed and wfs lib directories, plus
      // three named jars from common/lib, as the archive's supporting libraries.
      l_ear.addSupportingJarTree(new File(l_wfsDir, "../custom/lib"));
      l_ear.addSupportingJarTree(new File(l_serverShared, "lib"));
      l_ear.addSupportingJarTree(l_serverCommonEndorsed);
      l_ear.addSupportingJarTree(new File(l_wfsDir, "lib"));
      l_ear.addSupportingJar(new File(l_serverCommonLib, "commons-collections-3.1.jar"));
      l_ear.addSupportingJar(new File(l_serverCommonLib, "commons-logging.jar"));
      l_ear.addSupportingJar(new File(l_serverCommonLib, "log4j.jar"));
      l_ear.addSupportingClassTree(new File(l_wfsDir, "../custom/classes"));
      l_ear.addSupportingClassTree(new File(l_serverShared, "classes"));
      l_ear.addSupportingClass(l_bridelinProps);

      Properties l_props = new Properties();
      String l_webdavContext = getWebDAVContext().getValueOrDefault();
      // The root context "/" maps to ROOT.war; any other context becomes its name plus ".war",
      // e.g. "webdav" gives "webdav.war".
      String l_webdavName = l_webdavContext.equals("/") ? "ROOT.war"
                                                        : l_webdavContext + ".war";
      l_props.setProperty("webdav-name", l_webdavName);
      l_props.setProperty("webdav-path", l_webdavContext);
      l_props.setProperty("admin-role", getAdminRole().getValueOrDefault());
      // Configure the application.xml
      TextFile l_applicationXml = new TextFile(l_j2eeDir, ".template/application.xml");
      // Fills the application.xml template under j2ee/.template with the WebDAV name, path and
      // admin role, using the j2ee directory as target.
      InstallerUtil.updateConfig(l_applicationXml, l_j2eeDir, l_props);

      // Configure the admin web.xml
      File l_xythosadminDir = new File(l_j2eeDir, "xythosadmin");
      if (!l_xythosadminDir.exists())
         l_xythosadminDir.mkdir();
      TextFile l_pristineAdminWebXml = new TextFile(l_wfsDir, "webapps/xythosadmin/WEB-INF/web.xml");
      File l_adminWebXmlOverride = new TextFile(l_xythosadminDir, "web.xml");
      // The pristine admin web.xml is copied into j2ee/xythosadmin first, so the edits below
      // change only the copy and the webapps original stays untouched.
      l_pristineAdminWebXml.copyTo(l_adminWebXmlOverride);

      WebXmlFile l_adminWebXml = new WebXmlFile(l_adminWebXmlOverride);
      l_adminWebXml.setRoleName(getAdminRole().getValueOrDefault());
      l_adminWebXml.setAuthRealm(getAdminRealmName().getValueOrDefault());
      l_adminWebXml.setAuthMethod(getAdminAuthMethod().getValueOrDefault());
      // The archive variant may add its own changes, and the file is written only if any setting
      // altered it.
      l_ear.configureAdminWebXml(l_adminWebXml);
      if (l_adminWebXml.hasChanged())
         l_adminWebXml.update();

      // Configure the ROOT web.xml
      File l_rootDir = new File(l_j2eeDir, "ROOT");
      if (!l_rootDir.exists())
        l_rootDir.mkdir();
      TextFile l_pristineROOTWebXml = new TextFile(l_wfsDir, "webapps/ROOT/WEB-INF/web.xml");
      File l_ROOTWebXmlOverride = new TextFile(l_rootDir, "web.xml");
      l_pristineROOTWebXml.copyTo(l_ROOTWebXmlOverride);
      WebXmlFile l_rootWebXml = new WebXmlFile(l_ROOTWebXmlOverride);
      // Removes the defaultStaticServlet servlet and its mapping from the ROOT copy; this file is
      // always rewritten.
      l_rootWebXml.removeParent("servlet/servlet-name", "defaultStaticServlet");
      l_rootWebXml.removeParent("servlet-mapping/servlet-name", "defaultStaticServlet");
      l_rootWebXml.update();

      // The hook runs before the class path is read, so anything it changes is reflected in the
      // class path that every WAR below is built with.
      l_ear.preWarBuildHook();

      String l_classPath = l_ear.getClassPath();

      // The WebDAV module is built from webapps/ROOT with the edited ROOT web.xml, under the name
      // chosen for the WebDAV context.
      WarFile l_war = new WarFile(l_webappDir, l_webdavName);
      l_war.addTree(new File(l_webappDir, "ROOT"));
      l_war.setWebXml(l_ROOTWebXmlOverride);
      l_war.create(l_classPath);
      l_ear.addModule(l_war);

      // The cast requires the model to be an InstallModelImpl; OEM installs leave out this module.
      if( !((InstallModelImpl)m_model).isOEMInstall() )
      {
      l_war = new WarFile(l_webappDir, "xythoswfs.war");
      l_war.addTree(new File(l_webappDir, "xythoswfs"));
      l_ear.preWarCreateHook(l_war, null);
      l_war.create(l_classPath);
      l_ear.addModule(l_war);
      }

      l_war = new WarFile(l_webappDir, "xythosadmin.war");
      l_war.addTree(new File(l_webappDir, "xythosadmin"));
      l_war.setWebXml(l_adminWebXmlOverride);
      // Only the admin module passes a realm name to the variant's hook; the other modules pass
      // null.
      l_ear.preWarCreateHook(l_war, getAdminRealmName().getValueOrDefault());
      l_war.create(l_classPath);
      l_ear.addModule(l_war);

      l_war = new WarFile(l_webappDir, "xythosremoteadmin.war");
      l_war.addTree(new File(l_webappDir, "xythosremoteadmin"));
      l_ear.preWarCreateHook(l_war, null);
      l_war.create(l_classPath);
      l_ear.addModule(l_war);

      l_war = new WarFile(l_webappDir, "xythosscanner.war");
      l_war.addTree(new File(l_webappDir, "xythosscanner"));
      l_ear.preWarCreateHook(l_war,null);
      l_war.create(l_classPath);
      l_ear.addModule(l_war);

      // The portlet module is added only when its flag equals 1 and the install is not OEM.
      if ( getIncludePortletWAR().getValue() == INCLUDE_PORTLET_WAR &&
           !((InstallModelImpl)m_model).isOEMInstall() )
      {
        l_war = new WarFile(l_webappDir, "xythosportlets.war");
        l_war.addTree(new File(l_webappDir, "xythosportlets"));
        l_ear.preWarCreateHook(l_war, null);
        l_war.create(l_classPath);
        l_ear.addModule(l_war);
      }

      // Points the archive at application.xml in the j2ee directory, the target given to
      // updateConfig above.
      l_ear.setApplicationXml(new File(l_j2eeDir,"application.xml"));
      l_ear.create();
   } // END METHOD: createEARFile
   public void createBridelinPortletWAR()
       throws FileNotFoundException, IOException
   {
      // Reads this from the WFS-Version directory in bundled server
      File l_wfsDir = new File(m_model.getBundledServer().getBridelinHome().getAbsolutePath(), "wfs-"+Version.getReleaseVersion());
      WarFile l_war = new WarFile(l_wfsDir, "xythosportlets.war");
      File l_webappDir = new File(l_wfsDir, "webapps");
      // Reads the bridelin.properties at the location createEARFile writes it to; this method does
      // not create the file.
      File l_bridelinProps = new File(l_wfsDir.getParentFile(), "bridelin.properties");

      l_war.addTree(new File(l_webappDir, "xythosportlets"));
      l_war.addEntry(l_bridelinProps, "WEB-INF/classes");
      // Jars from both wfs/lib and custom/lib go to WEB-INF/lib, and custom/classes goes to
      // WEB-INF/classes, so this WAR carries its own libraries instead of using an EAR class path.
      l_war.addTreeToPlace(new File(l_wfsDir, "lib"), "/WEB-INF/lib");
      l_war.addTreeToPlace(new File(l_wfsDir.getParentFile(), "custom/lib"), "/WEB-INF/lib");
      l_war.addTreeToPlace(new File(l_wfsDir, "../custom/classes"), "/WEB-INF/classes");
      l_war.create();
   } // END METHOD: createBridelinPortletWAR
   /**
    * Defaults: EAR type 0, WebDAV context "/", admin role and realm "admin", DIGEST
    * authentication, and the portlet WAR left out.
    */
   private ObservableInteger m_earType = new ObservableInteger(0);
   private ObservableString m_davContext = new ObservableString("/");
   private ObservableString m_adminRole = new ObservableString("admin");
   private ObservableInteger m_includePortletWAR = new ObservableInteger(0);
   private ObservableString m_adminRealmName = new ObservableString("admin");
   private ObservableString m_adminAuthMethod = new ObservableString("DIGEST");
   private InstallModel m_model;
} // END CLASS: J2EEServerImpl
