/*
 * Stores the J2EE deployment choices (EAR type, WebDAV context, admin role, realm, auth method,
 * portlet flag) as observable values and packages the Bridelin web applications from the directory
 * tree under the Bridelin home. The getters hand out the field objects themselves, so values set
 * through them are exactly what the build methods later read with getValue or getValueOrDefault.
 * createEARFile writes bridelin.properties, prepares edited web.xml copies and application.xml,
 * then builds each WAR with the class path of the chosen EAR variant and adds it as a module. The
 * two portlet methods build either a lone portlet WAR or a zip that bundles it with libraries and
 * a readme.
 */
package com.bridelin.installer.engine;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.installer.util.j2ee.BEA81EarFile;
import com.bridelin.installer.util.j2ee.EarFile;
import com.bridelin.installer.util.j2ee.InstallZipFile;
import com.bridelin.installer.util.j2ee.JBoss4EarFile;
import com.bridelin.installer.util.j2ee.JBoss7EarFile;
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

/**
 * Holds the J2EE deployment settings chosen in the installer and builds the EAR, portlet WAR and
 * portlet installation zip from the files under the Bridelin home directory.
 */
public class J2EEServerImpl implements J2EEServer {
  /**
   * Values compared against m_includePortletWAR; only INCLUDE_PORTLET_WAR (1) lets createEARFile
   * add the portlets WAR.
   */
  private static final int DO_NOT_INCLUDE_PORTLET_WAR = 0;
  private static final int INCLUDE_PORTLET_WAR = 1;

  /**
   * The model supplies the Bridelin home, the admin server group and warning output; createEARFile
   * also casts it to InstallModelImpl, so other InstallModel types fail there with a
   * ClassCastException.
   */
  public J2EEServerImpl(InstallModel p_model) {
    m_model = p_model;
  }
  @Override
  public ObservableString getWebDAVContext() {
    return m_davContext;
  }
  @Override
  public ObservableInteger getEARType() {
    return m_earType;
  }
  @Override
  public ObservableString getAdminRole() {
    return m_adminRole;
  }
  @Override
  public ObservableString getAdminRealmName() {
    return m_adminRealmName;
  }
  @Override
  public ObservableString getAdminAuthMethod() {
    return m_adminAuthMethod;
  }
  @Override
  public ObservableInteger getIncludePortletWAR() {
    return m_includePortletWAR;
  }

  /**
   * Writes bridelin.properties first, then builds one WAR per web application and packs them with
   * application.xml into an EAR. The EAR class chosen by the EAR type decides the server-specific
   * layout and hooks.
   */
  public void createEARFile() throws IOException, InstallModelException, NoValueException {
    // The wfs directory is the root of all inputs: webapps holds the exploded applications, j2ee
    // holds templates and the edited web.xml copies, and its parent holds bridelin.properties and
    // the custom directory.
    File l_wfsDir = new File(m_model.getBundledServer().getBridelinHome().getAbsolutePath(), InstallerUtil.getWfsBaseDir());
    File l_webappDir = new File(l_wfsDir, "webapps");
    File l_j2eeDir = new File(l_wfsDir, "j2ee");

    {
      File l_bridelinProps = new File(l_wfsDir.getParentFile(), "bridelin.properties");
      try {
        // The properties file must exist before the EAR is assembled, because it is packed as a
        // supporting class further down.
        BridelinPropertiesFile.writeToFileForInstaller(m_model, l_bridelinProps.getPath());
      } catch (BridelinException l_xe) {
        CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",
                                                 l_xe);
        // On a write failure a warning is shown and the method returns without building anything,
        // so no EAR is produced and no exception reaches the caller.
        m_model.announceShowWarning("CANNOT_READ_PROPERTY_FILE", new String[0], null);
        return;
      }
    }

