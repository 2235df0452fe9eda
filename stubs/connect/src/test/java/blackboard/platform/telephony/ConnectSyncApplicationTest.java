package blackboard.platform.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.ApplicationLauncher;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;
import blackboard.util.ConnectUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.connect.ImporterStandIn;

/**
 * The Connect synchronization run through the command-line start on a started platform with the SMS provider
 * stand-in, against the importer stand-in.
 */
public class ConnectSyncApplicationTest
{
  private static ImporterStandIn _importer;

  @BeforeClass
  public static void startPlatformAndImporter() throws Exception
  {
    PlatformTestSupport.start("bb_connect");
    _importer = ImporterStandIn.start(0, "connectuser", "connectpass");
    String url = "http://localhost:" + _importer.getPort() + "/";
    ConnectUtils.getConnectProperties().setProperty("connect.importer.url", url + "import");
    // the Connect tool of the integrated provider: a proxy tool on the importer's host
    JdbcQueryHelper.get("insert into proxy_tools (pk1, base_url, our_guid, active_ind, available_ind) "
                        + "values (nextval('proxy_tools_seq'), ?, 'connect-group', 'Y', 'Y')")
        .setString(1, url).executeUpdate();
  }

  @AfterClass
  public static void stopImporter()
  {
    _importer.stop();
  }

  @Test
  public void usersAreSentWithTheirKeysAndPhonesAndBadInputIsRefusedWithItsText() throws Exception
  {
    storeUser("csAnn", "ann-key", "+44 20 7946 0958", "(212) 555-0100");
    storeUser("csBob", "bob-key", "212 555 0199", null);
    String app = ConnectSyncApplication.class.getName();

    String out = run(1, app, "-u", "connectuser", "-p", "connectpass", "-s", "INST", "-m", "NoSuchField",
                     "-n", "MobilePhone", "-t", "HomePhone1");
    assertTrue(out, out.contains("Usage: ") && out.contains(
        "The value given for the USER MAPPING KEY FIELD is not a field of the users; choose one of the values listed above."));

    out = run(0, app, "-u", "connectuser", "-p", "connectpass", "-s", "INST", "-m", "BatchUid",
              "-n", "MobilePhone", "-t", "HomePhone1");
    assertTrue(out, out.contains("The synchronization settings of the Connect user connectuser were saved"));
    assertEquals("BatchUid", SystemRegistryUtil.getString(ConnectSynchronizationData.getMappingKeyFieldKey(), null));
    assertEquals(app, ContextManagerFactory.getInstance().getContext().getAttribute("ApplicationLauncher.applicationName"));
    Map<String, Map<String, String>> byKey = _importer.getReceivedRows().stream()
        .collect(Collectors.toMap(row -> row.get("ReferenceCode"), row -> row, (first, last) -> last));
    assertPhones(byKey.get("ann-key"), "44", "20 7946 0958", "1", "(212) 555-0100");
    // no text-to-voice number: the SMS number is the primary one
    assertPhones(byKey.get("bob-key"), "1", "212 555 0199", "1", "212 555 0199");

    out = run(1, app, "-u", "connectuser", "-p", "wrong", "-s", "INST");
    assertTrue(out, out.contains("Connect refused the user name or the password, so no user was imported"));

    // a later run refused for want of a provider carries no error of the refused run before it
    System.setProperty("sms.provider.integrated", "false");
    try
    {
      ConnectSyncApplication notIntegrated = new ConnectSyncApplication();
      notIntegrated.init(ConfigurationServiceFactory.getInstance(), new String[] {"-u", "connectuser", "-p", "x", "-s", "INST"});
      assertNull(notIntegrated.execute().getError());
    }
    finally
    {
      System.clearProperty("sms.provider.integrated");
    }
  }

  private static void assertPhones(Map<String, String> row, String smsCountry, String sms, String primaryCountry,
                                   String primary)
  {
    assertEquals(String.valueOf(row), smsCountry + "|" + sms + "|" + primaryCountry + "|" + primary,
                 row.get("SmsPhone_cc") + "|" + row.get("SmsPhone") + "|" + row.get("PrimaryPhone_cc") + "|"
                 + row.get("PrimaryPhone"));
  }

  private static void storeUser(String userName, String batchUid, String mobilePhone, String homePhone)
      throws Exception
  {
    User user = new User();
    user.setUserName(userName);
    user.setPassword("secret");
    user.setGivenName(userName);
    user.setFamilyName("Test");
    user.setBatchUid(batchUid);
    user.setMobilePhone(mobilePhone);
    user.setHomePhone1(homePhone);
    UserDbPersister.Default.getInstance().persist(user);
  }

  /** Runs the start with the arguments, checks its exit status and gives what it printed. */
  private static String run(int status, String... args) throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try
    {
      assertEquals(status, ApplicationLauncher.run(args));
    }
    finally
    {
      System.setOut(out);
    }
    String text = printed.toString(StandardCharsets.UTF_8);
    out.print(text);
    return text;
  }
}
