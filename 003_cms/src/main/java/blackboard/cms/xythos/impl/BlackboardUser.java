/*
 * Wraps a Blackboard User as a Bridelin UserBase principal and maps Blackboard user ids to
 * Bridelin principal ids of the form BB:U:<external id>, with BB:U:guest reserved for the guest
 * user. buildBlackboardUser is the factory: it chooses the principal id, resolves a home directory
 * and virtual server, and then builds the instance through the private full constructor. Group
 * membership is computed lazily. getGroupMembership triggers internalSetup, which takes the global
 * groups from a shared named cache or, on a miss, builds them through userInitialize from system
 * role, institution roles and groupManager extensions. flushCache removes one user's cached groups
 * by the user's external id string.
 */
package blackboard.cms.xythos.impl;

import blackboard.cms.bridelin.impl.*;
import blackboard.cms.util.ContextCachingLSLoader;
import blackboard.cms.xythos.security.GroupManager;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.PortalRole;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.SimpleCache;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is used to integrate Blackboard and Bridelin user concepts and data
 */
public final class BlackboardUser extends UserBase
{
  /**
   * Placed in context when not to reevaluate user attributes from DB
   */
  public static final String STATE = "bb.bridelin.state";

  /**
   * The current prefix is followed by an external user id, and the old prefix by a user name.
   */
  public static final String PRINCIPAL_ID_PREFIX = "BB:U:";
  public static final String OLD_PRINCIPAL_ID_PREFIX = "U:";

  /**
   * Stays null in the three-argument constructor, which buildBlackboardUser uses only for a
   * temporary instance.
   */
  private User _user;
  /**
   * Becomes true only after internalSetup has assigned the groups; hasBeenSetup can still override
   * it through the context.
   */
  private boolean _hasBeenSetup = false;
  private List<Group> _globalGroups = new ArrayList<Group>();

  /**
   * Created lazily by getCache and shared by all instances.
   */
  private static BridelinGroupCache _cache;

  public static UserBase buildBlackboardUser(User bbUser)
  {
    // A user is treated as a guest if none is given or if the user name is guest; for example,
    // "BB:U:" + "guest" matches the literal.
    boolean isGuest = false;
    String principalID = null;

    try
    {
      if (bbUser == null)
      {
        // a null user is treated as the guest user
        bbUser = UserDbLoader.Default.getInstance().loadGuestUser();
        isGuest = true;
      }
      else if ( "BB:U:guest".equals( PRINCIPAL_ID_PREFIX + bbUser.getUserName() ) == true )
      {
        isGuest = true;
      }

      if ( isGuest == true )
      {
        principalID = "BB:U:guest";
      }
      else
      {
        // Non-guests get an id built from their external id; this can be null if the guest record
        // lookup fails with KeyNotFoundException.
        principalID = bbUserIdToBridelinPrincipalID(bbUser.getId());
      }
    }
    catch (Exception exc)
    {
      // Any lookup failure, including a missing guest record, makes the whole build return null,
      // and callers pass that null on.
      LogServiceFactory.getInstance().logDebug("could not access user account", exc);
      return null;
    }

    // A temporary instance built with the short constructor, used only so that its inherited home
    // directory getters can be queried below; it is replaced before returning.
    BlackboardUser blackboardUser = new BlackboardUser(principalID, bbUser.getUserName(),
        bbUser.getEmailAddress());
    VirtualServer vserver = null;
    String homeDirName = null;
    boolean homeDirExists = true;
    String displayName = null;

    try
    {
      if ( isGuest == true )
      {
        // guest user gets its home dir from BridelinUserDir
        homeDirName = BridelinUserDir.getUserHomeDirectory(bbUser);
        vserver = BridelinData.getVirtualServer();
        homeDirExists = true;

        // display name for the guest comes from the permissions bundle
        displayName = LocalizationUtil.getBundleString("cs_permissions", "UNAUTHENTICATED");
      }
      else
      {
        homeDirName = blackboardUser.getHomeDirectoryName();
        vserver = blackboardUser.getHomeDirectoryVirtualServer();

        // A null or empty name counts as no stored home directory, so a default one is derived and
        // marked for saving below.
        if (homeDirName == null || "".equals(homeDirName))
        {
          homeDirExists = false;

          // make up a valid home dir for this user
          homeDirName = BridelinUserDir.getUserHomeDirectory(bbUser);
          vserver = BridelinData.getVirtualServer();
        }
      }
    } catch (BridelinException xe){
      LogServiceFactory.getInstance().logError("Exception occurred in BlackboardUser.constructor:",xe);
    }

    // bbUser is non-null here, because the guest substitution above has run or the method has
    // already returned.
    blackboardUser = new BlackboardUser(
      bbUser, principalID, vserver, homeDirName, displayName);

    try
    {
      // Only a default directory derived above is saved; guests and users with an existing
      // directory skip this step.
      if (!homeDirExists){
        blackboardUser.setHomeDirectory(homeDirName, vserver);
      }
    } catch (BridelinException xe){
      LogServiceFactory.getInstance().logError("Exception occurred in BlackboardUser setting home dir:",xe);
    }

    return blackboardUser;
  }