    EarFile l_ear = null;
    ObservableString l_group = m_model.getAdminServerInfo().getServerGroup();
    String l_suffix = "";
    // A non-default server group is added to the file name, so "bridelin" + release + "-grp1.ear"
    // for group "grp1", and groups do not overwrite each other's EAR.
    if (!l_group.getValueOrDefault().equals("default")) {
      l_suffix = "-" + l_group.getValueOrDefault();
    }
    String l_earName = "bridelin" + HotfixVersion.getReleaseVersion() + l_suffix + ".ear";
    // Each EAR type value from 0 to 5 picks a different EarFile subclass; any other value throws
    // InstallModelException before any WAR is built.
    switch (getEARType().getValue()) {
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
      case 5:
        l_ear = new JBoss7EarFile(l_wfsDir, l_earName);
        break;
      default:
        throw new InstallModelException("J2EEServerImpl:124", "Unrecognized ear type.");
    }

    File l_server = new File(m_model.getBundledServer().getBridelinHome().getAbsolutePath(), InstallerUtil.getTomcatBaseDir());
    File l_serverEndorsed = new File(l_server, "endorsed");
    File l_serverLib = new File(l_server, "lib");

    // Jars and classes registered here are shared by all modules; the custom entries resolve to
    // the same custom directory that sits next to the wfs directory.
    l_ear.addSupportingJarTree(new File(l_wfsDir, "../custom/lib"));
    l_ear.addSupportingJarTree(l_serverEndorsed);
    l_ear.addSupportingJarTree(new File(l_wfsDir, "lib"));
    l_ear.addSupportingJar(new File(l_serverLib, "commons-collections.jar"));
    l_ear.addSupportingJar(new File(l_serverLib, "commons-logging.jar"));
    l_ear.addSupportingJar(new File(l_serverLib, "log4j.jar"));
    l_ear.addSupportingClassTree(new File(l_wfsDir, "../custom/classes"));
    l_ear.addSupportingClass(new File(l_server, "classes/log4j.properties"));
    {
      // Same path the properties were written to above, so the freshly written settings go into
      // the EAR.
      File l_bridelinProps = new File(l_wfsDir.getParentFile(), "bridelin.properties");
      l_ear.addSupportingClass(l_bridelinProps);
    }
    {
      // Bridelin Runtime properties file
      File l_bridelinRuntimeProps = new File(l_wfsDir.getParentFile(), "xyruntime.properties");
      // Added like the other supporting classes, without checking that the file exists.
      l_ear.addSupportingClass(l_bridelinRuntimeProps);
    }
    Properties l_props = new Properties();
    // process application.xml
    String l_webdavContext = getWebDAVContext().getValueOrDefault();
    // The default context "/" yields "ROOT.war"; any other value is used as the name with ".war"
    // appended, for example "files" gives "files.war".
    String l_webdavName = l_webdavContext.equals("/") ? "ROOT.war" : l_webdavContext + ".war";
    l_props.setProperty("webdav-name", l_webdavName);
    l_props.setProperty("webdav-path", l_webdavContext);
    l_props.setProperty("admin-role", getAdminRole().getValueOrDefault());
    TextFile l_applicationXml = new TextFile(l_j2eeDir, ".template/application.xml");
    // Fills the webdav-name, webdav-path and admin-role properties into the application.xml
    // template, working against the j2ee directory.
    InstallerUtil.updateConfig(l_applicationXml, l_j2eeDir, l_props);

    // create the xythosadmin.war file
    WarFile l_war;

    File l_xythosadminDir = new File(l_j2eeDir, "xythosadmin");
    if (!l_xythosadminDir.exists()) {
      // The override directory is created on demand so the web.xml copy below has somewhere to go;
      // mkdir does not create missing parents.
      l_xythosadminDir.mkdir();
    }

    TextFile l_pristineAdminWebXml = new TextFile(l_wfsDir, "webapps/xythosadmin/WEB-INF/web.xml");
    File l_adminWebXmlOverride = new TextFile(l_xythosadminDir, "web.xml");
    // The pristine web.xml under webapps is copied and only the copy is edited, so repeated runs
    // always start from the unmodified original.
    l_pristineAdminWebXml.copyTo(l_adminWebXmlOverride);
    WebXmlFile l_adminWebXml = new WebXmlFile(l_adminWebXmlOverride);
    l_adminWebXml.setRoleName(getAdminRole().getValueOrDefault());
    l_adminWebXml.setAuthRealm(getAdminRealmName().getValueOrDefault());
    l_adminWebXml.setAuthMethod(getAdminAuthMethod().getValueOrDefault());
    // Lets the EAR variant make its own edits; the file is rewritten only when some setter or the
    // hook actually changed it.
    l_ear.configureAdminWebXml(l_adminWebXml);
    if (l_adminWebXml.hasChanged()) {
      l_adminWebXml.update();
    }

