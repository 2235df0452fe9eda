package blackboard.portal.persist.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.platform.module.impl.ModuleManagerImpl;
import blackboard.portal.data.IncludeUrlExtraInfoUtil;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleCategory;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.data.PortalViewer;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleDbPersister;
import blackboard.portal.persist.ModuleGroupDbPersister;
import blackboard.portal.persist.ModuleModuleGroupDbLoader;
import blackboard.portal.persist.ModuleModuleGroupDbPersister;
import blackboard.portal.persist.PortalExtraInfoDbPersister;
import blackboard.portal.servlet.PortalUtil;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Portal modules through the started platform's bound loaders and persisters: the group links the
 * plug-in installer creates when missing, the modules a user may add, and the heavy load the
 * include-URL task reads.
 */
public class ModulePersistenceTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_test_services");
  }

  @Rule
  public final TestRule context = PlatformTestSupport.emptyContext();

  private static Module newModule(String title, String type, boolean userAddable) throws Exception
  {
    Module module = new Module();
    module.setTitle(title);
    module.setExtRef(title);
    module.setModuleTypeExtRef(type);
    module.setEnabledInd(true);
    module.setUserAddableInd(userAddable);
    ModuleDbPersister.Default.getInstance().persist(module);
    return module;
  }

  @Test
  public void addableModulesAreTheUserAddableOnesOfOpenGroupsMatchingTheKeyWord() throws Exception
  {
    ModuleGroup everyone = new ModuleGroup();
    everyone.setTitle("everyone");
    everyone.setModuleGroupType(ModuleGroup.Type.EVERYONE);
    ModuleGroupDbPersister.Default.getInstance().persist(everyone);
    Module weather = newModule("Weather Report", "portal/weather", true);
    Module fixed = newModule("Weather Admin", "portal/weather", false);
    Module news = newModule("News", "portal/news", true);
    ModuleModuleGroupDbPersister mmgPersister = ModuleModuleGroupDbPersister.Default.getInstance();
    for (Module m : new Module[] { weather, fixed, news })
    {
      ModuleModuleGroup mmg = new ModuleModuleGroup();
      mmg.setModuleId(m.getId());
      mmg.setModuleGroupId(everyone.getId());
      mmgPersister.persist(mmg);
    }
    User user = PlatformTestSupport.storeUser("moduleuser1", User.SystemRole.DEFAULT);

    List<CategorizedModuleBean> addable = ModuleDbLoader.Default.getInstance().loadAllAddableForUser(user.getId(), "weather");
    assertEquals(1, addable.size());
    assertEquals(weather.getId(), addable.get(0).getModule().getId());

    ModuleModuleGroupDbLoader mmgLoader = ModuleModuleGroupDbLoader.Default.getInstance();
    assertEquals(everyone.getId(), mmgLoader.loadByModuleIdAndModuleGroupId(news.getId(), everyone.getId()).getModuleGroupId());
    mmgPersister.deleteByModuleId(news.getId());
    try
    {
      mmgLoader.loadByModuleIdAndModuleGroupId(news.getId(), everyone.getId());
      fail("the link was deleted");
    }
    catch (KeyNotFoundException e)
    {
      // the installer creates the missing link
    }
  }

  @Test
  public void heavyLoadCarriesTheModulesOwnExtraInfo() throws Exception
  {
    Module module = newModule("Campus Page", "portal/includeurl", true);
    PortalExtraInfo info = new PortalExtraInfo();
    info.setModuleId(module.getId());
    info.getExtraInfo().setValue(IncludeUrlExtraInfoUtil.URL, "http://localhost/campus");
    PortalExtraInfoDbPersister.Default.getInstance().persist(info);

    List<Module> loaded = ModuleDbLoader.Default.getInstance().heavyLoadByModuleType("portal/includeurl");
    assertEquals(1, loaded.size());
    assertEquals("http://localhost/campus", IncludeUrlExtraInfoUtil.getUrl(loaded.get(0).getPortalExtraInfo().getExtraInfo()));
  }

  @Test
  public void viewersExtraInfoIsReadBackAndEmptyForAnotherViewer() throws Exception
  {
    Module module = newModule("My Courses", "portal/mycourses", true);
    Id viewer = Id.toId(PortalViewer.DATA_TYPE, 41);
    PortalExtraInfo info = PortalUtil.loadPortalExtraInfo(module.getId(), viewer);
    info.getExtraInfo().setValue("Student", "_3_1,_2_1");
    PortalUtil.savePortalExtraInfo(info);

    PortalExtraInfo loaded = PortalUtil.loadPortalExtraInfo(module.getId(), viewer);
    assertEquals(info.getId(), loaded.getId());
    assertEquals("_3_1,_2_1", loaded.getExtraInfo().getValue("Student"));
    assertEquals(null, PortalUtil.loadPortalExtraInfo(module.getId(), Id.toId(PortalViewer.DATA_TYPE, 42))
        .getExtraInfo().getValue("Student"));
  }

  @Test
  public void categoriesAreLoadedInDisplayOrder() throws Exception
  {
    for (String title : new String[] { "Second", "First" })
    {
      ModuleCategory category = new ModuleCategory();
      category.setTitle(title);
      category.setDisplayOrder(title.equals("First") ? 1 : 2);
      ModuleCategoryDAO.get().persist(category);
    }

    List<ModuleCategory> categories = new ModuleManagerImpl().loadAllCategories();
    assertEquals(2, categories.size());
    assertEquals("First", categories.get(0).getTitle());
    assertEquals("Second", categories.get(1).getTitle());
  }
}
