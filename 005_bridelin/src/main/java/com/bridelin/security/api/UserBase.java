/*
 * Represents one user principal: its fields are read lazily from the user table, and changes are
 * written back through the UserBaseSql class found for the connection. The getters call
 * populateFromDB the first time a field is null and the object is not yet marked populated. The
 * full constructor supplies every field and marks the object populated, so instances built that
 * way never query. The setters for stored user columns share one sequence: check that the
 * principal manager allows the change, warn if the instance is read-only, write under an admin
 * context, record a UserChangedEventImpl holding the previous value, commit, then evict the
 * principal from PrincipalManager's cache. Per-user settings live as properties on the user's home
 * directory, or on the default server's root directory, under the property name plus the principal
 * ID.
 */
package com.bridelin.security.api;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DateFormatCode;
import com.bridelin.common.api.Language;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.IndexedDeadProperty;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.fileSystem.events.UserChangedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.GrantedAccessBaseUtil;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.PrincipalUtil;
import com.bridelin.security.PropertyImpl;
import com.bridelin.security.UserBasePropertyStore;
import com.bridelin.security.api.sql.UserBaseSql;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyOwner;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.security.GlobalUserCacheManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements PropertyOwner by passing every property operation to a UserBasePropertyStore, which
 * each constructor creates for this user.
 */
public class UserBase extends PrincipalBase implements PropertyOwner {

  /**
   * Validate an email address.  if it is blank, return true.
   */
  public static final boolean isValidateEmailAddress(final String p_emailAddress) {
    // Only the exact empty string is accepted here. Null falls through to isValidEmailAddress and
    // is rejected, so "" gives true, null gives false, and "a@b" depends on EMAIL_PATTERN.
    if ("".equals(p_emailAddress)) {
      return true;
    } else {
      return UserBase.isValidEmailAddress(p_emailAddress);
    }
  }

  /**
   * Validate an email address.  Returns false for null or "", otherwise
   * whether the address matches EMAIL_PATTERN.
   */
  public static final boolean isValidEmailAddress(final String p_emailAddress) {

    if (p_emailAddress == null || "".equals(p_emailAddress)) {
      return false;
    }
    final Matcher m = EMAIL_PATTERN.matcher(p_emailAddress);
    if (m.matches()) {
      return true;
    }
    return false;
  }

  /**
   * Returns the URL for this Principal that can be used as a reference in other
   * objects (such as GroupMember).  Returns null for the public pseudo-principals.
   */
  @Override
  public String getPrincipalURL(BridelinServletContext p_context) throws BridelinException {
    String principalID = this.getPrincipalID();
    // The two PUBLIC pseudo-principals and the unauthenticated principal have no user record to
    // point to, so callers get null instead of a URL and must handle it.
    if (principalID.equals("ALL_PRINCIPALS@PUBLIC") || principalID.equals("AUTHENTICATED@PUBLIC")
            || principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
      return null;
    }

    VirtualServer l_server = null;
    String l_prncServletOutPrefix = null;
    // With a servlet context, the prefix comes from that context's web application module and
    // l_server stays null, leaving the host choice to ServletUtil.getCommonHost. Without one, the
    // user's own virtual server is used, found from getLocation (which may load from the
    // database), together with the global principal servlet prefix.
    if (p_context != null) {
      ContextConfigData config = p_context.getContextConfigData();
      WebApplicationModule app = WebApplicationManager.getWebApplicationModuleFromContextConfig(config);
      l_prncServletOutPrefix = app.getPrincipalServletOutPrefix();
    } else {
      l_server = VirtualServer.find(this.getLocation());
      l_prncServletOutPrefix = Parameters.getPrincipalServletOutPrefix();
    }

    // Only the path part goes through string2HttpSafe; the host is prepended afterwards. For
    // prefix "/p" and ID "jdoe", the path before escaping is "/p/wfs/users/jdoe".
    String url = ServletUtil.getCommonHost(l_server, p_context) + ServletUtil.string2HttpSafe(l_prncServletOutPrefix + "/" + "wfs" + "/" + "users" + "/" + this.getID());
    return url;
  }

  public String getLocation() throws BridelinException {
    // This is the lazy-load rule shared by the getters. The database is read only when the field
    // is null and populateFromDB has not yet set m_populated. Once populated, a field that is
    // still null stays null and no further queries are made for it.
    if (this.m_location == null && !this.m_populated) {
      populateFromDB();
    }
    return this.m_location;
  }

  /**
   * Returns the authenticator bytes as loaded from the row, or as last assigned by
   * setAuthenticator. validateAuthenticator compares against this value.
   */
  public byte[] getAuthenticator() throws BridelinException {
    if (this.m_authenticator == null && !this.m_populated) {
      populateFromDB();
    }
    return this.m_authenticator;
  }

  public DateFormat getDateFormat() throws BridelinException {
    // Combines three per-user settings. Each may load from the database or fall back to a default,
    // so the formatter always receives a format code, a language and a timezone.
    DateFormat sdf = (new DateFormatCode(this.getDateFormatCode())).getDateFormat(this.getLanguageCode(), this.getTimezoneCode());
    return sdf;
  }

  @Override
  public String getPrincipalID() {
    return this.m_principalID;
  }

  public String[] getGroupMembership() throws BridelinException {
    // Loaded once and cached in m_localGroups; setUserGroupMembership can replace it. An empty
    // array from the database is cached too, so only a null field triggers another query.
    if (this.m_localGroups == null) {
      this.m_localGroups = getGroupsFromDB();
    }
    return this.m_localGroups;
  }

  public String[] getUserGroupMembership() throws BridelinException {
    // Returns exactly what getGroupMembership returns, including its cached array.
    return getGroupMembership();
  }

  public String getGroupMembershipDigest() throws BridelinException {
    // The digest is cached globally by principal ID. On a miss, the membership from
    // PrincipalManager is hashed and stored together with the group count and whether a super-user
    // group is among them. Later calls for the same principal then skip the group lookup.
    String groupDigest = GlobalUserCacheManager.getDigest(this.getPrincipalID());
    if (groupDigest == null) {
      boolean isInSuperUserGroup = false;
      String[] l_groups = PrincipalManager.getGroupMembership(this);
      groupDigest = PrincipalUtil.calculateGroupMembershipDigest(l_groups);
      isInSuperUserGroup = PrincipalUtil.containsSuperUserGroup(l_groups);
      GlobalUserCacheManager.setDigest(this.getPrincipalID(), groupDigest, l_groups.length, isInSuperUserGroup);
    }
    return groupDigest;
  }

  public String recalculateGroupMembershipDigest() throws BridelinException {
    return PrincipalManager.recalculateGroupMembershipDigest(this);
  }

  public Timestamp getCreationDate() {
    // Unlike the other getters, this one does not populate from the database. A missing creation
    // date is reported as the epoch, Timestamp(0), rather than null.
    if (this.m_creationDate == null) {
      return new Timestamp(0);
    }
    return this.m_creationDate;
  }

  public FileSystemDirectory getHomeDirectory(Context p_context) throws BridelinException {
    // The lookup needs both the name and the server. If either is unset, or the entry found is not
    // a directory, the user has no home directory and null is returned.
    if (this.getHomeDirectoryName() == null || this.getHomeDirectoryVirtualServer() == null) {
      return null;
    }
    FileSystemEntry l_entry = FileSystem.findEntry(this.getHomeDirectoryVirtualServer(), this.getHomeDirectoryName(), false, p_context);
    if (l_entry != null && l_entry instanceof FileSystemDirectory) {
      return (FileSystemDirectory) l_entry;
    }
    return null;
  }

  public String getHomeDirectoryName() throws BridelinException {
    if (this.m_homeDirectoryName == null && !this.m_populated) {
      populateFromDB();
    }
    return this.m_homeDirectoryName;
  }

  public VirtualServer getHomeDirectoryVirtualServer() throws BridelinException {
    if (this.m_homeDirectoryVirtualServer == null && !this.m_populated) {
      populateFromDB();
    }
    return this.m_homeDirectoryVirtualServer;
  }

  public int getDateFormatCode() throws BridelinException {
    if (this.m_dateTimeFormatCode == null && !this.m_populated) {
      populateFromDB();
    }
    // When the column was never loaded or is absent, the value falls back to format code 3. That
    // value is cached in the field, so later calls return it without checking again.
    if (this.m_dateTimeFormatCode == null) {
      m_dateTimeFormatCode = Integer.valueOf(3);
    }
    return this.m_dateTimeFormatCode.intValue();
  }

  public String getTimezoneCode() throws BridelinException {
    if (this.m_timezoneCode == null && !this.m_populated) {
      populateFromDB();
    }
    // A missing timezone is replaced by the server-wide default and cached in the field, so the
    // default in effect at first use sticks to this instance.
    if (this.m_timezoneCode == null) {
      m_timezoneCode = Parameters.getDefaultTimezone();
    }
    return this.m_timezoneCode;
  }

  public Timestamp getLastUpdateDate() throws BridelinException {
    if (this.m_lastUpdateDate == null && !this.m_populated) {
      populateFromDB();
    }
    return this.m_lastUpdateDate;
  }

  public String getLanguageCode() throws BridelinException {
    if (this.m_languageCode == null && !this.m_populated) {
      populateFromDB();
    }
    // A missing language is replaced by the server-wide default language and cached in the field,
    // just like the timezone.
    if (this.m_languageCode == null) {
      m_languageCode = Parameters.getDefaultLanguage();
    }
    return this.m_languageCode;
  }

  /**
   * Get the unique identifier for this User.
   * This is used in URLs to uniquely name a user.
   */
  @Override
  public String getID() throws BridelinException {
    if (this.m_id == null && !this.m_populated) {
      populateFromDB();
    }
    // Both null and empty IDs are replaced with a synthetic one, so callers never get an empty
    // value. For example, principal ID "jdoe@X" with no stored ID yields "_UNKNOWN_UIDjdoe@X". The
    // synthetic value is cached in m_id.
    if (this.m_id == null || "".equals(this.m_id) ) {
      this.m_id = UNKNOWN_UID + this.getPrincipalID();
    }

    return this.m_id;
  }

  /**
   * Return the dispay Name for the user.  May return a null value if not one provided.
   */
  @Override
  public String getDisplayName() throws BridelinException {
    if (this.m_displayName == null && !this.m_populated) {
      populateFromDB();
    }
    return this.m_displayName;
  }

