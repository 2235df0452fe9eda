package blackboard.platform.user;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.registry.UserRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.UserFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.platform.social.profile.ProfileProvider;
import blackboard.platform.social.profile.ProfileProviderFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Stores "My Places" settings as a single "key=value," string, and resolves avatar URLs from a
 * profile provider, local avatar files or a default image.
 */
public class MyPlacesUtil {
  
  /* User Registry and User Data storage key for the "My Places" settings. */
  public static final String MY_PLACES_SETTINGS_KEY = "myplaces.settings";
  /* Key for persisting our system avatar type setting */
  public static final String SYS_AVATAR_TYPE_KEY = "system_avatar_setting.type";
  /**
   * Registry key for a system avatar image directory. Nothing in this class reads it.
   */
  public static final String SYS_AVATAR_IMAGE_DIR_KEY = "system_avatar_setting.image_dir";
  /* Separator and Delimiter entries used in parsing the user data configuration settings string from user registry and user data storage */
  public static final String SEPARATOR = "=";
  /**
   * Neither keys nor values may contain "," or "=", because parsing splits on "," and then on the
   * first "=".
   */
  public static final String DELIMITER = ",";
  /**
   * A relative web path that is used when avatars are enabled but no image is found.
   */
  public static final String DEFAULT_AVATAR_IMG = "/images/ci/ng/default_profile_avatar.png";
  
  
  public enum Setting {
    /**
     * COURSES_CUTOFF and ORGS_CUTOFF default to an empty string, which a parse never stores. The
     * avatar flags default to "false".
     */
    COURSES_CUTOFF("courses_cutoff"), ORGS_CUTOFF("orgs_cutoff"), AVATAR_SHOW_SYSDEF("avatar_show_sysdef"), AVATAR_SHOW_USER("avatar_show_user");
        
    private final String _userDataKey;

    Setting(String userDataKey) { _userDataKey = userDataKey;}
    
    public String getKey() { return _userDataKey;}
  }
  
  // User data settings that control the visibility of the links in the list. The "cms_bookmarks" key is used for SHOW_MY_BOOKMARKS.
  public enum LinkVisibilitySetting {
    /**
     * When no value is stored, every link defaults to visible ("true").
     */
    SHOW_MY_COURSES("my_courses"), SHOW_MY_ORGS("my_organizations"), SHOW_MY_BOOKMARKS("cms_bookmarks");

    private final String _userDataKey;
  
    LinkVisibilitySetting(String userDataKey) { _userDataKey = userDataKey;}
    
    public String getKey() { return _userDataKey;}
  }
  
  /**
   * The names are lower case because getAvatarType matches the registry string exactly through
   * valueOf.
   */
  public enum AvatarType {none, system, user}

  /**
   * 
   * Save the user data for the "My Places" preferences.
   * The key in the user data storage is "myplaces.settings" 
   * The value is a list of "key=value" pairs, each followed by ",".
   * 
   * @param linksMap
   */
  public static void saveMyPlacesUserData(Map<String, Object> linksMap) {
    // Example: {my_courses=true, orgs_cutoff=5} is written as "my_courses=true,orgs_cutoff=5,".
    // The order follows the map's iteration order.
    StringBuffer linksUserData = new StringBuffer();
    for (Map.Entry<String, Object> entry : linksMap.entrySet()) {
      linksUserData.append(entry.getKey());
      linksUserData.append(MyPlacesUtil.SEPARATOR);
      linksUserData.append(entry.getValue());
      linksUserData.append(MyPlacesUtil.DELIMITER);
    }

    UserDataService userDataSrv = UserDataServiceFactory.getInstance();
    // An empty map writes nothing, so the previously stored value is kept and is not cleared.
    if (StringUtil.notEmpty(linksUserData.toString())) {
        userDataSrv.setString(MyPlacesUtil.MY_PLACES_SETTINGS_KEY, linksUserData.toString(), UserDataService.Scope.PERMANENT);
    }
    
  }
  