  public User getUser()
  {
    return _user;
  }

  /**
   * A guest user is treated as equal to any object.
   */
  @Override
  public boolean equals(Object obj)
  {
    // Guest status is read from the wrapped User, so an instance without a User falls through to
    // the inherited equality.
    if ( _user != null && _user.isGuest() == true)
    {
      return true;
    }

    return super.equals(obj);
  }

  @Override
  public int hashCode()
  {
    // Two instances wrapping equal User objects get the same hash, whatever their principal
    // fields.
    if ( _user != null )
    {
      return _user.hashCode();
    }

    return super.hashCode();
  }

  /**
   * Have we already fetched the attributes for this user?
   */
  private boolean hasBeenSetup()
  {
    // While the STATE attribute is present in the current context, this reports false whatever
    // _hasBeenSetup holds, so every call reruns internalSetup, which still checks the cache first.
    Context context = ContextManagerFactory.getInstance().getContext();
    if(context.getAttribute(STATE) != null)
    {
      return false;
    }
    else
    {
      return _hasBeenSetup;
    }
  }

  /// Interface for UserBase ///

  /**
   * @see UserBase#getGroupMembership()
   *
   * Returns the cached global groups of the user, all portfolio groups that
   * were authenticated in this session and the groups known to UserBase.
   * An unavailable user has no groups.
   */
  @Override
  public String[] getGroupMembership() throws BridelinException
  {
    if ( hasBeenSetup() == false )
    {
      this.internalSetup();
    }

    try
    {
      // An unavailable user gets an empty array even when groups were loaded; a missing User makes
      // this throw, and the catch below wraps that as a PlugInException.
      if ( getUser().getIsAvailable() == false )
      {
        return new String[] {};
      }

      ArrayList<String> stringList = new ArrayList<String>();

      // Null groups and groups without a principal id are skipped.
      for (Group grp : _globalGroups)
      {
        if (grp != null)
        {
          String prId = grp.getPrincipalID();
          if (prId != null)
          {
            stringList.add(prId);
          }
        }
      }

      // Portfolio ids validated in the current session are converted to group principal ids, so
      // these entries depend on the session and are not cached.
      Set<String> set = PortfolioAuthUtil.retrieveValidatedPortfolios();
      Iterator<String> itr = set.iterator() ;
      while (itr.hasNext())
      {
        stringList.add(PortfolioGroup.toBridelinGroupPrincipalID(itr.next()));
      }

      // Entries are appended in order with no removal of duplicates; for example, 2 global groups,
      // 1 portfolio and 1 inherited group give 4 ids.
      String[] bridelinGroups = super.getGroupMembership();

      for ( String bridelinGroup : bridelinGroups )
      {
          stringList.add(bridelinGroup);
      }

      String[] pids = new String[stringList.size()];
      stringList.toArray(pids);
      return pids;
    }
    catch (Exception e)
    {
      throw new PlugInException(e.getMessage(), e);
    }
  }


  @Override
  public String getPrincipalImplName() throws BridelinException
  {
    String principalImplName = super.getPrincipalImplName();

    // Falls back to BlackboardPrincipalMgr when the inherited value is null.
    if ( principalImplName == null )
    {
      principalImplName = getDefaultPrincipalManagerImplClassName();
    }

    return principalImplName;
  }

  /// Public Static Methods ///

  public static Id bridelinUserPrincipalIDToId(String principalID) throws PersistenceException
  {
    Id id = null;

    try
    {
      // The guest id is checked first because the text after the prefix is not a real external id.
      // A null principalID throws a NullPointerException here.
      if("BB:U:guest".equals(principalID) == true )
      {
        id = UserDbLoader.Default.getInstance().loadGuestUser().getId();
      }
      else if (principalID.startsWith(PRINCIPAL_ID_PREFIX))
      {
        // Strips the prefix, so "BB:U:abc" becomes an Id built from "abc". Ids with any other
        // prefix give null.
        id = Id.generateId(User.DATA_TYPE, principalID.substring(PRINCIPAL_ID_PREFIX.length()));
      }

    }
    catch (KeyNotFoundException knfe)
    {
    }

    return id;
  }