    // create the ROOT.war file
    File l_rootDir = new File(l_j2eeDir, "ROOT");
    if (!l_rootDir.exists()) {
      l_rootDir.mkdir();
    }

    TextFile l_pristineROOTWebXml = new TextFile(l_wfsDir, "webapps/ROOT/WEB-INF/web.xml");
    File l_ROOTWebXmlOverride = new TextFile(l_rootDir, "web.xml");
    l_pristineROOTWebXml.copyTo(l_ROOTWebXmlOverride);
    WebXmlFile l_rootWebXml = new WebXmlFile(l_ROOTWebXmlOverride);
    // Drops the defaultStaticServlet servlet and its mapping from the ROOT copy; update is called
    // unconditionally here.
    l_rootWebXml.removeParent("servlet/servlet-name", "defaultStaticServlet");
    l_rootWebXml.removeParent("servlet-mapping/servlet-name", "defaultStaticServlet");
    l_rootWebXml.update();

    // The class path is fetched once, after all supporting jars and classes are registered and the
    // pre-build hook has run, and the same string is given to every WAR's create call.
    l_ear.preWarBuildHook();
    String l_classPath = l_ear.getClassPath();

    // ROOT content is packed under the WebDAV name chosen above and uses the edited ROOT web.xml;
    // unlike the other WARs it gets no preWarCreateHook call.
    l_war = new WarFile(l_webappDir, l_webdavName);
    l_war.addTree(new File(l_webappDir, "ROOT"));
    l_war.setWebXml(l_ROOTWebXmlOverride);
    l_war.create(l_classPath);
    l_ear.addModule(l_war);

    // The user-interface WARs and the portlets WAR are only built when the model reports the web
    // UI parameter as on.
    if ( ((InstallModelImpl)m_model).isWebUIParameterOn()) {
       // create the xythoswfs.war file
       l_war = new WarFile(l_webappDir, "xythoswfs.war");
       l_war.addTree(new File(l_webappDir, "xythoswfs"));
       l_ear.preWarCreateHook(l_war, null);
       l_war.create(l_classPath);
       l_ear.addModule(l_war);

       // create the xythosmobile.war file
       l_war = new WarFile(l_webappDir, "xythosmobile.war");
       l_war.addTree(new File(l_webappDir, "xythosmobile"));
       l_ear.preWarCreateHook(l_war, null);
       l_war.create(l_classPath);
       l_ear.addModule(l_war);
    }

    l_war = new WarFile(l_webappDir, "xythosadmin.war");
    l_war.addTree(new File(l_webappDir, "xythosadmin"));
    l_war.setWebXml(l_adminWebXmlOverride);
    // Only the admin WAR passes the realm name to the hook; every other WAR passes null.
    l_ear.preWarCreateHook(l_war, getAdminRealmName().getValueOrDefault());
    l_war.create(l_classPath);
    l_ear.addModule(l_war);

    // create the xythosremoteadmin.war file
    l_war = new WarFile(l_webappDir, "xythosremoteadmin.war");
    l_war.addTree(new File(l_webappDir, "xythosremoteadmin"));
    l_ear.preWarCreateHook(l_war, null);
    l_war.create(l_classPath);
    l_ear.addModule(l_war);

    // create the xythosdocument.war file
    l_war = new WarFile(l_webappDir, "xythosdocument.war");
    l_war.addTree(new File(l_webappDir, "xythosdocument"));
    l_ear.preWarCreateHook(l_war, null);
    l_war.create(l_classPath);
    l_ear.addModule(l_war);

    // create the xythosinit.war file
    l_war = new WarFile(l_webappDir, "xythosinit.war");
    l_war.addTree(new File(l_webappDir, "xythosinit"));
    l_ear.preWarCreateHook(l_war, null);
    l_war.create(l_classPath);
    l_ear.addModule(l_war);