  /**
   * 
   * Retrieve the the Map of "key=value" pairs from the user data
   * The key in the user data storage is "myplaces.settings"
   * 
   * @return Map
   */
  public static Map<String, String> getMyPlacesUserData() {
    // A null id means the settings are read from the current session's user data service, not from
    // the registry.
    return getMyPlacesUserData(null);
  }

  /**
   * Retrieve the the Map of "key=value" pairs from the user data
   * The key in the user data storage is "myplaces.settings"
   * 
   * @return Map<String, String>
   */
  public static Map<String, String> getMyPlacesUserData(Id userId) {
    String myPlacesUserData = null;
    
    // lookup stored data
    if (null != userId && userId.isSet()){
      // cache in the context and check there first
      Context ctx = ContextManagerFactory.getInstance().getContext();
      // The key combines the settings key and the user id, so per-user cache entries in the shared
      // context stay separate.
      String key = MY_PLACES_SETTINGS_KEY+userId.toExternalString();
      myPlacesUserData = (String)ctx.getAttribute(key);
      if (myPlacesUserData == null){
        // If not in the context load from the registry and store it in the context for future use
        myPlacesUserData = UserRegistryUtil.getString(userId, MY_PLACES_SETTINGS_KEY, null);
        // Stores "" instead of null, so a user with no settings is cached and the registry is not
        // queried again during the same context.
        if (myPlacesUserData == null) myPlacesUserData = "";//ensure null doesn't get set in context
        ctx.setAttribute(key, myPlacesUserData);
      }
    } else {
      UserDataService userDataService = UserDataServiceFactory.getInstance();
      // returns null if the setting does not exist
      myPlacesUserData = userDataService.getString(MyPlacesUtil.MY_PLACES_SETTINGS_KEY, UserDataService.Scope.PERMANENT, null);
    }

    Map<String, String> userSettingsMap = new HashMap<String, String>();

    MyPlacesUtil.initializeMap(userSettingsMap);
    
    if (StringUtil.notEmpty(myPlacesUserData)) {
      StringTokenizer tokenizer = new StringTokenizer(myPlacesUserData, MyPlacesUtil.DELIMITER, false);
      while(tokenizer.hasMoreTokens()) {
        String keyValueString = tokenizer.nextToken();
        int separatorIndex = keyValueString.indexOf(MyPlacesUtil.SEPARATOR);
        // Entries with nothing before or after "=" are skipped, for example "=x" or "key=".
        // Because of this, a cutoff can never be set back to "".
        if (separatorIndex > 0 && (separatorIndex < keyValueString.length() - 1) ) {
          // Only the first "=" splits, so "a=b=c" stores the value "b=c". A later duplicate key
          // overwrites an earlier one.
          userSettingsMap.put(keyValueString.substring(0, separatorIndex), keyValueString.substring(separatorIndex + 1) );
        }
      }
    }
    return userSettingsMap;
  }
  
  
  /**
   * Searches the enum definitions for all the values and initializes the Map with default values,
   * where all links are visible
   * 
   * @param linksMap
   */
  private static void initializeMap(Map<String, String> linksMap) {
    // Defaults are put in before parsing, so stored pairs override them, and keys that are absent
    // keep these values.
    for (LinkVisibilitySetting link : LinkVisibilitySetting.values()) {
      linksMap.put(link.getKey(), String.valueOf(Boolean.TRUE));
    }
    linksMap.put(Setting.COURSES_CUTOFF.getKey(), "");
    linksMap.put(Setting.ORGS_CUTOFF.getKey(), "");
    //avatar settings default to false
    linksMap.put(Setting.AVATAR_SHOW_SYSDEF.getKey(), String.valueOf(Boolean.FALSE));
    linksMap.put(Setting.AVATAR_SHOW_USER.getKey(), String.valueOf(Boolean.FALSE));
  }
  
