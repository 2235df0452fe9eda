package blackboard.platform.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.AttributePermission;
import blackboard.persist.Id;
import blackboard.persist.PersistPermission;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.ws.WsToolEntitlements;
import blackboard.platform.ws.impl.WsToolEntitlementsDAO;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.Permissions;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installs a plug-in package on the started platform.
 */
public class PackageInstallerTest
{
  private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<manifest xmlns=\"http://www.blackboard.com/bb-manifest-plugin\">\n"
      + " <plugin>\n"
      + "  <name value=\"Hello tool\"/>\n"
      + "%s"
      + "  <description value=\"Says hello\"/>\n"
      + "  <default-locale value=\"en_US\"/>\n"
      + "  <version value=\"%s\"/>\n"
      + "  <requires><bbversion value=\"9.1.0\"/></requires>\n"
      + "  <vendor><id value=\"loc\"/><name value=\"Local\"/><url value=\"http://localhost/\"/>"
      + "<description value=\"Local tools\"/></vendor>\n"
      + "%s"
      + " </plugin>\n"
      + "</manifest>\n";
  private static final String COMPONENTS = "  <content-handlers><content-handler><name value=\"Hello item\"/><handle value=\"resource/x-loc-hello\"/>"
      + "<http-actions><create value=\"create.jsp\"/><modify value=\"modify.jsp\"/><remove value=\"remove.jsp\"/></http-actions>"
      + "<types><type><action-type value=\"build\"/></type></types></content-handler></content-handlers>\n"
      + "  <links><link><type value=\"tool\"/><name value=\"Hello\"/><url value=\"hello.jsp\"/>"
      + "<description value=\"Hello page\"/></link></links>\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_plugin");
  }

  private File war(String name, String handle, String components) throws Exception
  {
    return war(name, handle, "1.0.0", components);
  }

  private File war(String name, String handle, String version, String components) throws Exception
  {
    File war = tmp.newFile(name);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war)))
    {
      zip.putNextEntry(new ZipEntry("WEB-INF/bb-manifest.xml"));
      zip.write(String.format(MANIFEST, handle, version, components).getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("hello.jsp"));
      zip.write("<html><body>Hello</body></html>".getBytes(StandardCharsets.UTF_8));
    }
    return war;
  }

  @Test
  public void packageIsReadAndInstalledBehindTheLicenceCheck() throws Exception
  {
    try
    {
      // the content handler's handle is not the plug-in's own
      new PackageInstaller(war("nohandle.war", "", COMPONENTS));
      fail("a manifest without a handle is refused");
    }
    catch (BadPackageDefException e)
    {
      assertEquals("The manifest of the Building Block loc- has errors.", e.getMessage());
    }
    PackageInstaller installer = new PackageInstaller(war("hello.war", "  <handle value=\"hello\"/>\n", COMPONENTS));
    assertEquals("Hello tool", installer.getPackageDef().getPlugIn().getName());
    // the manifests were validated against config/internal/bb-manifest-plugin.xsd: only the one without a handle fails
    String log = PlatformTestSupport.servicesLog();
    assertTrue(log.contains("Validation error in bb-manifest.xml for \"loc-"));
    assertFalse(log.contains("Validation error in bb-manifest.xml for \"loc-hello\""));
    try
    {
      installer.install();
      fail("an unsigned package is refused");
    }
    catch (BadPackageDefException e)
    {
      assertEquals("Your system is basic license, and the file you want to install, hello.war, is not signed",
                   e.getMessage());
    }
    installBehindTheLicenceCheck(installer);

    // stored unavailable; the manager's next refresh (as at start-up) deploys it
    PlugInManager manager = PlugInManagerFactory.getInstance();
    manager.refreshCachedInfo();
    PlugIn installed = manager.getPlugIn("loc", "hello");
    assertEquals(PlugIn.Status.UNAVAILABLE, installed.getStatus());
    assertTrue(manager.getPlugIns().contains(installed));
    // unpacked into the plug-ins folder of the installation in the platform home
    File webApp = new File("target/bbhome-test/content/vi/bb_plugin/plugins/loc-hello/webapp");
    assertTrue(new File(webApp, "hello.jsp").isFile());
    ContentHandler handler = manager.getContentHandler("resource/x-loc-hello");
    assertEquals(installed.getId(), handler.getPlugInId());
    assertFalse(handler.isAvailable());
    assertEquals("Hello", NavigationItemDbLoader.Default.getInstance().loadByApplication("loc-hello", null).get(0)
        .getLabel());

    manager.enablePlugIn(installed.getId());
    assertEquals(PlugIn.Status.AVAILABLE, manager.getPlugIn("loc", "hello").getStatus());
    assertTrue(ContentHandlerDbLoader.Default.getInstance().loadByHandle("resource/x-loc-hello").isAvailable());

    manager.removePlugIn(installed.getId());
    manager.refreshCachedInfo();
    assertFalse(webApp.exists());
    assertNull(manager.getPlugIn("loc", "hello"));
    assertNull(manager.getContentHandler("resource/x-loc-hello"));
    assertTrue(NavigationItemDbLoader.Default.getInstance().loadByApplication("loc-hello", null).isEmpty());

    // installed again: one link
    installBehindTheLicenceCheck(new PackageInstaller(war("again.war", "  <handle value=\"hello\"/>\n", COMPONENTS)));
    assertEquals(1, NavigationItemDbLoader.Default.getInstance().loadByApplication("loc-hello", null).size());
  }

  @Test
  public void anUpgradeKeepsTheStatusOfTheInstalledPlugIn() throws Exception
  {
    installBehindTheLicenceCheck(new PackageInstaller(war("up1.war", "  <handle value=\"up\"/>\n", "")));
    PlugInManager manager = PlugInManagerFactory.getInstance();
    manager.refreshCachedInfo();
    manager.enablePlugIn(manager.getPlugIn("loc", "up").getId());

    installBehindTheLicenceCheck(new PackageInstaller(war("up2.war", "  <handle value=\"up\"/>\n", "1.0.1", "")));
    manager.refreshCachedInfo();
    PlugIn upgraded = manager.getPlugIn("loc", "up");
    assertEquals("1.0.1", upgraded.getVersion().toString());
    assertEquals(PlugIn.Status.AVAILABLE, upgraded.getStatus());
  }

  @Test
  public void aPlugInHoldsOnlyTheActionsItsPermissionsGrant() throws Exception
  {
    PlugIn plugIn = new PlugIn();
    plugIn.setPermissionsString("<permissions><permission type=\"persist\" name=\"user\" actions=\"read\"/>"
        + "<permission type=\"attribute\" name=\"user.personalinfo\" actions=\"get\"/></permissions>");
    Permissions perms = plugIn.getPermissions();
    assertTrue(perms.implies(new PersistPermission("user", "read")));
    assertFalse(perms.implies(new PersistPermission("user", "read,delete")));
    assertTrue(perms.implies(new AttributePermission("user.personalinfo", "get")));
    assertFalse(perms.implies(new AttributePermission("user.personalinfo", "get,set")));
  }

  @Test
  public void manifestPermissionsAreGrantedButNotExitingTheVmOrSettingTheSecurityManager() throws Exception
  {
    String permissions = "  <permissions><permission type=\"runtime\" name=\"exitVM\"/>"
        + "<permission type=\"runtime\" name=\"setSecurityManager\"/>"
        + "<permission type=\"runtime\" name=\"createSecurityManager\"/></permissions>\n";
    Permissions granted = new PackageInstaller(war("perms.war", "  <handle value=\"perms\"/>\n", permissions))
        .getPackageDef().getPlugIn().getPermissions();
    assertTrue(granted.implies(new RuntimePermission("createSecurityManager")));
    assertFalse(granted.implies(new RuntimePermission("exitVM")));
    assertFalse(granted.implies(new RuntimePermission("setSecurityManager")));
  }

  @Test
  public void manifestKeepsTheRequiredWebServicesAndToolEntitlementsWhichGoWithThePlugIn() throws Exception
  {
    String uses = "  <webservices><webservice name=\"Context.WS\"/></webservices>\n"
        + "  <tool-entitlements><entitlement uid=\"system.admin.VIEW\"/></tool-entitlements>\n";
    PackageInstaller installer = new PackageInstaller(war("uses.war", "  <handle value=\"uses\"/>\n", uses));
    Collection<String> required = installer.getPackageDef().getPlugIn().getManifest().getRequiredTicketEntitlements();
    assertTrue(required.toString(), required.contains("Context.WS") && required.contains("system.admin.VIEW"));

    installBehindTheLicenceCheck(installer);
    PlugInManager manager = PlugInManagerFactory.getInstance();
    manager.refreshCachedInfo();
    Id id = manager.getPlugIn("loc", "uses").getId();
    assertEquals("[system.admin.VIEW Tool]", toolEntitlements(id));
    manager.removePlugIn(id);
    assertEquals("[]", toolEntitlements(id));
  }

  private static String toolEntitlements(Id plugInId)
  {
    List<String> listed = new ArrayList<String>();
    for (WsToolEntitlements entitlement : WsToolEntitlementsDAO.get().loadAll())
    {
      if (plugInId.equals(entitlement.getPluginId()))
      {
        listed.add(entitlement.getEntitlementUid() + " " + entitlement.getUsage());
      }
    }
    return listed.toString();
  }

  private static void installBehindTheLicenceCheck(PackageInstaller installer) throws Exception
  {
    installer.checkLearnSystemVersion();
    Constructor<?> action = Class.forName(PackageInstaller.class.getName() + "$InstallAction")
        .getDeclaredConstructor(PackageInstaller.class, PlugIn.class, PlugIn.class, boolean.class, boolean.class);
    action.setAccessible(true);
    PlugIn installing = installer.getPackageDef().getPlugIn();
    // the installed plug-in of the handle, if any, as install() passes it
    PlugIn existing = PlugInManagerFactory.getInstance().getPlugIn(installing.getVendorId(), installing.getHandle(), true);
    ((PrivilegedExceptionAction<?>) action.newInstance(installer, installing, existing, true, false)).run();
  }
}
