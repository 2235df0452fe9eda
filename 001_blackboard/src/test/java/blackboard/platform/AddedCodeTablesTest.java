package blackboard.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import blackboard.platform.workctx.WorkContext;
import blackboard.platform.workctx.service.WorkContextDbPersister;
import blackboard.platform.workctx.service.WorkContextInfoDbLoader;
import blackboard.test.PlatformTestSupport;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tables behind code added to the first commit's callers, used through those callers on the
 * started platform: work contexts, IP filters with their recorded blocks, Basic LTI domain configs
 * with hosts and link credentials, and the course role mappings of LMS integrations.
 */
public class AddedCodeTablesTest
{
  private static final String REF = "design_template_pk1";

  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_i42c_added");
  }

  @Test
  public void aWorkContextIsStoredAndLoadedAsInfo() throws Exception
  {
    WorkContext ctx = new WorkContext();
    WorkContextDbPersister.Default.getInstance().persist(ctx);
    assertTrue(Id.isValid(ctx.getId()));
    assertEquals(ctx.getId().toExternalString(),
                 WorkContextInfoDbLoader.Default.getInstance().loadById(ctx.getId()).getId().toExternalString());
  }

  @Test
  public void globalIpFiltersDecideAndRecordRefusedUsers() throws Exception
  {
    for (String uid : new String[] { "course_default", "organization_default" })
    {
      JdbcQueryHelper.get("insert into design_template (pk1, template_uid) values (nextval('design_template_seq'), ?)")
          .setString(1, uid).executeUpdate();
    }
    Id template = Id.generateId(DesignTemplate.DATA_TYPE, JdbcQueryHelper
        .get("select pk1 from design_template where template_uid = 'course_default'").getFirstInt(0));
    User user = PlatformTestSupport.storeUser("i42cIpUser", User.SystemRole.NONE);
    IpFilterManagerImpl mgr = new IpFilterManagerImpl();
    mgr.setCourseOrgGlobalFilters(false, "10.0.0.0/8 192.168.1.7");
    assertEquals("10.0.0.0/255.0.0.0\n192.168.1.7/255.255.255.255", mgr.getCourseOrgGlobalFilterString(false));
    assertEquals("", mgr.getCourseOrgGlobalFilterString(true));

    assertTrue(mgr.passesFilters("10.1.2.3", false, REF, template, user.getId()));
    assertFalse(mgr.passesFilters("172.16.0.1", false, REF, template, user.getId()));
    assertFalse(mgr.passesFilters("172.16.0.1", false, REF, template, user.getId()));
    List<IpFilterBlock> blocks = mgr.getIpFilterBlocks(REF, template, false);
    assertEquals(1, blocks.size());
    assertEquals("172.16.0.1", blocks.get(0).getIpAddress());
    assertEquals(2, blocks.get(0).getNumBlocksForUser());
    mgr.dismissFilterBlock(blocks.get(0).getId());
    assertEquals(1, mgr.getIpFilterBlocks(REF, template, true).size());

    // new global filters replace the old ones
    mgr.setCourseOrgGlobalFilters(false, "172.16.0.0/12");
    assertTrue(mgr.passesFilters("172.16.0.1", false, REF, template, user.getId()));
    assertEquals("172.16.0.0/255.240.0.0", mgr.getCourseOrgGlobalFilterString(false));
  }

  @Test
  public void basicLtiDomainConfigsAndLinkCredentials() throws Exception
  {
    BasicLTIDomainConfigManager configs = BasicLTIDomainConfigManagerFactory.getInstance();
    BasicLTIDomainConfig config = configs.ensureDomainConfig("tool.example.com");
    assertEquals(config.getId(), configs.ensureDomainConfig("tool.example.com").getId());
    assertEquals("tool.example.com", configs.loadById(config.getId()).getPrimaryHost().getDomain());
    configs.setStatus(Collections.singletonList(config.getId()), BasicLTIDomainConfig.Status.Excluded);
    assertEquals(BasicLTIDomainConfig.Status.Excluded, configs.loadByDomain("tool.example.com").getStatus());
    assertEquals(0, configs.loadAllWithCounts().get(0).getPlacementCount());

    BasicLTIContentManager links = BasicLTIContentManagerFactory.getInstance();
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
    assertTrue(configs.loadAll().isEmpty());
  }

  @Test
  public void anIntegrationsCourseRoleMappingsAreReplaced() throws Exception
  {
    LmsIntegrationManagerEx mgr = new LmsIntegrationManagerImpl();
    Id integration = Id.generateId(LmsIntegration.DATA_TYPE, 17);
    mgr.setCourseRoleMappings(integration, List.of(mapping(integration, "teacher", "P"), mapping(integration, "learner", "S")));
    mgr.setCourseRoleMappings(integration, List.of(mapping(integration, "learner,guest", "S")));
    List<LmsCourseRoleMapping> maps = LmsCourseRoleMappingDAO.get().loadByLmsIntegrationId(integration);
    assertEquals(1, maps.size());
    assertEquals("learner,guest", maps.get(0).getLmsRoleIds());
    assertEquals("S", maps.get(0).getCourseRolesRole());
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