  /**
   * Retrieves the avatar image from the file system if it exists.
   * Returns URL to avatar image to be used in HTML <img> "src" attribute.
   * @param userId
   * @return String URL of avatar image
   */
  public static String getAvatarImage(AvatarType type, Id userId) throws FileSystemException {
    User u = null;
    // When no id is given, both the user id and the user come from the context, which avoids a
    // database load when they match.
    if ((null==userId) || ( ! userId.isSet())){
      Context ctx = ContextManagerFactory.getInstance().getContext();
      userId = ctx.getUserId();
      u = ctx.getUser();
    }
    
    try {
      // A supplied id always triggers a load. If the load fails, u stays null (or the context
      // user), and the other overload then falls back to the context user.
      if (u==null || !u.getId().equals(userId)){
        u = UserDbLoader.Default.getInstance().loadById(userId);
      }
    } catch (PersistenceException pe) {
      LogServiceFactory.getInstance().logError("An error occurred while loading user with id ["+userId+"].",pe);
    }
    
    return MyPlacesUtil.getAvatarImage(type, u);
  }
  
  /**
   * Retrieves the avatar image from the file system if it exists.
   * Returns URL to avatar image to be used in HTML <img> "src" attribute.
   * @param user
   * @return String URL of avatar image
   */
  public static String getAvatarImage(AvatarType type, User user) throws FileSystemException {
    String imageFileName = null;
    if (null==user){
      Context ctx = ContextManagerFactory.getInstance().getContext();
      user = ctx.getUser();
    }
    
    if(null != user)
    {
      boolean profileProviderAvailable = false;
      Id userId = user.getId();
      

      ProfileProvider profile = ProfileProviderFactory.getInstance();
      
      try
      {
        profileProviderAvailable = profile.isAvailableForUser(user);
        // The provider URL takes precedence. It is only fetched when the provider is available for
        // this user.
        imageFileName = (profileProviderAvailable) ? profile.getAvatarUrl(user) : null;
      }
      catch(Throwable th)
      {
        // Any provider failure, Errors included, is logged and treated like having no image.
        // ThreadDeath is passed on.
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Error in calling methods in the registered profile provider.", th);
      }
      
      // With a provider available but no URL, the default image is used only when the user has
      // turned the avatar off. A local lookup that finds nothing returns null.
      if (profileProviderAvailable) {
        if(StringUtil.isEmpty(imageFileName) && avatarsEnabled())
        {
          if (displayAvatar(userId)) {
            imageFileName = getLocalAvatarImage(type, userId);
          }
          else {
            // The user has turned off their avatar
            imageFileName = MyPlacesUtil.DEFAULT_AVATAR_IMG;
          }
        }
      } 
      else // no profile provider configuration  
      {
        // When avatars are disabled at system level, this returns null and the caller falls back
        // to icons.
        if (avatarsEnabled()) {
          if (displayAvatar(userId)) {
            imageFileName = getLocalAvatarImage(type, userId);
          }
          
          if (StringUtil.isEmpty(imageFileName)) {
            imageFileName = MyPlacesUtil.DEFAULT_AVATAR_IMG;
          }
        }
      }
    } 
    return imageFileName;
  }
  
  /**
   * Wrapper since getAvatarImage is overloaded and you can't use method reference.
   * Uses the system avatar type.
   * @param userId
   * @return String URL of avatar image
   **/
  public static String getAvatarImage(Id userId) throws FileSystemException {
    // Uses the system-wide avatar type, not a per-user choice.
    return getAvatarImage(getAvatarType(),userId);
  }

  public static String getAvatarImage(User user) throws FileSystemException {
   String avatarImage = getAvatarImage(getAvatarType(), user);
   // Unlike the other overloads, this one never returns null or "", because callers put the result
   // straight into src.
   if(StringUtil.isEmpty(avatarImage)){ //Since this will be used in 'src' attribute we will give default url in case of null
    avatarImage = DEFAULT_AVATAR_IMG;
   }
   return avatarImage;
  }
  