  /**
   * Return the translated display name of the user.  The guest and no-user principals
   * are looked up in the storage server message bundle.  Otherwise the display name
   * is returned if set, else the ID.
   */
  @Override
  public final String getTranslatedDisplayName(String p_languageCode) throws BridelinException {
    // The default storage-server bundle is used unless a non-empty language code is given.
    MessageBundle l_msgBun = MessageBundleImpl.getDefaultStorageServerMessageBundle();
    if (p_languageCode != null && !p_languageCode.equals("")) {
      l_msgBun = MessageBundleImpl.getStorageServerMessageBundle(p_languageCode);
    }

    // The guest and no-user principals have fixed translated labels. Every other user gets the
    // stored display name, or the ID when the display name is null or empty.
    if (this.getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
      return l_msgBun.getString("USER_GUEST_USER");
    } else if (this.getPrincipalID().equals("NO_USER@PUBLIC")) {
      return l_msgBun.getString("USER_NO_USER");
    } else {
      String l_allegedDisplayName = this.getDisplayName();
      if (l_allegedDisplayName != null && !l_allegedDisplayName.equals("")) {
        return l_allegedDisplayName;
      } else {
        return this.getID();
      }
    }
  }

  public String getEmailAddress() throws BridelinException {
    if (this.m_emailAddress == null && !this.m_populated) {
      populateFromDB();
    }
    return this.m_emailAddress;
  }

  public boolean isNativeEmailClientEnabled(Context p_context) throws BridelinException {
    int method = this.getEmailMethod(p_context);
    // Only email method 1 counts as the native client. Any other value gives false, including a
    // global default other than 1 when users cannot choose.
    if (method == 1) {
      return true;
    } else {
      return false;
    }
  }