  public static String bbUserIdToBridelinPrincipalID(Id id)
    throws PersistenceException
  {
    try
    {
      // The guest record is loaded on every call, and a missing record turns into a null return
      // below.
      if ( id.equals(UserDbLoader.Default.getInstance().loadGuestUser().getId()) == true )
      {
        // Exception: We require that guest always return the following ID.
        return "BB:U:guest";
      }

      return PRINCIPAL_ID_PREFIX + id.getExternalString();
    }
    catch(KeyNotFoundException knfe)
    {
      return null;
    }
  }

  public static String bbUsernameToBridelinPrincipalID(String username)
    throws PersistenceException
  {
    User user = UserDbLoader.Default.getInstance().loadByUserName(username);
    return bbUserIdToBridelinPrincipalID(user.getId());
  }


  public static User getBbUserFromPrincipalId(String principalID) throws PlugInException 
  {
    // Old-style "U:" ids and any other form return null without a database lookup; BB:U:guest
    // passes and loads the guest record.
    if ( principalID.startsWith(PRINCIPAL_ID_PREFIX) == false )
    {
      return null;
    }

    try
    {
      Id userId = bridelinUserPrincipalIDToId(principalID);
      return UserDbLoader.Default.getInstance().loadById(userId);
    }
    catch (KeyNotFoundException e) {}
    catch (PersistenceException e) {
      throw new PlugInException("Error",e);
    }

    return null;
  }

  public static String bridelinUserOldPrincipalIDToUserName(String principalID)
  {
    // The prefix is not checked: the first two characters are always removed, so "U:user1" gives
    // "user1".
    return principalID.substring(OLD_PRINCIPAL_ID_PREFIX.length());
  }

  public static String bbUserNameToBridelinOldPrincipalID(String username)
  {
    return OLD_PRINCIPAL_ID_PREFIX + username;
  }

  public void refreshData() throws PlugInException
  {
    internalSetup();
  }

  public String getPrincipalURL(BridelinServletContext context) throws BridelinException
  {
    ContextConfigData config = context.getContextConfigData();
    WebApplicationModule app = WebApplicationManager.getWebApplicationModuleFromContextConfig(config);
    // Builds host + http-safe "<principal servlet prefix>/bb/<users segment>/<principal id>".
    String url = ServletUtil.getCommonHost(null,context)+ServletUtil.string2HttpSafe(
      app.getPrincipalServletOutPrefix() + "/" +
    "bb" + "/" + BlackboardPrincipalMgr.getUsersURLSegment() + "/" + getID()
                   );
    return url;
  }

  protected String getDefaultPrincipalManagerImplClassName() {
    return BlackboardPrincipalMgr.class.getName();
  }

  public static void flushCache(String id)
  {
    // The id must be the user's external id string, because internalSetup uses that string as the
    // cache key.
    getCache().flush(id);
  }

  /*
   * The global groups of a user are cached, keyed by the external id of the
   * user, so they are only calculated once.
   */
  private void internalSetup() throws PlugInException
  {
    // Checked again because refreshData calls this directly; it is then a no-op once setup is
    // complete and no STATE attribute is present.
    if ( hasBeenSetup() == false )
    {
      String key = getUser().getId().toExternalString();
      try
      {

        // A cache hit skips every database and extension call for this user.
        List<Group> groups = getCache().get(key);
        if (groups == null)
        {
          groups = new ArrayList<Group>();
          userInitialize(this, groups);

          // The list is cached even if userInitialize stopped early, because userInitialize logs
          // its own persistence and security errors and keeps the groups gathered so far.
          getCache().put(key,groups);
        }
        _globalGroups = groups;
        _hasBeenSetup = true;
      } catch (Exception ex)
      {
        LogServiceFactory.getInstance().logError("Exception occurred in BlackboardUser.internalSetup:", ex);
        // Any other failure is logged and rethrown, and _hasBeenSetup stays false so the next call
        // tries again.
        throw new PlugInException("BlackboardUser.internalSetup:181 ", ex);
      }
    }
  }

