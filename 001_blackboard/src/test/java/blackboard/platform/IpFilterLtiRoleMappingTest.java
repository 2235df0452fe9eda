package blackboard.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.content.Content;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.blti.BasicLTIContentManager;
import blackboard.platform.blti.BasicLTIContentManagerFactory;
import blackboard.platform.blti.BasicLTIDomainConfigManager;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.platform.integration.LmsCourseRoleMapping;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.service.LmsCourseRoleMappingDAO;
import blackboard.platform.integration.service.LmsIntegrationManagerEx;
import blackboard.platform.integration.service.impl.LmsIntegrationManagerImpl;
import blackboard.platform.ipfilter.IpFilterBlock;
import blackboard.platform.ipfilter.impl.IpFilterManagerImpl;
import blackboard.test.PlatformTestSupport;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IP filters with their recorded blocks, Basic LTI domain configs with hosts and link credentials, and
 * the course role mappings of LMS integrations, through their managers on the started platform.
 */
public class IpFilterLtiRoleMappingTest
{
  private static final String REF = "design_template_pk1";

  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_ipfilter_lti");
  }

  @Test
  public void ipFiltersDecideRecordRefusalsAndAreOverridden() throws Exception
  {
    // course_default is kept as the global owner checked at 467; organization_default is stored
    // alongside it.
    Id global = template("course_default");
    template("organization_default");
    Id owner = template("filter_owner");
    User user = PlatformTestSupport.storeUser("ipuser", User.SystemRole.NONE);
    IpFilterManagerImpl mgr = new IpFilterManagerImpl();
    mgr.setCourseOrgGlobalFilters(false, "10.0.0.0/8 192.168.1.7");
    assertEquals("10.0.0.0/255.0.0.0\n192.168.1.7/255.255.255.255", mgr.getCourseOrgGlobalFilterString(false));
    assertNull(mgr.getCourseOrgGlobalFilterString(true));

    // the owner has no filters of its own, so the global ones decide; refusals are recorded
    assertTrue(mgr.passesFilters("10.1.2.3", false, REF, owner, user.getId()));
    assertFalse(mgr.passesFilters("172.16.0.1", false, REF, owner, user.getId()));
    // A second refusal of the same address adds to one block row rather than making a new one,
    // hence a count of 2.
    assertFalse(mgr.passesFilters("172.16.0.1", false, REF, owner, user.getId()));
    List<IpFilterBlock> blocks = mgr.getIpFilterBlocks(REF, owner, false);
    assertEquals(1, blocks.size());
    assertEquals("172.16.0.1", blocks.get(0).getIpAddress());
    assertEquals(2, blocks.get(0).getNumBlocksForUser());

    // overriding a refusal gives the owner its own list: the address, then the global filters
    mgr.overRideFilterBlock(blocks.get(0).getId(), false, REF, owner);
    assertEquals("172.16.0.1/255.255.255.255\n10.0.0.0/255.0.0.0\n192.168.1.7/255.255.255.255",
                 mgr.getFilterString(REF, owner));
    assertTrue(mgr.getIpFilterBlocks(REF, owner, true).isEmpty());
    assertTrue(mgr.passesFilters("172.16.0.1", false, REF, owner, user.getId()));
    assertFalse(mgr.passesFilters("172.16.0.1", false, REF, global, user.getId()));
  }

  @Test
  public void basicLtiDomainConfigsAndLinkCredentials() throws Exception
  {
    BasicLTIDomainConfigManager configs = BasicLTIDomainConfigManagerFactory.getInstance();
    BasicLTIDomainConfig config = configs.ensureDomainConfig("tool.example.com");
    // Ensuring the same domain twice returns the first config, not a second.
    assertEquals(config.getId(), configs.ensureDomainConfig("tool.example.com").getId());
    assertEquals("tool.example.com", configs.loadById(config.getId()).getPrimaryHost().getDomain());
    configs.setStatus(Collections.singletonList(config.getId()), BasicLTIDomainConfig.Status.Excluded);
    assertEquals(BasicLTIDomainConfig.Status.Excluded, configs.loadByDomain("tool.example.com").getStatus());
    // No link has been placed under the domain, so its count is zero.
    assertEquals(0, configs.loadAllWithCounts().get(0).getPlacementCount());

    BasicLTIContentManager links = BasicLTIContentManagerFactory.getInstance();
    // A content id with no stored content; credentials are keyed by it alone.
    Id link = Id.generateId(Content.DATA_TYPE, 4711);
    BasicLTILinkCredential cred = new BasicLTILinkCredential();
    cred.setContentId(link);
    cred.setKey("key");
    cred.setSecret("secret");
    links.saveCredentials(cred);
    assertEquals("secret", links.loadCredentialsForLink(link).getSecret());
    links.deleteCredentialsForLink(link);
    try
    {
      links.loadCredentialsForLink(link);
      fail("credentials deleted");
    }
    catch (KeyNotFoundException e)
    {
      // deleted
    }

    configs.deleteById(config.getId());
    // Expects no config left, so no other test in this class may keep a domain config.
    assertTrue(configs.loadAll().isEmpty());
  }

  @Test
  public void anIntegrationsCourseRoleMappingsAreReplaced() throws Exception
  {
    LmsIntegrationManagerEx mgr = new LmsIntegrationManagerImpl();
    Id integration = Id.generateId(LmsIntegration.DATA_TYPE, 17);
    mgr.setCourseRoleMappings(integration, List.of(mapping(integration, "teacher", "P"), mapping(integration, "learner", "S")));
    // Setting again replaces the integration's mappings instead of adding to them; the
    // comma-separated role list is stored as given.
    mgr.setCourseRoleMappings(integration, List.of(mapping(integration, "learner,guest", "S")));
    List<LmsCourseRoleMapping> maps = LmsCourseRoleMappingDAO.get().loadByLmsIntegrationId(integration);
    assertEquals(1, maps.size());
    assertEquals("learner,guest", maps.get(0).getLmsRoleIds());
    assertEquals("S", maps.get(0).getCourseRolesRole());
  }

  private static Id template(String uid) throws Exception
  {
    // Inserts a template row and hands its generated key back as a design-template Id.
    return JdbcQueryHelper.get("insert into design_template (pk1, template_uid) values (nextval('design_template_seq'), ?)"
                               + " returning pk1").setString(1, uid).getFirstId(DesignTemplate.DATA_TYPE);
  }

  private static LmsCourseRoleMapping mapping(Id integration, String lmsRoles, String courseRole)
  {
    LmsCourseRoleMapping map = new LmsCourseRoleMapping();
    map.setLmsIntegrationId(integration);
    map.setLmsRoleIds(lmsRoles);
    map.setCourseRolesRole(courseRole);
    return map;
  }
}