  /**
   * Retrieves the local avatar image than is either uploaded by the user or from the system
   * 
   * @param type
   * @param userId
   * @return the web path of the first image in the avatar directory, or null if there is none
   * @throws FileSystemException
   */
  public static String getLocalAvatarImage(AvatarType type, Id userId) throws FileSystemException {
    String imageFileName = null;
    boolean userUploaded = type.equals(AvatarType.user); 
    UserFileManager uMgr = (UserFileManager) FileSystemServiceFactory.getInstance().getFileManager(User.DATA_TYPE);
    // The boolean picks the user-uploaded directory over the system one. Whatever the second
    // argument controls is fixed at false for both calls.
    File imageDir = uMgr.getAvatarDirectory(userUploaded, false, userId);
    // Returns the first entry in listing order, which File.list does not guarantee. An I/O error
    // makes list() return null and throw a NullPointerException here.
    if(imageDir.exists() && imageDir.list().length > 0) {
      imageFileName = uMgr.getWebAvatarDirectory(userUploaded, false, userId) + imageDir.list()[0];
    }
    return imageFileName;
  }
  
  /**
   * Reads the system avatar type from the registry.
   * 
   * @return the avatar type, or none if it is not set or invalid
   */

  public static AvatarType getAvatarType() {
    AvatarType type = AvatarType.none;
    // A missing entry, or one that does not exactly match "none", "system" or "user", gives none.
    String typeEntry = SystemRegistryUtil.getPersistentString(SYS_AVATAR_TYPE_KEY, null);
    try {
      if (typeEntry != null){
        type = AvatarType.valueOf(typeEntry);
      }
    } catch (IllegalArgumentException iae) {
      // Ignore errors as they will just end up being None
    }
    return type;
  }
  
  /**
   * Returns a boolean to indicate that avatar images can used in the Nav Panel.
   * @return boolean indicating whether the Nav Panel should use Avatar Images rather than Icons images
   */
  public static boolean avatarsEnabled(){
     // If entry does not exist in the registry it will default to type none
     return ! getAvatarType().equals(AvatarType.none);
   }
  
  /**
   * Checks if an Avatar image should be displayed for a given user.
   * If the user has chosen the system avatar and it is enabled at the system level it will display it
   * If the user has selected their own image to be displayed as the avatar then show it
   * @param userId
   * @return true if an avatar should be displayed
   */
 private static boolean displayAvatar(Id userId) {
    // The keys looked up below are always present, thanks to initializeMap, so equals cannot be
    // called on null.
    Map<String, String> userData = getMyPlacesUserData(userId);
    // The setting must match the system avatar type. A user flag for the other type is ignored.
    boolean userUsingSystemAvatar = getAvatarType().equals(AvatarType.system) && (userData.get(Setting.AVATAR_SHOW_SYSDEF.getKey()).equals(String.valueOf(Boolean.TRUE)));
    boolean userUsingUploadedAvatar = getAvatarType().equals(AvatarType.user) && (userData.get(Setting.AVATAR_SHOW_USER.getKey()).equals(String.valueOf(Boolean.TRUE)));
    return userUsingSystemAvatar || userUsingUploadedAvatar;
  }
  
  /**
   * Checks to see if the User in context is associated with a Profile Provider
   * and whether the controls for adding a local avatar should be hidden
   * @return true if the controls should be hidden
   */
  public static boolean hideLocalAvatarControls(){
    boolean hide = false;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User userInContext = ctx.getUser();
    
    try
    {
      ProfileProvider profile = ProfileProviderFactory.getInstance();
      // When the provider check fails, the controls are shown and the error is logged. A null
      // context user is passed to the provider as is.
      hide = profile.isAvailableForUser(userInContext);
    }
    catch(Throwable th) 
    {
      ExceptionUtil.checkForThreadDeath(th);
      LogServiceFactory.getInstance().logError("Error in calling methods in the registered profile provider.", th);
    }
    
    return hide;
  }
}