  /**
   * helper for internalSetup to fetch roles and groups
   */
  private static void userInitialize(BlackboardUser blackboardUser,
      List<Group> globalGroups)
  {
    try
    {
      User user = blackboardUser.getUser();

      // preload the courses of the user
      ContextCachingLSLoader.loadCoursesByUserId(user.getId());

      // unauthenticated shouldn't have a group
      BlackboardSystemRoleGroup sg = BlackboardSystemRoleGroup.buildBlackboardSystemRoleGroup(user.getSystemRole());
      // The role group builders can return null, and null results are not added.
      if(sg != null)
      {
        globalGroups.add(sg);
      }

      // institutional roles
      List<PortalRole> portalRoles = PortalRoleDbLoader.Default.getInstance().loadAllByUserId(user.getId(),null);
      for (int i=0; i < portalRoles.size(); i++)
      {
        PortalRole pRole = portalRoles.get(i);
        // unauthenticated shouldn't have a group
        BlackboardInstitutionRoleGroup gg = BlackboardInstitutionRoleGroup.buildBlackboardInstitutionRoleGroup(pRole);
        if(gg != null)
        {
          globalGroups.add(gg);
        }
      }

      // member in groups
      Set<CourseMembership.Role> rawRolesWithViewGroups =  RoleUtil.getAllCourseRolesWithEntitlement("course.groups.VIEW");
      Set<String> rolesWithViewGroups = new HashSet<String>();
      if (rawRolesWithViewGroups != null)
      {
        Iterator<CourseMembership.Role> itr = rawRolesWithViewGroups.iterator();
        while (itr.hasNext())
        {
          CourseMembership.Role role = itr.next();
          if (role != null)
          {
            rolesWithViewGroups.add(role.getIdentifier());
          }
        }
      }

      Collection<GroupManager> gMgrs =
        ExtensionRegistryFactory.getInstance()
          .getExtensions("blackboard.bridelin.groupManager");
      // Each groupManager extension adds its groups after the role groups, so extension groups
      // come last.
      for (GroupManager gMgr : gMgrs) {
        globalGroups.addAll(gMgr.getGroupMembership(blackboardUser));
      }
    }
    catch (PersistenceException ex)
    {
      // Either failure stops collection at that point; groups already added stay in the list.
      LogServiceFactory.getInstance().logWarning("exception during BlackboardUser.setup",ex);
    } catch (WFSSecurityException ex) {
      LogServiceFactory.getInstance().logWarning("exception during BlackboardUser.setup",ex);
    }
  }

  // @see buildBlackboardUser
  private BlackboardUser(
      User bbUser,
      String principalID,
      VirtualServer homevserver,
      String homeDirName,
      String displayName)
  {
    // Creation and modification times are both set to the current GMT time, and locale and
    // timezone come from the global Parameters defaults.
    super(principalID, bbUser.getUserName(),
        getDisplayName(bbUser, displayName),
        BridelinData.getPrincipalLocation(),
        homevserver,
        homeDirName,
        Parameters.getDefaultLanguage(),
        Integer.valueOf(3),
        Parameters.getDefaultTimezone(),
        bbUser.getEmailAddress(),
        "",
        ServletUtil.getGMT(), ServletUtil.getGMT(), // user created, modified
        new byte[] {});

    _user = bbUser;
  }

  private static String getDisplayName(User bbUser, String displayName)
  {
    // Only an empty or null name is replaced by the locale's short name for the user; if the
    // locale manager cannot be obtained, the original value is returned unchanged.
    if(StringUtil.isEmpty(displayName))
    {
      LocaleManager lm = null;
      try {
        lm = LocaleManagerFactory.getInstance();
      } catch (RuntimeException r) { }

      if(null != lm)
      {
        return lm.getLocale().formatName(bbUser, BbLocale.Name.SHORT);
      }
    }

    return displayName;
  }

  private BlackboardUser(String principalId, String userId, String emailAddress)
  {
    super(principalId, userId, emailAddress);
  }

  /**
   * The cache is used for caching the groups of a user. To flush, use
   * flushCache(id) method in the BlackboardUser.class.
   */
  private static final BridelinGroupCache getCache()
  {
    // Created on first use; later calls return the same instance.
    if(null == _cache)
    {
      _cache = new BridelinGroupCache();
    }

    return _cache;
  }

  /**
   * All entries live in the single named cache, with the user key as the entry key.
   */
  private static final class BridelinGroupCache extends SimpleCache
  {
    private static final String CACHE_NAME = "bridelinPrincipalCache";

    public BridelinGroupCache()
    {
      super(new String[] {CACHE_NAME});
    }

    public List<Group> get(String id)
    {
      // The stored value is cast back to the list type put there by put.
      List<Group> groups = (List<Group>)getCache().get(CACHE_NAME, id);
      return groups;
    }

    public void put(String id, List<Group> groups)
    {
      getCache().put(CACHE_NAME, id, groups);
    }

    public void flush(String id)
    {
      getCache().flush(CACHE_NAME, id);
    }
  }
}