  public int getEmailMethod(Context p_context) throws BridelinException {

    // When users are not allowed to choose, the per-user property is never read and the global
    // default applies to everyone.
    if (!Parameters.canUsersChooseEmailMethod()) {
      return Parameters.getDefaultEmailMethod();
    }
    PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "EmailMethod", p_context);
    if (l_propDef == null) {
      // The property definition is created on first use with datatype 3, the same code the
      // home-directory getters handle as a LongProperty. This matches the LongProperty cast below
      // and what setEmailMethod stores.
      l_propDef = PropertyDefinitionManager.createPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "EmailMethod", 3, false, false, false, false, true, false, null, p_context);
    }

    // Read without permission checks. If the user never set a method, the property is absent and
    // the global default is returned.
    LongProperty l_prop = (LongProperty) this.getProperty(l_propDef, false, p_context);
    if (l_prop != null) {
      return l_prop.getLongValue().intValue();
    } else {
      return Parameters.getDefaultEmailMethod();
    }
  }

  public String getEmailClient(HttpServletRequest p_req) {
    // The email client choice lives in a browser cookie, not in the user record, so it belongs to
    // the browser that sent the request.
    return ServletUtil.getCookie(p_req, "BridelinEmailClient", null);
  }

  public void setEmailClient(HttpServletResponse p_res, String p_client) {
    Cookie l_emailClientCookie = new Cookie("BridelinEmailClient", p_client);
    // A max age of Integer.MAX_VALUE seconds keeps the cookie for as long as the browser allows.
    // Path "/" sends it with requests to every path on the host.
    l_emailClientCookie.setMaxAge(Integer.MAX_VALUE);
    l_emailClientCookie.setPath("/");
    ServletUtil.addCookie(p_res, l_emailClientCookie);
  }

  /**
   * Returns the registration token, which may be null.
   */
  public String getRegisterUserToken() throws BridelinException {
    if (this.m_registrationToken == null && !this.m_populated) {
      populateFromDB();
    }
    return this.m_registrationToken;
  }

  /**
   * Returns true if the user is currently registered.
   */
  public boolean isRegistered() throws BridelinException {
    // A user counts as registered exactly when no registration token is stored. For a populated
    // user, a null token column means registered. validateAuthenticator refuses logins while a
    // token is present.
    return this.getRegisterUserToken() == null;
  }

  @Override
  public Property[] getProperties(BridelinServletContext p_context) throws BridelinException {
    Collection<PropertyImpl> l_props = new ArrayList<PropertyImpl> ();

    // The request's principal-property-search selection, if any, limits which properties are
    // produced; a null list means every property is returned. Each value below is computed before
    // setPrincipalProp applies the filter, so the bookmark and home directory lookups run even
    // when their property is then dropped.
    List<PropertyID> l_selectedProps = (List<PropertyID>) p_context.getProperties().get("principal-property-search");

    setPrincipalProp(PrincipalManagerBase.m_displayNamePropID, this.getDisplayName(), l_props, l_selectedProps);

    String l_resType = "<D:principal/><D:collection/>";
    setPrincipalProp(PrincipalManagerBase.m_resourceTypePropID, l_resType, l_props, l_selectedProps);

    // <DAV:href>
    setPrincipalProp(PrincipalManagerBase.m_principalPropID, Xml.DavElement("href", this.getPrincipalURL(p_context)), l_props, l_selectedProps);

    // for user principal resources
    setPrincipalProp(PrincipalManagerBase.m_userPropID, this.getID(), l_props, l_selectedProps);

    // alternate-URI-Set
    setPrincipalProp(PrincipalManagerBase.m_alternateURIsetPropID, "", l_props, l_selectedProps);

    // bookmarks
    setPrincipalProp(PrincipalManagerBase.m_bookmarksPropID, this.getBookmarks(p_context), l_props, l_selectedProps);

    // home directory
    setPrincipalProp(PrincipalManagerBase.m_homeDirectoryPropID, this.getHomeDirectoryName(), l_props, l_selectedProps);

    // Group membership is built only when requested, because it resolves every group principal.
    // Groups that no longer resolve are skipped. Each group found adds an href element followed by
    // a newline to one string property.
    if (l_selectedProps == null || l_selectedProps.contains(PrincipalManagerBase.m_groupMembershipID)) {
      String[] l_associations = PrincipalManager.getGroupMembership(this);
      String l_membership = "";
      for (int i = 0; i < l_associations.length; i++) {
        Principal l_principal = PrincipalManager.findPrincipal(l_associations[i]);
        if (l_principal != null) {
          l_membership += Xml.DavElement("href", l_principal.getPrincipalURL(p_context)) + "\n";
        }
      }
      l_props.add(new PropertyImpl(PrincipalManagerBase.m_groupMembershipID, l_membership));
    }

    return l_props.toArray(new Property[]{});
  }

  /**
   * Set the user's password to the one specified.  The specified
   * password may not be null or shorter than 6 bytes.  This method will change
   * the internal representation of the authenticator stored
   * for this object and save the change to the database.
   *
   * @throws PasswordException
   * If the password is not valid
   */
  public void setAuthenticator(byte[] p_password) throws BridelinException {
    PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(getPrincipalImplID());
    // The principal manager registered for this user's implementation ID must exist and allow
    // password changes. Otherwise a WFSSecurityException is thrown before any validation or
    // database work.
    if (l_instance == null || !l_instance.isSetAuthenticatorEnabled()) {
      throw new WFSSecurityException("UserBase:510 - method not supported by custom user model.");
    }

    // Length is counted in bytes: a 5-byte password is rejected and a 6-byte one accepted. Null is
    // rejected here as well.
    if (p_password == null || p_password.length < 6) {
      throw new PasswordException("UserBase:581 - password not long enough");
    }

    // Marking the user read-only does not block the change. reportUserReadOnly only logs a
    // rate-limited warning, and the update continues.
    if (m_readOnly.get()) {
      reportUserReadOnly(getPrincipalID());
    }

    Context l_context = null;
    try {
      try {
        // The database work runs in an admin context for the no-user principal, independent of any
        // caller context. Setting l_context to null after the commit is what stops the finally
        // block from rolling back, so any exception before that point undoes the change.
        l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
        JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
        UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);

        // The contact list is fetched so the change event can carry it. Contacts do not change
        // here, so the same array is passed as both the before and after lists.
        Principal[] l_contacts = internalGetContactList(l_dbcon);

        l_userImplSql.setPassword(l_dbcon, p_password, ServletUtil.getGMT(), l_principal);
        // The previous authenticator is read through the getter before the field is replaced, so
        // it may trigger populateFromDB if nothing was loaded yet. It becomes the before value in
        // the event, while the other slots take current values.
        byte[] l_passwordBefore = this.getAuthenticator();
        this.m_authenticator = p_password;

        ((ContextImpl) l_context).addEvent(new UserChangedEventImpl(this, this.getID(), l_passwordBefore, this.getDisplayName(), this.getEmailAddress(), this.getHomeDirectoryName(), this.getHomeDirectoryVirtualServer(), this.getLanguageCode(), this.getDateFormatCode(), this.getTimezoneCode(), l_contacts, l_contacts, l_context.getContextUser().getPrincipalID()), true);
        l_context.commitContext();
        l_context = null;
      } finally {
        if (l_context != null) {
          l_context.rollbackContext();
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:540 - error in database setting user password", l_ie);
    }
    // The principal is evicted from PrincipalManager's cache only after the commit succeeded. On a
    // failure, the exception skips this step.
    PrincipalManager.removePrincipalFromCache(this.getPrincipalID());
  }

  /**
   * Update this User's name to that provided.
   *
   * @throws InvalidIDException
   * When the ID parameter is null, an empty string, or contain illegal characters
   */
  public void setID(String p_id) throws BridelinException {
    PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(getPrincipalImplID());
    if (l_instance == null || !l_instance.isSetUserIDEnabled()) {
      throw new WFSSecurityException("UserBase:634 - method not supported by user model.");
    }

    // Null, empty, or an ID rejected by PrincipalManagerBase.isUIDOK all raise InvalidIDException
    // before any database access.
    if (p_id == null || p_id.equals("") || !PrincipalManagerBase.isUIDOK(p_id)) {
      throw new InvalidIDException(p_id, "UserBase:624");
    }

    if (m_readOnly.get()) {
      reportUserReadOnly(getPrincipalID());
    }

    Context l_context = null;
    try {
      try {
        l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
        JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
        UserBaseSql l_userBaseSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);

        Principal[] l_contacts = internalGetContactList(l_dbcon);

        l_userBaseSql.setID(l_dbcon, p_id, ServletUtil.getGMT(), l_principal);
        // The old ID is read from the field directly, not through getID. It is therefore null if
        // the user was never loaded, and never the synthetic unknown ID unless getID had already
        // cached it.
        String l_idBefore = this.m_id;
        this.m_id = p_id;

        ((ContextImpl) l_context).addEvent(new UserChangedEventImpl(this, l_idBefore, this.getAuthenticator(), this.getDisplayName(), this.getEmailAddress(), this.getHomeDirectoryName(), this.getHomeDirectoryVirtualServer(), this.getLanguageCode(), this.getDateFormatCode(), this.getTimezoneCode(), l_contacts, l_contacts, l_context.getContextUser().getPrincipalID()), true);
        l_context.commitContext();
        l_context = null;
      } finally {
        if (l_context != null) {
          l_context.rollbackContext();
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:650 - error in database setting user name and virtual server", l_ie);
    }
    PrincipalManager.removePrincipalFromCache(this.getPrincipalID());

  }

  /**
   * Change the display name of the user to that specified.  If the
   * specified name is null or empty String, then the name of hte user
   * will be set to the ID of the user.
   */
  public void setDisplayName(String p_displayName) throws BridelinException {

    PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(getPrincipalImplID());
    if (l_instance == null || !l_instance.isSetDisplayNameEnabled()) {
      throw new WFSSecurityException("UserBase:559 - method not supported by custom user model.");
    }

    if (m_readOnly.get()) {
      reportUserReadOnly(getPrincipalID());
    }

    String l_setTo = p_displayName;
    // An absent display name is replaced by the ID rather than stored empty: with ID "jdoe", both
    // null and "" store "jdoe". getID may itself load from the database or produce the synthetic
    // unknown ID.
    if (p_displayName == null || p_displayName.equals("")) {
      l_setTo = this.getID();
    }

    Context l_context = null;
    try {
      try {
        l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
        JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
        UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);

        Principal[] l_contacts = internalGetContactList(l_dbcon);

        l_userImplSql.setDisplayName(l_dbcon, l_setTo, ServletUtil.getGMT(), l_principal);
        // Read from the field rather than the getter, so the event's old display name is null if
        // it had not been loaded before this call.
        String l_displayNameBefore = this.m_displayName;
        this.m_displayName = l_setTo;

        ((ContextImpl) l_context).addEvent(new UserChangedEventImpl(this, this.getID(), this.getAuthenticator(), l_displayNameBefore, this.getEmailAddress(), this.getHomeDirectoryName(), this.getHomeDirectoryVirtualServer(), this.getLanguageCode(), this.getDateFormatCode(), this.getTimezoneCode(), l_contacts, l_contacts, l_context.getContextUser().getPrincipalID()), true);
        l_context.commitContext();
        l_context = null;
      } finally {
        if (l_context != null) {
          l_context.rollbackContext();
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:581 - error in database setting user display name", l_ie);
    }
    PrincipalManager.removePrincipalFromCache(this.getPrincipalID());
  }

  /**
   * Set the home virtual server and home directory.
   */
  public void setHomeDirectory(String p_homeDirectoryName, VirtualServer p_homeDirectoryVirtualServer) throws BridelinException {
    PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(getPrincipalImplID());
    if (l_instance == null || !l_instance.isSetUserHomeDirectoryEnabled()) {
      throw new WFSSecurityException("UserBase:581 - method not supported by custom user model.");
    }

    if (m_readOnly.get()) {
      reportUserReadOnly(getPrincipalID());
    }

    Context l_context = null;
    try {
      try {
        l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
        JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
        UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);

        Principal[] l_contacts = internalGetContactList(l_dbcon);

        // The name and the server are written as two separate updates in the same context, so they
        // commit or roll back together. The server is stored by its numeric ID, which needs a
        // VirtualServerImpl. A null server fails at the cast below, after the name update, and the
        // finally block rolls that update back.
        l_userImplSql.setHomeDirectory(l_dbcon, p_homeDirectoryName, ServletUtil.getGMT(), l_principal);

        int l_serverID = ((VirtualServerImpl) p_homeDirectoryVirtualServer).getID();

        l_userImplSql.setHomeDirectoryVirtualServer(l_dbcon, l_serverID, ServletUtil.getGMT(), l_principal);

        String l_homeDirBefore = this.m_homeDirectoryName;
        VirtualServer l_homeDirServerBefore = this.m_homeDirectoryVirtualServer;

        this.m_homeDirectoryName = p_homeDirectoryName;
        this.m_homeDirectoryVirtualServer = p_homeDirectoryVirtualServer;

        ((ContextImpl) l_context).addEvent(new UserChangedEventImpl(this, this.getID(), this.getAuthenticator(), this.getDisplayName(), this.getEmailAddress(), l_homeDirBefore, l_homeDirServerBefore, this.getLanguageCode(), this.getDateFormatCode(), this.getTimezoneCode(), l_contacts, l_contacts, l_context.getContextUser().getPrincipalID()), true);
        l_context.commitContext();
        l_context = null;
      } finally {
        if (l_context != null) {
          l_context.rollbackContext();
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:532 - error saving home directory information", l_ie);
    }
    PrincipalManager.removePrincipalFromCache(this.getPrincipalID());
  }

  /**
   * Change the user's date/time display format to the indicated format mask.
   */
  public void setUserDateTimeFormat(int p_formatCode) throws BridelinException {
    PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(getPrincipalImplID());
    if (l_instance == null || !l_instance.isSetUserDateTimeFormatEnabled()) {
      throw new WFSSecurityException("UserBase:624 - method not supported by custom user model.");
    }

    // Invalid codes are rejected with an unchecked IllegalArgumentException rather than a
    // BridelinException. Callers that catch only BridelinException will not handle it.
    if (!DateFormatCode.isDateFormatValid(p_formatCode)) {
      throw new IllegalArgumentException("Format value isn't valid.");
    }

    if (m_readOnly.get()) {
      reportUserReadOnly(getPrincipalID());
    }

    Context l_context = null;
    try {
      try {
        l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
        JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
        UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
        // The old format code is read through the getter, and the field is updated only after the
        // database write.
        int l_dateTimeFormatCode = this.getDateFormatCode();
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);

        Principal[] l_contacts = internalGetContactList(l_dbcon);

        l_userImplSql.setDateTimeFormatMask(l_dbcon, p_formatCode, ServletUtil.getGMT(), l_principal);
        this.m_dateTimeFormatCode = Integer.valueOf(p_formatCode);

        ((ContextImpl) l_context).addEvent(new UserChangedEventImpl(this, this.getID(), this.getAuthenticator(), this.getDisplayName(), this.getEmailAddress(), this.getHomeDirectoryName(), this.getHomeDirectoryVirtualServer(), this.getLanguageCode(), l_dateTimeFormatCode, this.getTimezoneCode(), l_contacts, l_contacts, l_context.getContextUser().getPrincipalID()), true);
        l_context.commitContext();
        l_context = null;
      } finally {
        if (l_context != null) {
          l_context.rollbackContext();
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:676 - error in database setting date/time format", l_ie);
    }
    PrincipalManager.removePrincipalFromCache(this.getPrincipalID());
  }

  /**
   * Change the user's timezone to the indicated timezone code.
   */
  public void setUserTimezoneCode(String p_timezoneCode, Context p_context) throws BridelinException {
    PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(getPrincipalImplID());
    if (l_instance == null || !l_instance.isSetUserTimezoneCodeEnabled()) {
      throw new WFSSecurityException("UserBase:696 - method not supported by custom user model.");
    }

    // The code must name a known Timezone. An unknown code throws IllegalArgumentException before
    // the read-only check and before any database work.
    if (Timezone.findTimezone(p_timezoneCode) == null) {
      throw new IllegalArgumentException("Invalide time zone code.");
    }

    if (m_readOnly.get()) {
      reportUserReadOnly(getPrincipalID());
    }

    Context l_context = null;
    try {
      try {
        l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
        JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
        UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);

        Principal[] l_contacts = internalGetContactList(l_dbcon);

        l_userImplSql.setTimezoneCode(l_dbcon, p_timezoneCode, ServletUtil.getGMT(), l_principal);
        String l_timezoneCodeBefore = this.m_timezoneCode;
        this.m_timezoneCode = p_timezoneCode;

        ((ContextImpl) l_context).addEvent(new UserChangedEventImpl(this, this.getID(), this.getAuthenticator(), this.getDisplayName(), this.getEmailAddress(), this.getHomeDirectoryName(), this.getHomeDirectoryVirtualServer(), this.getLanguageCode(), this.getDateFormatCode(), l_timezoneCodeBefore, l_contacts, l_contacts, l_context.getContextUser().getPrincipalID()), true);
        l_context.commitContext();
        l_context = null;
      } finally {
        if (l_context != null) {
          l_context.rollbackContext();
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:717 - error in database setting timezone code", l_ie);
    }
    PrincipalManager.removePrincipalFromCache(this.getPrincipalID());
  }

  /**
   * Change the user's language code.
   */
  public void setUserLanguageCode(String p_languageCode, Context p_context) throws BridelinException {
    PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(getPrincipalImplID());
    if (l_instance == null || !l_instance.isSetUserLanguageCodeEnabled()) {
      throw new WFSSecurityException("UserBase:736 - method not supported by custom user model.");
    }

    // The language must be found in the caller's context. Otherwise IllegalArgumentException is
    // thrown before any database work; the write itself still uses the admin context.
    if (Language.find(p_languageCode, p_context) == null) {
      throw new IllegalArgumentException("Invalid language code.");
    }

    if (m_readOnly.get()) {
      reportUserReadOnly(getPrincipalID());
    }

    Context l_context = null;
    try {
      try {
        l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
        JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
        UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);

        Principal[] l_contacts = internalGetContactList(l_dbcon);

        l_userImplSql.setLanguageCode(l_dbcon, p_languageCode, ServletUtil.getGMT(), l_principal);
        String l_languageCodeBefore = this.m_languageCode;
        this.m_languageCode = p_languageCode;

        ((ContextImpl) l_context).addEvent(new UserChangedEventImpl(this, this.getID(), this.getAuthenticator(), this.getDisplayName(), this.getEmailAddress(), this.getHomeDirectoryName(), this.getHomeDirectoryVirtualServer(), l_languageCodeBefore, this.getDateFormatCode(), this.getTimezoneCode(), l_contacts, l_contacts, l_context.getContextUser().getPrincipalID()), true);
        l_context.commitContext();
        l_context = null;
      } finally {
        if (l_context != null) {
          l_context.rollbackContext();
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:757 - error in database setting language code", l_ie);
    }
    PrincipalManager.removePrincipalFromCache(this.getPrincipalID());
  }

  /**
   * Update this User's email address to that specified.
   *
   * @throws InvalidEmailAddressException
   * When the address is neither empty nor a valid email address
   */
  public void setEmailAddress(String p_emailAddress) throws BridelinException {
    PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(getPrincipalImplID());
    if (l_instance == null || !l_instance.isSetEmailEnabled()) {
      throw new WFSSecurityException("UserBase:781 - method not supported by custom user model.");
    }

    // Two cases pass: a valid address, or exactly the empty string, which clears the address. Null
    // fails both tests and throws, so the toLowerCase calls below never see null. For example, ""
    // passes, "a@b" passes and "a b@c" throws InvalidEmailAddressException.
    if (!isValidEmailAddress(p_emailAddress) && (p_emailAddress == null || p_emailAddress.length() != 0)) {
      throw new InvalidEmailAddressException("UserBase:1182:" + p_emailAddress + "is not a valid email address.");
    }

    if (m_readOnly.get()) {
      reportUserReadOnly(getPrincipalID());
    }

    Context l_context = null;
    try {
      try {
        l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
        JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
        UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);

        Principal[] l_contacts = internalGetContactList(l_dbcon);

        l_userImplSql.setEmailAddress(l_dbcon, p_emailAddress.toLowerCase(), ServletUtil.getGMT(), l_principal);
        String l_emailBefore = this.m_emailAddress;
        this.m_emailAddress = p_emailAddress.toLowerCase();

        ((ContextImpl) l_context).addEvent(new UserChangedEventImpl(this, this.getID(), this.getAuthenticator(), this.getDisplayName(), l_emailBefore, this.getHomeDirectoryName(), this.getHomeDirectoryVirtualServer(), this.getLanguageCode(), this.getDateFormatCode(), this.getTimezoneCode(), l_contacts, l_contacts, l_context.getContextUser().getPrincipalID()), true);
        l_context.commitContext();
        l_context = null;
      } finally {
        if (l_context != null) {
          l_context.rollbackContext();
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:799 - error in user database setting email ", l_ie);
    }
    PrincipalManager.removePrincipalFromCache(this.getPrincipalID());
  }

  public void setEmailMethod(int p_emailMethod, Context p_context) throws BridelinException {
    PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "EmailMethod", p_context);
    // Unlike the column setters, this one has no principal-manager capability check and no admin
    // context. The value is stored as a property through the caller's context, and only 0 and 1
    // are allowed. The definition is looked up first so the exception can name it, but it may
    // still be null at that point.
    if (p_emailMethod != 1 && p_emailMethod != 0) {
      throw new InvalidPropertyValueException("UserBase:setEmailMethod():1134", l_propDef, p_context);
    }

    if (m_readOnly.get()) {
      reportUserReadOnly(getPrincipalID());
    }

    if (l_propDef == null) {
      // Created with the same arguments as in getEmailMethod, so whichever method runs first
      // defines the property the same way.
      l_propDef = PropertyDefinitionManager.createPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "EmailMethod", 3, false, false, false, false, true, false, null, p_context);
    }
    // An existing property is updated in place; otherwise a new one is added. Neither path checks
    // permissions.
    LongProperty l_prop = (LongProperty) this.getProperty(l_propDef, false, p_context);
    if (l_prop != null) {
      l_prop.setLongValue((long) p_emailMethod, false, p_context);
    } else {
      l_prop = this.addLongProperty(l_propDef, (long) p_emailMethod, false, p_context);
    }
    PrincipalManager.removePrincipalFromCache(this.getPrincipalID());
  }

  public Principal[] getContactList() throws BridelinException {
    Principal[] l_return = new Principal[0];
    Context l_context = null;
    try {
      // The admin context is used only for reading, so it is always rolled back, whether the query
      // succeeds or throws.
      l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
      JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
      l_return = internalGetContactList(l_dbcon);
    } finally {
      if (l_context != null) {
        l_context.rollbackContext();
      }
    }
    return l_return;
  }

  public Ticket[] getTickets() throws BridelinException {
    // When tickets are disabled, an empty array is returned rather than null, so callers can
    // iterate without a null check.
    if (!Parameters.getTicketsEnabledFlag()) {
      return new Ticket[0];
    }
    return Ticket.findByOwner(this);
  }

  /**
   * Add a Principal to this User's list of contacts and save the change
   * in the database.  ContactLists may only be added when contact lists
   * are enabled.
   */

  public void addContact(Principal p_contact) throws BridelinException {
    // ContactList contacts are refused while contact lists are disabled. Any other principal can
    // be added regardless of that setting.
    if (p_contact instanceof ContactList && !Parameters.isContactListsEnabled()) {
      throw new WFSSecurityException("UserBase:1365 - ContactLists are not enabled.");
    }
    String l_principalID = p_contact.getPrincipalID();

    Context l_context = null;
    try {
      try {
        l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
        JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
        UserBaseSql l_user2Sql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_contact, l_dbcon);
        // Two internal IDs are resolved: the contact's and this user's. The SQL call below
        // receives this user's internal ID in two argument positions, alongside the contact's
        // principal ID string and internal ID.
        int l_localPrincipal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);

        Principal[] l_contactsBefore = internalGetContactList(l_dbcon);
        Principal[] l_contactsAfter = null;

        l_user2Sql.addContact(l_dbcon, l_principalID, l_localPrincipal, l_principal, l_localPrincipal, ServletUtil.getGMT());

        // The event's after list is the before list with the new contact appended by
        // ArrayUtil.add. The before list is read on the same connection before the insert, so it
        // does not yet contain the contact.
        if (l_contactsBefore != null) {
          l_contactsAfter = ArrayUtil.add(l_contactsBefore, p_contact);
        } else {
          l_contactsAfter = new Principal[]{p_contact};
        }

        ((ContextImpl) l_context).addEvent(new UserChangedEventImpl(this, this.getID(), this.getAuthenticator(), this.getDisplayName(), this.getEmailAddress(), this.getHomeDirectoryName(), this.getHomeDirectoryVirtualServer(), this.getLanguageCode(), this.getDateFormatCode(), this.getTimezoneCode(), l_contactsBefore, l_contactsAfter, l_context.getContextUser().getPrincipalID()), true);
        l_context.commitContext();
        l_context = null;
      } finally {
        if (l_context != null) {
          l_context.rollbackContext();
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:779", l_ie);
    }
  }

  /**
   * Remove a Principal from this User's list of contacts and save the
   * change in the database.  A ContactList is deleted instead.
   */

  public void removeContact(Principal p_contact) throws BridelinException {
    if (p_contact instanceof ContactList && !Parameters.isContactListsEnabled()) {
      throw new WFSSecurityException("UserBase:1444 - ContactLists are not enabled.");
    }

    // A ContactList contact is deleted outright through GrantedAccessBaseUtil instead of having a
    // contact row removed. No change event is raised in that branch.
    if (p_contact instanceof ContactList) {
      GrantedAccessBaseUtil.deleteGrantedAccessBase((ContactList) p_contact);
    } else {
      Context l_context = null;
      try {
        try {
          l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
          JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
          UserBaseSql l_user2Sql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
          int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);
          int l_contactPrincipal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_contact, l_dbcon);

          // The before list comes from getContactList, which opens and rolls back its own admin
          // context. It is therefore read separately from the connection used for the delete
          // below.
          Principal[] l_contactsBefore = this.getContactList();
          Principal[] l_contactsAfter = null;

          l_user2Sql.removeContact(l_dbcon, l_principal, l_contactPrincipal);
          if (l_contactsBefore != null) {
            List<Principal> l_convertedContactsBefore = Arrays.asList(l_contactsBefore);
            List<Principal> l_contactsAfterList = new ArrayList<Principal>(l_convertedContactsBefore);
            // Only the first entry with the same principal ID is removed, and the break stops the
            // loop right after remove(i) shifts the later elements. If no entry matches, the after
            // list equals the before list.
            for (int i = 0; i < l_contactsAfterList.size(); i++) {
              if (l_contactsAfterList.get(i).getPrincipalID().equals(p_contact.getPrincipalID())) {
                l_contactsAfterList.remove(i);
                break;
              }
            }
            l_contactsAfter = l_contactsAfterList.toArray(new Principal[]{});
          }

          ((ContextImpl) l_context).addEvent(new UserChangedEventImpl(this, this.getID(), this.getAuthenticator(), this.getDisplayName(), this.getEmailAddress(), this.getHomeDirectoryName(), this.getHomeDirectoryVirtualServer(), this.getLanguageCode(), this.getDateFormatCode(), this.getTimezoneCode(), l_contactsBefore, l_contactsAfter, l_context.getContextUser().getPrincipalID()), true);
          l_context.commitContext();
          l_context = null;

        } finally {
          if (l_context != null) {
            l_context.rollbackContext();
          }
        }
      } catch (InternalException l_ie) {
        throw new WFSSecurityException("UserBase:849", l_ie);
      }
    }
  }

  @Override
  public int hashCode() {
    // Hash and equality both use only the principal ID, so two instances loaded separately for the
    // same user behave as the same key in hash-based collections.
    return this.m_principalID.hashCode();
  }

  @Override
  public boolean equals(Object p_obj) {
    boolean test = false;
    if (p_obj == null) {
      return false;
    }
    // getClass() equality is exact. An instance of a subclass never equals a plain UserBase with
    // the same principal ID, even though their hash codes match.
    if (p_obj.getClass().equals(this.getClass())) {
      if (((UserBase) p_obj).getPrincipalID() == null) {
        return false;
      }
      test = ((UserBase) p_obj).getPrincipalID().equals(this.getPrincipalID());
    }
    return test;
  }

  /**
   * Check to see if the password specified is correct.  Returns normally
   * if it is, otherwise throws a security exception.
   *
   * @throws AuthenticationException
   * When the user is unregistered, the password specified is null
   * or does not match the password saved for this user
   */
  public void validateAuthenticator(byte[] p_authenticator) throws AuthenticationException, WFSSecurityException {
    try {
      // Registration is checked before the password is looked at, so an unregistered user fails
      // the same way whatever password is supplied. The attempt is logged when info logging is on.
      if (!this.isRegistered()) {
        if (XSSLog.m_bInfo) {
          XSSLog.log(24, "UserBase:968", "Attempt by unregistered user " + this.getPrincipalID() + " to log in.");
        }
        throw new AuthenticationException("UserBase:970 - unregistered user may not log in", this.getID());
      }
      if (p_authenticator == null) {
        throw new AuthenticationException("UserBase:941 - null authenticator", this.getID());
      }
      // The supplied password is encrypted with this instance's routine and compared against the
      // stored authenticator. A match therefore requires the stored value to equal exactly that
      // routine's output for the same input.
      byte[] l_authenticator = m_encryptionRoutine.encrypt(p_authenticator);
      byte[] l_userAuthenticator = null;
      try {
        l_userAuthenticator = this.getAuthenticator();
      } catch (BridelinException l_xe) {
        // A failure loading the stored value is rethrown as a WFSSecurityException; one that
        // already is a WFSSecurityException is passed on unchanged.
        if (l_xe instanceof WFSSecurityException) {
          throw (WFSSecurityException) l_xe;
        } else {
          throw new WFSSecurityException("UserBase:952 - can't check user password", l_xe);
        }
      }
      if (l_userAuthenticator == null) {
        // No stored authenticator: nothing to compare against.
        throw new AuthenticationException("UserBase:953 - login failed", this.getID());
      }
      // Lengths are compared before the bytes so the loop can index both arrays safely. A 16-byte
      // result against a 20-byte stored value fails here with UserBase:955. Equal lengths with any
      // differing byte fail with UserBase:959.
      if (l_authenticator.length != l_userAuthenticator.length) {
        throw new AuthenticationException("UserBase:955 - login failed", this.getID());
      }
      for (int i = 0; i < l_userAuthenticator.length; i++) {
        if (l_authenticator[i] != l_userAuthenticator[i]) {
          throw new AuthenticationException("UserBase:959 - login failed", this.getID());
        }
      }
    } catch (BridelinException l_xe) {
      // Any BridelinException caught here that is not a WFSSecurityException is wrapped in one. A
      // WFSSecurityException passes through unchanged.
      if (l_xe instanceof WFSSecurityException) {
        throw (WFSSecurityException) l_xe;
      } else {
        throw new WFSSecurityException("UserBase:975 - can't verify if user is registered", l_xe);
      }
    }
  }

  /**
   * Gets the value of a user property that has a String data type.
   *
   * @param p_propName The name of the property, this is appended to the ID of the user
   * and stored on their home directory.
   */
  public String getHomeDirectoryStringPropertyValue(String p_propName, Context p_context) throws BridelinException {
    com.bridelin.storageServer.properties.api.Property l_prop = null;
    String l_return = null;
    // The caller's file system security manager is swapped for FileSystemAdminSecurityManager so
    // the directory and property lookups run under it. The finally block restores the original
    // manager even on the early null return.
    FileSystemSecurityManager6 l_oldFileSystemSecurityManager = p_context.getContextFileSystemSecurityManager6();
    try {
      p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
      FileSystemDirectory l_entry = this.getUserPropDir(p_context);
      // getUserPropDir already falls back to the default server's root directory, so null here
      // arises only if that root lookup also yields null.
      if (l_entry == null) {
        return null;
      }

      l_prop = this.getUserPropertyFromEntry(l_entry, p_propName, p_context);

      // A missing property yields null rather than an error.
      if (l_prop != null) {
        l_return = l_prop.getValue();
      }
    } finally {
      p_context.setFileSystemSecurityManager6(l_oldFileSystemSecurityManager);
    }
    return l_return;
  }

  /**
   * Gets the value of a user property, regardless of its datatype.
   *
   * @param p_propName The name of the property, this is appended to the ID of the user
   * and stored on their home directory.
   */
  public Object getHomeDirectoryPropertyValue(String p_propName, Context p_context) throws BridelinException {
    com.bridelin.storageServer.properties.api.Property l_prop = null;
    Object l_return = null;
    FileSystemSecurityManager6 l_oldFileSystemSecurityManager = p_context.getContextFileSystemSecurityManager6();
    try {
      p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
      FileSystemDirectory l_entry = this.getUserPropDir(p_context);
      if (l_entry == null) {
        return null;
      }

      l_prop = this.getUserPropertyFromEntry(l_entry, p_propName, p_context);

      if (l_prop != null) {
        PropertyDefinition l_propDef = l_prop.getPropertyDefinition();
        // The datatype code selects the typed accessor: 7 and 8 boolean, 3 and 4 long, 9 and 10
        // short string, 1 and 2 string, 5 and 6 timestamp. In each pair the higher code is the
        // array form. Any other code raises InternalException.
        int l_dataType = l_propDef.getDatatype();
        if (l_dataType == 7) {
          l_return = ((BooleanProperty) l_prop).getBooleanValue();
        } else if (l_dataType == 8) {
          l_return = ((BooleanArrayProperty) l_prop).getBooleanValues();
        } else if (l_dataType == 3) {
          l_return = ((LongProperty) l_prop).getLongValue();
        } else if (l_dataType == 4) {
          l_return = ((LongArrayProperty) l_prop).getLongValues();
        } else if (l_dataType == 9) {
          l_return = ((ShortStringProperty) l_prop).getValue();
        } else if (l_dataType == 10) {
          l_return = ((ShortStringArrayProperty) l_prop).getStringValues();
        } else if (l_dataType == 1) {
          l_return = ((StringProperty) l_prop).getValue();
        } else if (l_dataType == 2) {
          l_return = ((StringArrayProperty) l_prop).getStringValues();
        } else if (l_dataType == 5) {
          l_return = ((TimestampProperty) l_prop).getTimestampValue();
        } else if (l_dataType == 6) {
          l_return = ((TimestampArrayProperty) l_prop).getTimestampValues();
        } else {
          throw new InternalException("Unsupported property data type " + l_dataType);
        }
      }
    } finally {
      p_context.setFileSystemSecurityManager6(l_oldFileSystemSecurityManager);
    }
    return l_return;
  }

  /**
   * Sets the value for a property about a user.  The property is stored on the
   * user's home directory and named with their principal ID and the property name
   * specified.
   *
   * @param p_propName The name of the property, this is appended to the ID of the user
   * and stored on their home directory.
   * @param p_value The string value for this property.
   */
  public void setHomeDirectoryStringProperty(String p_propName, String p_value, Context p_context) throws BridelinException {
    com.bridelin.storageServer.properties.api.Property l_prop = null;
    FileSystemSecurityManager6 l_oldFileSystemSecurityManager = p_context.getContextFileSystemSecurityManager6();
    try {
      String l_principalID = this.getPrincipalID();
      p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
      FileSystemDirectory l_entry = this.getUserPropDir(p_context);

      // An existing property is overwritten with the new value. Otherwise one is added, reusing a
      // definition already registered under the combined name or creating a string definition with
      // datatype 1.
      l_prop = this.getUserPropertyFromEntry(l_entry, p_propName, p_context);

      if (l_prop != null) {
        l_prop.setPropertyValue(p_value, true, p_context);
      } else {
        // For example, property "theme" for principal "jdoe@X" is stored as "themejdoe@X" in the
        // StorageServer namespace. The same name for different users therefore produces different
        // properties, even on a directory they share.
        String l_propName = p_propName + l_principalID;
        PropertyDefinition l_propDef = this.getUserPropertyPropDef(p_propName, p_context);
        if (l_propDef == null) {
          l_propDef = PropertyDefinitionManager.createPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", l_propName, 1, true, true, true, true, false, false, null, p_context);
        }

        l_entry.addProperty(l_propDef, p_value, true, p_context);
      }
    } finally {
      p_context.setFileSystemSecurityManager6(l_oldFileSystemSecurityManager);
    }
  }

  /**
   * Sets the value for a property about a user.  The property is stored on the
   * user's home directory and named with their principal ID and the property name
   * specified.
   *
   * @param p_propName The name of the property, this is appended to the ID of the user
   * and stored on their home directory.
   * @param p_value The value for this property: a String, Boolean, Long or Timestamp,
   * or an array of one of these.
   */
  public void setHomeDirectoryProperty(String p_propName, Object p_value, Context p_context) throws BridelinException {
    com.bridelin.storageServer.properties.api.Property l_prop = null;
    FileSystemSecurityManager6 l_oldFileSystemSecurityManager = p_context.getContextFileSystemSecurityManager6();
    try {
      String l_principalID = this.getPrincipalID();
      p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
      FileSystemDirectory l_entry = this.getUserPropDir(p_context);

      l_prop = this.getUserPropertyFromEntry(l_entry, p_propName, p_context);

      if (l_prop != null) {
        PropertyDefinition l_existingPropDef = l_prop.getPropertyDefinition();
        int l_dataType = l_existingPropDef.getDatatype();

        // The existing definition's datatype decides which setter and cast are used. p_value must
        // already be of the matching Java type, such as a Long[] for datatype 4, or the cast
        // throws ClassCastException.
        if (l_dataType == 7) {
          ((BooleanProperty) l_prop).setBooleanValue((Boolean) p_value, true, p_context);
        } else if (l_dataType == 8) {
          ((BooleanArrayProperty) l_prop).setBooleanValues((Boolean[]) p_value, true, p_context);
        } else if (l_dataType == 3) {
          ((LongProperty) l_prop).setLongValue((Long) p_value, true, p_context);
        } else if (l_dataType == 4) {
          ((LongArrayProperty) l_prop).setLongValues((Long[]) p_value, true, p_context);
        } else if (l_dataType == 9) {
          ((ShortStringProperty) l_prop).setPropertyValue((String) p_value, true, p_context);
        } else if (l_dataType == 10) {
          ((ShortStringArrayProperty) l_prop).setStringValues((String[]) p_value, true, p_context);
        } else if (l_dataType == 1) {
          ((StringProperty) l_prop).setPropertyValue((String) p_value, true, p_context);
        } else if (l_dataType == 2) {
          ((StringArrayProperty) l_prop).setStringValues((String[]) p_value, true, p_context);
        } else if (l_dataType == 5) {
          ((TimestampProperty) l_prop).setTimestampValue((Timestamp) p_value, true, p_context);
        } else if (l_dataType == 6) {
          ((TimestampArrayProperty) l_prop).setTimestampValues((Timestamp[]) p_value, true, p_context);
        } else {
          throw new InternalException("Unsupported property data type " + l_dataType);
        }
      } else {
        String l_propName = p_propName + l_principalID;
        PropertyDefinition l_propDef = this.getUserPropertyPropDef(p_propName, p_context);
        if (l_propDef == null) {
          boolean l_isArray = false;
          int l_newDefDataType = 1;
          // A new definition's datatype is inferred from p_value, and arrays are detected with
          // instanceof Object[]. String gives 1, String[] 2, Boolean 7, Boolean[] 8, Long 3,
          // Long[] 4, Timestamp 5 and Timestamp[] 6. Any other type keeps the default 1, so an
          // Integer value reaches the String cast below and throws ClassCastException.
          if (p_value instanceof Object[]) {
            l_isArray = true;
          }

          if (p_value instanceof String || p_value instanceof String[]) {
            if (l_isArray) {
              l_newDefDataType = 2;
            }
          } else if (p_value instanceof Boolean || p_value instanceof Boolean[]) {
            if (l_isArray) {
              l_newDefDataType = 8;
            } else {
              l_newDefDataType = 7;
            }
          } else if (p_value instanceof Long || p_value instanceof Long[]) {
            if (l_isArray) {
              l_newDefDataType = 4;
            } else {
              l_newDefDataType = 3;
            }
          } else if (p_value instanceof Timestamp || p_value instanceof Timestamp[]) {
            if (l_isArray) {
              l_newDefDataType = 6;
            } else {
              l_newDefDataType = 5;
            }
          }

          l_propDef = PropertyDefinitionManager.createPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", l_propName, l_newDefDataType, true, true, true, true, false, false, null, p_context);
        }

        // The datatype is read back from the definition, so a definition already registered under
        // the same name wins over the type inferred from p_value.
        int l_dataType = l_propDef.getDatatype();

        if (l_dataType == 7) {
          l_entry.addBooleanProperty(l_propDef, (Boolean) p_value, true, p_context);
        } else if (l_dataType == 8) {
          l_entry.addBooleanArrayProperty(l_propDef, (Boolean[]) p_value, true, p_context);
        } else if (l_dataType == 3) {
          l_entry.addLongProperty(l_propDef, (Long) p_value, true, p_context);
        } else if (l_dataType == 4) {
          l_entry.addLongArrayProperty(l_propDef, (Long[]) p_value, true, p_context);
        } else if (l_dataType == 9) {
          l_entry.addShortStringProperty(l_propDef, (String) p_value, true, p_context);
        } else if (l_dataType == 10) {
          l_entry.addShortStringArrayProperty(l_propDef, (String[]) p_value, true, p_context);
        } else if (l_dataType == 1) {
          l_entry.addStringProperty(l_propDef, (String) p_value, true, p_context);
        } else if (l_dataType == 2) {
          l_entry.addStringArrayProperty(l_propDef, (String[]) p_value, true, p_context);
        } else if (l_dataType == 5) {
          l_entry.addTimestampProperty(l_propDef, (Timestamp) p_value, true, p_context);
        } else if (l_dataType == 6) {
          l_entry.addTimestampArrayProperty(l_propDef, (Timestamp[]) p_value, true, p_context);
        } else {
          throw new InternalException("Unsupported property data type " + l_dataType);
        }
      }
    } finally {
      p_context.setFileSystemSecurityManager6(l_oldFileSystemSecurityManager);
    }
  }

  /**
   * Deletes a user property.
   *
   * @param p_propName The name of the property, this is appended to the ID of the user
   * and stored on their home directory.
   */
  public void deleteHomeDirectoryProperty(String p_propName, Context p_context) throws BridelinException {
    com.bridelin.storageServer.properties.api.Property l_prop = null;
    FileSystemSecurityManager6 l_oldFileSystemSecurityManager = p_context.getContextFileSystemSecurityManager6();
    try {
      p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
      FileSystemDirectory l_entry = this.getUserPropDir(p_context);

      l_prop = this.getUserPropertyFromEntry(l_entry, p_propName, p_context);

      // Deleting a property that does not exist is a no-op.
      if (l_prop != null) {
        l_entry.deleteProperty(l_prop, true, p_context);
      }
    } finally {
      p_context.setFileSystemSecurityManager6(l_oldFileSystemSecurityManager);
    }
  }

  /**
   * Every PropertyOwner operation from here on is passed unchanged to m_propStore, with the
   * caller's permission flag and context.
   */
  @Override
  public com.bridelin.storageServer.properties.api.Property[] getProperties(boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.getProperties(p_checkPermissions, p_context);
  }

  @Override
  public com.bridelin.storageServer.properties.api.Property getProperty(PropertyDefinition p_propDef, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.getProperty(p_propDef, p_checkPermissions, p_context);
  }

  @Override
  public com.bridelin.storageServer.properties.api.Property addProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public StringProperty addStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addStringProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public StringArrayProperty addStringArrayProperty(PropertyDefinition p_propDef, String[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addStringArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public LongProperty addLongProperty(PropertyDefinition p_propDef, Long p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addLongProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public LongArrayProperty addLongArrayProperty(PropertyDefinition p_propDef, Long[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addLongArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public BigDecimalProperty addBigDecimalProperty(PropertyDefinition p_propDef, BigDecimal p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addBigDecimalProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public BigDecimalArrayProperty addBigDecimalArrayProperty(PropertyDefinition p_propDef, BigDecimal[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addBigDecimalArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public BooleanProperty addBooleanProperty(PropertyDefinition p_propDef, Boolean p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addBooleanProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public BooleanArrayProperty addBooleanArrayProperty(PropertyDefinition p_propDef, Boolean[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addBooleanArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public TimestampProperty addTimestampProperty(PropertyDefinition p_propDef, Timestamp p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addTimestampProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public TimestampArrayProperty addTimestampArrayProperty(PropertyDefinition p_propDef, Timestamp[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addTimestampArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public ShortStringProperty addShortStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addShortStringProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public ShortStringArrayProperty addShortStringArrayProperty(PropertyDefinition p_propDef, String[] p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addShortStringArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  @Override
  public void deleteProperty(com.bridelin.storageServer.properties.api.Property p_prop, boolean p_checkPermissions, Context p_context) throws BridelinException {
    this.m_propStore.deleteProperty(p_prop, p_checkPermissions, p_context);
  }

  /**
   * This method gets the name of the principal manager class implementation,
   * falling back to the default class name.
   */
  @Override
  public String getPrincipalImplName() throws BridelinException {
    // The implementation name recorded on the principal takes precedence. Only when it is null is
    // the configured user lifecycle class used.
    String l_return = super.getPrincipalImplName();
    if (l_return == null) {
      l_return = this.getDefaultPrincipalManagerImplClassName();
    }
    return l_return;
  }

  /**
   * Once this method is invoked on a UserBase instance, a future attempt of
   * updating the user via a setter method will result in the logging of a warning
   * indicating that a readonly instance is being modified.
   */
  public void markUserReadOnly() {
    // The flag never blocks updates: setters still run and only call reportUserReadOnly, which
    // logs at most once per interval. Nothing here clears the flag again.
    this.m_readOnly.set(true);
  }

  /**
   * Creates an unpopulated user with only the principal ID set, so every getter loads from the
   * database on first use. The implementation ID is not resolved here.
   */
  protected UserBase(String p_principalID) {
    this.m_principalID = p_principalID;
    this.m_propStore = new UserBasePropertyStore(this);
  }

  protected UserBase(String p_principalID, String p_ID, String p_emailAddress) {
    // The given ID and email are stored without marking the object populated, so the other fields
    // still load lazily. A later populateFromDB overwrites m_id and m_emailAddress from the row.
    this.m_principalID = p_principalID;
    this.m_id = p_ID;
    this.m_emailAddress = p_emailAddress;
    this.m_propStore = new UserBasePropertyStore(this);
    // The implementation ID is resolved from the implementation name only while it is still -1. A
    // failure is logged and leaves it unresolved.
    if (this.m_principalImplID == -1) {
      try {
        this.m_principalImplID = ManagerCache.getPrincipalImplID(this.getPrincipalImplName());
      } catch (BridelinException l_ie) {
        XSSLog.logException(25, "UserBase:2117", l_ie);
      }
    }
  }

  protected UserBase(String p_principalID, String p_ID, String p_displayName, String p_location, VirtualServer p_homeDirVServer, String p_homeDirName, String p_languageCode, Integer p_dateTimeFormatCode, String p_timezoneCode, String p_emailAddress, String p_groupDigest, String p_registrationToken, Timestamp p_creationDate, Timestamp p_lastUpdateDate, byte[] p_authenticator) {
    // Delegates to the full constructor; p_groupDigest is not passed on.
    this(p_principalID, p_ID, p_displayName, p_location, p_homeDirVServer, p_homeDirName, p_languageCode, p_dateTimeFormatCode, p_timezoneCode, p_emailAddress, p_registrationToken, p_creationDate, p_lastUpdateDate, p_authenticator);
  }

  protected UserBase(String p_principalID, String p_ID, String p_displayName, String p_location, VirtualServer p_homeDirVServer, String p_homeDirName, String p_languageCode, Integer p_dateTimeFormatCode, String p_timezoneCode, String p_emailAddress, String p_registrationToken, Timestamp p_creationDate, Timestamp p_lastUpdateDate, byte[] p_authenticator) {
    this.m_principalID = p_principalID;
    this.m_id = p_ID;
    this.m_displayName = p_displayName;
    this.m_location = p_location;
    this.m_homeDirectoryName = p_homeDirName;
    this.m_homeDirectoryVirtualServer = p_homeDirVServer;
    this.m_languageCode = p_languageCode;
    this.m_dateTimeFormatCode = p_dateTimeFormatCode;
    // The timezone is checked on construction, so an unknown code is replaced with the default
    // here rather than when it is read.
    this.m_timezoneCode = this.ensureValidTimezoneCode(p_timezoneCode);
    // A null email becomes "", matching populateFromDB, so getEmailAddress returns "" rather than
    // null for these users.
    this.m_emailAddress = (p_emailAddress == null ? "" : p_emailAddress);
    this.m_registrationToken = p_registrationToken;
    this.m_creationDate = p_creationDate;
    this.m_lastUpdateDate = p_lastUpdateDate;
    this.m_authenticator = p_authenticator;
    // Marking the object populated means its getters never query the database. Fields passed as
    // null stay null, apart from the defaults that some getters substitute.
    this.m_populated = true;
    this.m_propStore = new UserBasePropertyStore(this);

    // Now that we have a principal's implementation class, we can set and "cache" the implementation ID
    // so that there should not be a need to go to the database to get the principalImplID in the future
    int l_implID = -1;
    // -1 is stored when the name is null or the lookup fails. The failure is logged only when user
    // tracing is on.
    String l_implName = null;
    try {
      l_implName = this.getPrincipalImplName();
      if (l_implName != null) {
        l_implID = ManagerCache.getPrincipalImplID(l_implName);
      }
    } catch (BridelinException l_xe) {
      if (XSSLog.m_bBridelinUserTrace) {
        XSSLog.logException(23, "UserBase:2105", "Could not determine principalImplID for principalID: " + this.m_principalID + " and impl name: " + l_implName, l_xe);
      }
    }
    this.setPrincipalImplID(l_implID);
  }

  /**
   * The key that every database method here passes to sqlClassLookup to obtain the UserBaseSql for
   * a connection.
   */
  protected static String m_className = "com.bridelin.security.api.UserBase";

  /**
   * Email address pattern without group style addresses.
   */
  public static final Pattern EMAIL_PATTERN = Pattern.compile(UserBase.REGEX_ADDR_SPEC);

  /**
   * A single character allowed in an atom of an address.
   */
  public static final String REGEX_ATEXT = "[\\p{Graph}&&[^\"\\(\\),\\.:;<>@\\[\\\\\\]]]";
  /**
   * A dot-atom is one or more allowed characters, optionally followed by dot-separated groups of
   * them, so dots cannot lead, trail or repeat: "a.b" matches, while ".a", "a." and "a..b" do not.
   * EMAIL_PATTERN can use these even though they appear later in the class, because all of them
   * are compile-time constant strings.
   */
  public static final String REGEX_DOT_ATOM =
          REGEX_ATEXT + "+(?:\\." + REGEX_ATEXT + "+)*";

  /**
   * The domain has the same shape as the local part, so no dot is required and "user@localhost" is
   * accepted. Without UNICODE_CHARACTER_CLASS, \p{Graph} covers only visible ASCII, so non-ASCII
   * characters never match.
   */
  private static final String REGEX_DOMAIN = REGEX_ATEXT + "+(?:\\." + REGEX_ATEXT + "+)*";
  private static final String REGEX_LOCAL = REGEX_DOT_ATOM;
  /**
   * A full address is a local part, one "@", then a domain. Quoted local parts, comments and
   * bracketed literals cannot match, because the quote, parenthesis and bracket characters are
   * excluded from REGEX_ATEXT.
   */
  private static final String REGEX_ADDR_SPEC = REGEX_LOCAL + "@" + REGEX_DOMAIN;

  protected String[] getCompleteGroupMembership() {
    // Holds the complete group list only if a caller set it with setCompleteGroupMembership;
    // nothing here loads it.
    return this.m_completeGroups;
  }

  protected void setCompleteGroupMembership(String[] p_groupMembers) {
    this.m_completeGroups = p_groupMembers;
  }

  protected void setUserGroupMembership(String[] p_groupMembers) {
    // Replaces the cached local groups, so getGroupMembership returns this array without querying.
    // Passing null makes the next call reload from the database.
    this.m_localGroups = p_groupMembers;
  }

  protected String internalGetGroupMembershipDigest() throws BridelinException {
    // Gives subclasses access to the globally cached digest through getGroupMembershipDigest.
    return this.getGroupMembershipDigest();
  }

  protected StringArrayProperty addClobProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws BridelinException {
    return this.m_propStore.addClobProperty(p_propDef, p_value, p_checkPermissions, p_context);
  }

  protected String getDefaultPrincipalManagerImplClassName() {
    // The fallback implementation class name used by getPrincipalImplName.
    return Parameters.getUserLifecycleClass();
  }

  /**
   * Reloads only the home directory name and server, from columns 10 and 11 of the same row
   * populateFromDB reads. Other fields and m_populated are left untouched.
   */
  protected void populateHomeDirectoryNameAndVirtualServer() throws WFSSecurityException {
    Context l_context = null;
    JDBCResultSetWrapper l_rset = null;
    try {
      try {
        try {
          l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
          JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
          UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
          int l_principal = -1;

          // Get the internal principalID for this user
          l_principal = PrincipalIDCache.getInternalPrincipalIDNoCreate("BRIDELIN_POOL", this.m_principalID, l_dbcon);
          // A missing internal ID is created only when the user has a non-empty ID and a known
          // implementation ID. Otherwise nothing is loaded and the fields keep their values.
          if (l_principal == -1 && this.m_id != null && !this.m_id.equals("") && this.getPrincipalImplID() != -1) {
            l_principal = PrincipalIDCache.createInternalPrincipalID("BRIDELIN_POOL", this.m_principalID, this.getPrincipalImplID(), true, this.m_id, this.m_emailAddress, l_dbcon);
          }

          // If we got an internal ID, then try loading the row in the database
          if (l_principal != -1) {
            l_rset = l_userImplSql.populateFromDB(l_dbcon, l_principal);
            if (l_rset.next()) {
              this.m_homeDirectoryName = l_rset.getString(10);
              this.m_homeDirectoryVirtualServer = VirtualServerImpl.find(l_rset.getInt(11));
            }
          }
        } finally {
          if (l_rset != null) {
            l_rset.close();
          }
        }
      } finally {
        if (l_context != null) {
          // The context is always rolled back in this method; it never commits.
          l_context.rollbackContext();
        }
      }
    } catch (BridelinException l_ie) {
      throw new WFSSecurityException("UserBase:2255 - error in repopulating home directory name", l_ie);
    }
  }

  private static void reportUserReadOnly(String p_principalId) {
    // The interval can be overridden with the runtime property
    // UserBase.readOnlyUserWarningInterval and otherwise defaults to two hours.
    long l_interval = RuntimeProperties.getInstance().getLongValue("UserBase.readOnlyUserWarningInterval", NEXT_TIME_WARNING_INTERVAL);
    // The timestamp is static, so the rate limit is shared by all users. After one warning, writes
    // to any read-only user stay silent until the interval passes. The initial value 0 lets the
    // first warning through.
    if (System.currentTimeMillis() - m_nextTimeWarningLog.get() > l_interval) {
      String l_stacktrace = "";
      try {
        // Throwing and catching an Exception is how the current call stack is captured for the log
        // message.
        throw new Exception();
      } catch (Exception l_ex) {
        l_stacktrace = StringUtil.getExceptionStackTrace(l_ex);

        if (XSSLog.m_bInfo) {
          XSSLog.log(1, "UserBase:2364", "Principal " + p_principalId + " has been " + "marked read only but it's getting changed, this can cause stale instances " + "being present in the system.", l_stacktrace);
        }
        // The timestamp is updated even when info logging is off, so the interval still counts
        // from the last call that passed the time check.
        m_nextTimeWarningLog.set(System.currentTimeMillis());
      }
    }
  }

  /**
   * Retrieves the principal IDs of the user's groups from the database.
   */
  private String[] getGroupsFromDB() throws WFSSecurityException {
    JDBCConnection l_dbcon = null;
    JDBCResultSetWrapper l_rset = null;
    try {
      try {
        try {
          Vector<String> l_groups = new Vector<String>(10);
          // Uses a pooled connection instead of an admin context. The result set is closed first,
          // then the connection is returned to the pool in the outer finally block.
          l_dbcon = JDBCConnectionPool.borrowBaseConnection();
          UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
          int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);
          l_rset = l_userImplSql.getGroupMembership(l_dbcon, l_principal);
          int l_principalImplID = this.getPrincipalImplID();
          while (l_rset.next()) {
            // Column 1 holds each group's internal principal ID, which is translated back to its
            // principal ID string. Groups are returned in result-set order.
            l_groups.addElement(PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_rset.getInt(1), l_principalImplID, l_dbcon).getPrincipalID());
          }
          String[] l_return = new String[l_groups.size()];
          l_groups.copyInto(l_return);
          return l_return;
        } finally {
          if (l_rset != null) {
            l_rset.close();
          }
        }
      } finally {
        if (l_dbcon != null) {
          JDBCConnectionPool.returnConnection(l_dbcon);
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:261 - error loading user groups", l_ie);
    }
  }

  /**
   * Loads the user's fields and indexed properties from the database,
   * creating the internal principal ID if needed.
   */
  private void populateFromDB() throws WFSSecurityException {
    // Without a principal ID there is no key to look up, so the method fails rather than leaving
    // the object half-loaded.
    if (this.m_principalID == null) {
      throw new WFSSecurityException("UserBase:1168  Cannot populate user properties from global schema if m_principalID is null");
    }

    // The unauthenticated principal has no row. It is marked populated without a query, so the
    // getters return their defaults and stop trying.
    if (this.m_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
      this.m_populated = true;
      return;
    }

    Context l_context = null;
    JDBCResultSetWrapper l_rset = null;
    try {
      try {
        try {
          l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
          JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
          UserBaseSql l_userImplSql = (UserBaseSql) l_dbcon.sqlClassLookup(m_className);
          int l_principal = -1;

          // Get the internal principalID for this user
          l_principal = PrincipalIDCache.getInternalPrincipalIDNoCreate("BRIDELIN_POOL", this.m_principalID, l_dbcon);
          // Same create-if-missing rule as populateHomeDirectoryNameAndVirtualServer. If no
          // internal ID results, m_populated stays false and the next getter call tries again.
          if (l_principal == -1 && this.m_id != null && !this.m_id.equals("") && this.getPrincipalImplID() != -1) {
            l_principal = PrincipalIDCache.createInternalPrincipalID("BRIDELIN_POOL", this.m_principalID, this.getPrincipalImplID(), true, this.m_id, this.m_emailAddress, l_dbcon);
          }

          // If we got an internal ID, then try loading the row in the database
          if (l_principal != -1) {
            l_rset = l_userImplSql.populateFromDB(l_dbcon, l_principal);

            // Columns read: 1 ID, 2 location server ID, 3 authenticator, 5 registration token, 6
            // and 7 creation and update time, 8 format code, 9 display name, 10 and 11 home
            // directory name and server, 12 timezone, 13 language, 14 email. Column 4 is not read
            // here.
            if (l_rset.next()) {
              this.m_id = l_rset.getString(1);
              VirtualServer l_vServer = VirtualServerImpl.find(l_rset.getInt(2));
              // The location is set only when the server ID resolves; otherwise m_location keeps
              // its previous value.
              if (l_vServer != null) {
                this.m_location = l_vServer.getName();
              }
              this.m_authenticator = l_rset.getBytes(3);
              this.m_registrationToken = l_rset.getString(5);
              this.m_creationDate = l_rset.getTimestamp(6);
              this.m_lastUpdateDate = l_rset.getTimestamp(7);
              this.m_dateTimeFormatCode = Integer.valueOf(l_rset.getInt(8));
              this.m_displayName = l_rset.getString(9);
              this.m_homeDirectoryName = l_rset.getString(10);
              this.m_homeDirectoryVirtualServer = VirtualServerImpl.find(l_rset.getInt(11));
              this.m_timezoneCode = l_rset.getString(12);
              this.m_languageCode = l_rset.getString(13);
              this.m_emailAddress = l_rset.getString(14);
              if (this.m_emailAddress == null) {
                this.m_emailAddress = "";
              }

              // The same row also feeds the indexed properties of m_propStore, with 14 passed as
              // the column position. The versioned property set is then marked as index-loaded.
              IndexedDeadProperty.initPropertiesFromResultSet(l_rset, this.m_propStore, this.m_propStore.getVersionedProperties(l_context), 14, l_context);
              this.m_propStore.getVersionedProperties(l_context).setIndexLoaded(true);

              this.m_populated = true;
              if (XSSLog.m_bBridelinUserTrace) {
                XSSLog.log(23, "UserBase:900", "Populated user record for " + this.m_principalID);
              }
            } else {
              if (XSSLog.m_bBridelinUserTrace) {
                XSSLog.log(23, "UserBase:774", "Populate could not find user.");
              }
            }

            // Set whether or not a row was found, so a user with an internal ID but no row is not
            // queried again. Its fields then stay null and the getters apply their defaults.
            this.m_populated = true;
          }

          // On success the admin context is committed and then nulled, so the finally block does
          // not roll it back.
          l_context.commitContext();
          l_context = null;
        } finally {
          if (l_rset != null) {
            l_rset.close();
          }
        }
      } finally {
        if (l_context != null) {
          l_context.rollbackContext();
        }
      }
    } catch (BridelinException l_ie) {
      throw new WFSSecurityException("UserBase:540 - error in database setting user password", l_ie);
    }
  }

  /**
   * This is called to validate a timezone code.
   */
  private String ensureValidTimezoneCode(String p_timezoneCode) {
    // First check for the common case to see if this is the default timezone code
    if (Parameters.getDefaultTimezone().equals(p_timezoneCode)) {
      // Fast path: the default code is accepted without a lookup.
      return p_timezoneCode;
    }

    // If the code can't be found, fall back to the default timezone code
    Timezone l_tz = null;
    try {
      // A lookup failure is logged and treated like an unknown code, so construction never fails
      // on a bad timezone. Both cases return the default.
      l_tz = Timezone.findTimezone(p_timezoneCode);
    } catch (BridelinException l_xe) {
      XSSLog.logException(25, "UserBase:1247", l_xe);
    }
    if (l_tz != null) {
      return p_timezoneCode;
    } else {
      return Parameters.getDefaultTimezone();
    }
  }

  /**
   * This method searches an entry's properties for a user property.
   */
  private com.bridelin.storageServer.properties.api.Property getUserPropertyFromEntry(FileSystemEntry p_entry, String p_propName, Context p_context) throws BridelinException {
    String l_principalID = this.getPrincipalID();
    // Properties are matched on the combined name and the StorageServer namespace. The scan is
    // linear over every property on the entry, read without permission checks.
    String l_propName = p_propName + l_principalID;
    com.bridelin.storageServer.properties.api.Property[] l_props = p_entry.getProperties(false, p_context);
    for (int i = 0; i < l_props.length; i++) {
      if (l_props[i].getName().equals(l_propName) && l_props[i].getNamespaceName().equals("http://www.bridelin.com/namespaces/StorageServer")) {
        return l_props[i];
      }
    }
    return null;
  }

  /**
   * This method looks up the property definition for a user property.
   */
  private PropertyDefinition getUserPropertyPropDef(String p_propName, Context p_context) throws BridelinException {
    PropertyDefinition l_propDef = null;

    String l_principalID = this.getPrincipalID();
    String l_propName = p_propName + l_principalID;

    l_propDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", l_propName, p_context);
    return l_propDef;
  }

  /**
   * This method return the FileSystemEntry whose properties the user properties are set on.
   */
  private FileSystemDirectory getUserPropDir(Context p_context) throws BridelinException {
    // A user without a usable home directory shares the root directory of the default virtual
    // server. The per-user suffix in each property name keeps such users' properties apart.
    FileSystemDirectory l_entry = this.getHomeDirectory(p_context);
    if (l_entry == null) {
      l_entry = RootDirectory.getRootDirectory(VirtualServer.getDefaultVirtualServer(), p_context);
    }
    return l_entry;
  }

  /**
   * This method is used to obtain the contact list: the user's contacts and the
   * contact lists they own.  Contacts whose principal no longer exists are removed.
   */
  private Principal[] internalGetContactList(JDBCConnection p_dbcon) throws BridelinException {
    List<Principal> l_results = new ArrayList<Principal>(0);
    JDBCResultSetWrapper l_rset = null;
    try {
      try {
        UserBaseSql l_user2Sql = (UserBaseSql) p_dbcon.sqlClassLookup(m_className);
        // The list holds this user's contact rows, with vanished principals pruned by
        // getPrincipalsFromResultSet, followed by the GrantedAccessBase objects found for this
        // owner with the "CL" argument. The result is never null; with no contacts it is an empty
        // array.
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, p_dbcon);

        l_rset = l_user2Sql.getMyUsersList(p_dbcon, l_principal);
        l_results.addAll(this.getPrincipalsFromResultSet(l_rset, p_dbcon));

        ArrayList<GrantedAccessBase> l_list = GrantedAccessBaseUtil.findByOwner(this, "CL");
        l_results.addAll(l_list);
      } finally {
        if (l_rset != null) {
          l_rset.close();
        }
      }
    } catch (InternalException l_ie) {
      throw new WFSSecurityException("UserBase:2035", l_ie);
    }
    return l_results.toArray(new Principal[l_results.size()]);
  }

  /**
   * Helper method for getProperties(BridelinServletContext)
   */
  private static void setPrincipalProp(PropertyID p_propID, String p_value, Collection<PropertyImpl> p_props, List<PropertyID> p_selectedProps) {
    // A null selection means no filter, so every property is added; otherwise only the listed IDs
    // are added.
    if (p_selectedProps == null || p_selectedProps.contains(p_propID)) {
      p_props.add(new PropertyImpl(p_propID, p_value));
    }
  }

  /**
   * XML format, one element per bookmark:
   * <bm><bmName>value bookmark name</bmName><bmPath>value of the bookemarked resource pathname</bmPath></bm>
   */
  private String getBookmarks(BridelinServletContext p_context) throws BridelinException {
    // The bookmarks come from the root folder of the context's user, which need not be this user.
    // Only items directly in that folder that are Bookmark instances are included; nothing is
    // searched recursively.
    RootBookmarkFolder l_root = BookmarkManager.getRootBookmarkFolder(p_context.getContextUser(), p_context);
    StringBuilder l_result = new StringBuilder();
    for (BookmarkItem l_bookmarkItem : l_root.getBookmarkItems()) {
      if (l_bookmarkItem instanceof Bookmark) {
        Bookmark l_bookmark = (Bookmark) l_bookmarkItem;
        FileSystemEntry l_bookmarkedEntry = FileSystem.findEntryFromEntryIdCrossDocstore(l_bookmark.getBookmarkedEntryID(), false, p_context, "BOOKMARK_LISTENER", String.valueOf(l_bookmark.getID()));
        // Bookmarks whose target entry cannot be found are left out. Names and paths are wrapped
        // in CDATA sections rather than escaped.
        if (l_bookmarkedEntry != null) {
          l_result.append("<bm><bmName><![CDATA[" + l_bookmark.getDisplayName() + "]]></bmName><bmPath><![CDATA[" + l_bookmarkedEntry.getName() + "]]></bmPath></bm>");
        }
      }
    }
    return l_result.toString();
  }

  /**
   * This should be only called internally.  This takes a result set from which the first column is the internalPrincipalID, and returns
   * a collection of Principals. If a principal no longer exists the corresponding contact row will be removed.
   */
  private Collection<Principal> getPrincipalsFromResultSet(JDBCResultSetWrapper p_rset, JDBCConnection p_dbcon) throws BridelinException,
                                                                                                                      InternalException {
    List<Principal> l_principals = new ArrayList<Principal>(0);
    boolean l_needToCommit = false;
    int l_principalImplID = this.getPrincipalImplID();
    // Each row's first column is an internal principal ID. Principals that no longer resolve have
    // their contact row deleted on the same connection. ContactList principals are skipped while
    // contact lists are disabled, but their rows are kept.
    while (p_rset.next()) {
      int l_entryInternalPrincipalID = p_rset.getInt(1);
      String l_entryPrincipalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_entryInternalPrincipalID, l_principalImplID, p_dbcon).getPrincipalID();
      Principal l_result = PrincipalManager.findPrincipal(l_entryPrincipalID);
      if (l_result == null) {
        //  the principal doesn't exist anymore
        if (XSSLog.m_bBridelinUserTrace) {
          XSSLog.log(23, "UserBase:984", l_entryPrincipalID + " no longer exists, removing from contact list of " + this.getPrincipalID());
        }
        UserBaseSql l_user2Sql = (UserBaseSql) p_dbcon.sqlClassLookup(m_className);
        int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, p_dbcon);
        l_user2Sql.removeContact(p_dbcon, l_principal, l_entryInternalPrincipalID);
        l_needToCommit = true;
      } else if (l_result instanceof ContactList && !Parameters.isContactListsEnabled()) {
        //  ContactList is not enabled so we can't return the associated principal.
      } else {
        l_principals.add(l_result);
      }
    }

    if (l_needToCommit) {
      try {
        // A single commit runs after the loop, and only if a row was removed. It commits
        // everything pending on that connection, not just these deletes.
        p_dbcon.commit();
      } catch (SQLException l_sqe) {
        throw new InternalException("UserBase:1162 - unexpected SQL exception", l_sqe);
      }
    }

    return l_principals;
  }

  /**
   * The prefix of the synthetic ID that getID returns when no ID is stored.
   */
  private static final String UNKNOWN_UID = "_UNKNOWN_UID";

  private static final long NEXT_TIME_WARNING_INTERVAL = 7200000L; // 2 hours
  /**
   * Shared by all instances: the time in milliseconds of the last read-only warning, 0 until the
   * first one.
   */
  private static AtomicLong m_nextTimeWarningLog = new AtomicLong(0);

  /**
   * These field caches are filled by the constructors or populateFromDB, and the getters treat
   * null as not yet loaded until m_populated is set.
   */
  private byte[] m_authenticator;
  private String m_location;
  private String m_homeDirectoryName;
  private VirtualServer m_homeDirectoryVirtualServer;
  private Integer m_dateTimeFormatCode;
  private String m_languageCode;
  private String m_timezoneCode;
  private String m_emailAddress;
  private String[] m_localGroups;
  private String[] m_completeGroups;
  private String m_registrationToken;
  private Timestamp m_creationDate;
  private Timestamp m_lastUpdateDate;
  /**
   * Set once the database row was read or found missing, or when the full constructor supplied all
   * fields. Nothing sets it back to false.
   */
  private boolean m_populated = false;
  private UserBasePropertyStore m_propStore;
  private String m_principalID;
  private String m_id;
  private String m_displayName;
  /**
   * Taken from Parameters when the instance is created, and used to encrypt the supplied password
   * in validateAuthenticator.
   */
  private EncryptionRoutine m_encryptionRoutine = Parameters.getEncryptionRoutine();
  /**
   * Read only to decide whether the setters log a warning; it is set by markUserReadOnly.
   */
  private AtomicBoolean m_readOnly = new AtomicBoolean(false);

  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/UserBase.java#149 $");
  }
}
