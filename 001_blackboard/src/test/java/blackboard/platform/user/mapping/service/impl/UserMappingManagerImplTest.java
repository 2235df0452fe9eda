package blackboard.platform.user.mapping.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMapping.MappingState;
import blackboard.platform.user.mapping.service.UserMapping.SynchStatus;
import blackboard.platform.user.mapping.service.UserMappingManager;
import blackboard.platform.user.mapping.service.UserMappingManagerFactory;
import blackboard.platform.user.mapping.service.UserMappingSupport;
import blackboard.test.PlatformTestSupport;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user map registered, its users mapped and listed through the started platform's
 * UserMappingManager, as the Connect synchronization does with its map.
 */
public class UserMappingManagerImplTest
{
  private static final String SUPPORT_POINT = "test.emailMappingSupport";

  /** Keys users by their email address, as an integration registers it at the map's point. */
  public static class EmailKeys implements UserMappingSupport
  {
    @Override
    public String getMappingKey(User user)
    {
      // Users with the same email address get the same key, which is what makes them duplicates.
      return user.getEmailAddress();
    }
  }

  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_usermapping");
    // The extension registers EmailKeys at SUPPORT_POINT. The map names this same point in
    // registerMap, and that is how mapAllUsers finds its key source.
    String xml = "<definition namespace=\"test\"><extension id=\"emailKeys\" point=\"" + SUPPORT_POINT
                 + "\" class=\"" + EmailKeys.class.getName() + "\"/></definition>";
    PlatformTestSupport.registerExtensions(xml);
  }

  @Test
  public void usersAreMappedListedAndTheirChangesTracked() throws Exception
  {
    // Ann and Cid share one address, so both are reported as duplicated. Bob's address is his own.
    User ann = user("umAnn", "same@example.edu");
    User bob = user("umBob", "bob@example.edu");
    User cid = user("umCid", "same@example.edu");
    UserMappingManager mgr = UserMappingManagerFactory.getInstance();
    assertFalse(mgr.mapExists("TestUserMap"));
    mgr.registerMap("TestUserMap", true, SUPPORT_POINT);
    assertTrue(mgr.mapExists("TestUserMap"));

    mgr.mapAllUsers("TestUserMap", SynchStatus.PendingFull);
    Map<Id, UserMapping> mapped = byUser(mgr.getUserMappings(MappingState.values(), SynchStatus.PendingFull, "TestUserMap"));
    assertEquals("bob@example.edu", mapped.get(bob.getId()).getMappingKey());
    assertEquals(MappingState.New, mapped.get(ann.getId()).getMappingState());
    // The duplicates are expected in this order, Ann before Cid.
    assertEquals(List.of(ann.getId(), cid.getId()), mgr.getDuplicatedMappedUsers("TestUserMap").stream().map(User::getId).toList());

    // a successful synchronization resets the mappings; then a user changes and one is deleted
    mgr.updateMappingStates(MappingState.None, SynchStatus.None, SynchStatus.PendingFull, "TestUserMap");
    // After the reset, no mapping is left with the PendingFull status.
    assertTrue(mgr.getUserMappings(MappingState.values(), SynchStatus.PendingFull, "TestUserMap").isEmpty());
    bob.setEmailAddress("robert@example.edu");
    UserDbPersister.Default.getInstance().persist(bob);
    UserDbPersister.Default.getInstance().deleteById(cid.getId());

    // Mapping again compares each user against the stored key. Ann is unchanged, Bob's key
    // differs, and Cid no longer exists.
    mgr.mapAllUsers("TestUserMap", SynchStatus.PendingFull);
    mapped = byUser(mgr.getUserMappings(MappingState.values(), SynchStatus.PendingFull, "TestUserMap"));
    assertEquals(MappingState.None, mapped.get(ann.getId()).getMappingState());
    assertEquals(MappingState.Modified, mapped.get(bob.getId()).getMappingState());
    assertEquals("robert@example.edu", mapped.get(bob.getId()).getMappingKey());
    assertEquals(MappingState.Deleted, mapped.get(cid.getId()).getMappingState());
    // With Cid deleted, Ann is the only user left with the shared address, so there are no
    // duplicates.
    assertTrue(mgr.getDuplicatedMappedUsers("TestUserMap").isEmpty());

    mgr.deleteMappingsByState(MappingState.Deleted, SynchStatus.PendingFull, "TestUserMap");
    mapped = byUser(mgr.getUserMappings(MappingState.values(), SynchStatus.PendingFull, "TestUserMap"));
    assertFalse(mapped.containsKey(cid.getId()));

    mgr.unregisterMap("TestUserMap");
    assertFalse(mgr.mapExists("TestUserMap"));
  }

  @Test
  public void aMapWithoutSupportAtItsPointCannotBeMapped() throws Exception
  {
    UserMappingManager mgr = UserMappingManagerFactory.getInstance();
    // No support is registered at this point, so mapAllUsers cannot build keys.
    mgr.registerMap("NoSupportMap", false, "test.noSuchSupport");
    try
    {
      mgr.mapAllUsers("NoSupportMap", SynchStatus.PendingFull);
      fail("no support registered at the map's point");
    }
    catch (IllegalStateException e)
    {
      // The failed run must leave no partial mappings behind.
      assertTrue(mgr.getUserMappings(MappingState.values(), SynchStatus.PendingFull, "NoSupportMap").isEmpty());
    }
    finally
    {
      // The map is unregistered even on failure, so that it cannot leak into the other test.
      mgr.unregisterMap("NoSupportMap");
    }
  }

  private static User user(String userName, String email) throws Exception
  {
    User user = new User();
    user.setUserName(userName);
    user.setPassword("secret");
    user.setGivenName(userName);
    user.setFamilyName("Mapped");
    user.setEmailAddress(email);
    UserDbPersister.Default.getInstance().persist(user);
    return user;
  }

  private static Map<Id, UserMapping> byUser(List<UserMapping> mappings)
  {
    // toMap throws on a repeated user id, so this also checks that a user has at most one mapping
    // per map.
    return mappings.stream().collect(Collectors.toMap(UserMapping::getUserId, m -> m));
  }
}