    // create the xythossoap.war file, if necessary
    File l_soapAppDir = new File(l_webappDir, "xythossoap");
    // The SOAP application is optional: its WAR is built only when the exploded directory is
    // present.
    if (l_soapAppDir.exists()) {
      l_war = new WarFile(l_webappDir, "xythossoap.war");
      l_war.addTree(l_soapAppDir);
      l_ear.preWarCreateHook(l_war, null);
      l_war.create(l_classPath);
      l_ear.addModule(l_war);
    }

    // create the xythosportlets.war file
    if ((getIncludePortletWAR().getValue() == INCLUDE_PORTLET_WAR) && ( ((InstallModelImpl)m_model).isWebUIParameterOn())) {
      l_war = new WarFile(l_webappDir, "xythosportlets.war");
      l_war.addTree(new File(l_webappDir, "xythosportlets"));
      l_ear.preWarCreateHook(l_war, null);
      l_war.create(l_classPath);
      l_ear.addModule(l_war);
    }

    // Points the EAR at the application.xml in the j2ee directory, then create writes the archive
    // with every module added above.
    l_ear.setApplicationXml(new File(l_j2eeDir, "application.xml"));
    l_ear.create();
  }

  /**
   * Builds a stand-alone portlet WAR that carries bridelin.properties, the Bridelin libraries and
   * custom jars and classes inside WEB-INF.
   */
  public void createBridelinPortletWAR() throws FileNotFoundException, IOException {
    // Unlike the EAR modules, this WAR carries its own dependencies in WEB-INF, so it does not
    // rely on a shared EAR class path.
    File l_wfsDir = new File(m_model.getBundledServer().getBridelinHome().getAbsolutePath(), InstallerUtil.getWfsBaseDir());
    WarFile l_war = new WarFile(l_wfsDir, "xythosportlets.war");
    File l_webappDir = new File(l_wfsDir, "webapps");
    File l_bridelinProps = new File(l_wfsDir.getParentFile(), "bridelin.properties");

    l_war.addTree(new File(l_webappDir, "xythosportlets"));
    l_war.addEntry(l_bridelinProps, "WEB-INF/classes");
    l_war.addTreeToPlace(new File(l_wfsDir, "lib"), "/WEB-INF/lib");
    // Both custom/lib forms, parent/custom/lib here and wfs/../custom/lib elsewhere, name the same
    // directory.
    l_war.addTreeToPlace(new File(l_wfsDir.getParentFile(), "custom/lib"), "/WEB-INF/lib");
    l_war.addTreeToPlace(new File(l_wfsDir, "../custom/classes"), "/WEB-INF/classes");
    l_war.create();
  }

  /**
   * Packs portletInstallation.zip in one of two layouts. Required inputs (bridelin.properties, the
   * server lib directory, commons-collections.jar, the readme) are checked and missing ones raise
   * FileNotFoundException; the first three are checked before any archive is written. With
   * p_singleServerInstallation true, properties, libraries and custom files go inside the portlets
   * WAR; with false, the WAR stays bare and the zip instead holds the remote admin WAR plus lib
   * and classes folders. The readme matching the mode is stored as readme.txt.
   */
  public void createPortletInstallationPackage(boolean p_singleServerInstallation) throws FileNotFoundException, IOException {
    File l_wfsDir = new File(m_model.getBundledServer().getBridelinHome().getAbsolutePath(), InstallerUtil.getWfsBaseDir());
    InstallZipFile l_portletInstall = new InstallZipFile(l_wfsDir, "portletInstallation.zip");
    File l_webappDir = new File(l_wfsDir, "webapps");

    WarFile l_portletsWar = new WarFile(l_webappDir, "xythosportlets.war");

    {
      File l_bridelinProps = new File(l_wfsDir.getParentFile(), "bridelin.properties");
      // Checked in both modes, even though the file is only packed in one of them.
      if (!l_bridelinProps.exists()) {
        throw new FileNotFoundException(l_bridelinProps.getPath());
      }
      l_portletsWar.addTree(new File(l_webappDir, "xythosportlets"));
    }

    File l_server = new File(m_model.getBundledServer().getBridelinHome().getAbsolutePath(), InstallerUtil.getTomcatBaseDir());
    {
      File l_serverLib = new File(l_server, "lib");
      if (!l_serverLib.exists()) {
        throw new FileNotFoundException(l_serverLib.getPath());
      }
      File l_collectionsJar = new File(l_serverLib, "commons-collections.jar");
      if (!l_collectionsJar.exists()) {
        throw new FileNotFoundException(l_collectionsJar.getPath());
      }
    }

    if (p_singleServerInstallation) {
      File l_bridelinProps = new File(l_wfsDir.getParentFile(), "bridelin.properties");

      l_portletsWar.addEntry(l_bridelinProps, "WEB-INF/classes");
      l_portletsWar.addTreeToPlace(new File(l_wfsDir, "lib"), "/WEB-INF/lib");
      File l_serverLib = new File(l_server, "lib");
      File l_collectionsJar = new File(l_serverLib, "commons-collections.jar");
      l_portletsWar.addEntry(l_collectionsJar, "/WEB-INF/lib");
      l_portletsWar.addTreeToPlace(new File(l_wfsDir.getParentFile(), "custom/lib"), "/WEB-INF/lib");
      l_portletsWar.addTreeToPlace(new File(l_wfsDir, "../custom/classes"), "/WEB-INF/classes");
    }

    // The portlets WAR must be created before it is added to the zip, since the zip takes the
    // finished archive file.
    l_portletsWar.create();
    l_portletInstall.addEntry(l_portletsWar, "");

    if (!p_singleServerInstallation) {
      WarFile l_remoteAdminWar = new WarFile(l_webappDir, "xythosremoteadmin.war");
      l_remoteAdminWar.addTree(new File(l_webappDir, "xythosremoteadmin"));
      l_remoteAdminWar.create();
      l_portletInstall.addEntry(l_remoteAdminWar, "");
      l_portletInstall.addTreeToPlace(new File(l_wfsDir, "lib"), "/lib");
      File l_serverLib = new File(l_server, "lib");
      File l_collectionsJar = new File(l_serverLib, "commons-collections.jar");
      l_portletInstall.addEntry(l_collectionsJar, "/lib");
      l_portletInstall.addTreeToPlace(new File(l_wfsDir.getParentFile(), "custom/lib"), "/lib");
      l_portletInstall.addTreeToPlace(new File(l_wfsDir, "../custom/classes"), "/classes");
      {
        File l_bridelinProps = new File(l_wfsDir.getParentFile(), "bridelin.properties");
        l_portletInstall.addEntry(l_bridelinProps, "classes");
      }
    }

    File l_portletsReadmeFile;
    l_portletsReadmeFile = new File(
        l_wfsDir,
        "j2ee" + File.separator + "portlets" + File.separator +
        (p_singleServerInstallation ? "oneServerReadme.txt" : "multiServerReadme.txt"));
    // The readme is checked only after both WARs are written, so a missing readme still leaves
    // those WARs on disk.
    if (!l_portletsReadmeFile.exists()) {
      throw new FileNotFoundException(l_portletsReadmeFile.getPath());
    }
    // Whichever source file was chosen, it is stored in the zip root under the fixed name
    // readme.txt.
    l_portletInstall.addEntry(l_portletsReadmeFile, "", "readme.txt");

    l_portletInstall.create();
  }

  /**
   * Defaults until the installer changes them: EAR type 0 (plain EarFile), WebDAV context "/",
   * admin role and realm "admin", DIGEST authentication, portlet WAR excluded.
   */
  private ObservableInteger m_earType = new ObservableInteger(0);
  private ObservableString m_davContext = new ObservableString("/");
  private ObservableString m_adminRole = new ObservableString("admin");
  private ObservableInteger m_includePortletWAR = new ObservableInteger(DO_NOT_INCLUDE_PORTLET_WAR);
  private ObservableString m_adminRealmName = new ObservableString("admin");
  private ObservableString m_adminAuthMethod = new ObservableString("DIGEST");

  private InstallModel m_model;

  static  {
    // Registers the class's revision identifier string with ClassVersionCache once, when the class
    // is loaded.
    ClassVersionCache.addClass(
        "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/engine/J2EEServerImpl.java#24 $");
  }
}
