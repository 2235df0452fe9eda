package blackboard.util;

import blackboard.data.AttributePermission;
import blackboard.persist.PersistPermission;
import blackboard.platform.blti.BasicLTIPermission;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.security.Permission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A collection of utility functions for dealing with Permission objects.
 */
public class PermissionDisplayUtil
{
  /**
   * Fetches the "permissions" bundle on each call instead of caching it, so every lookup below
   * goes through BundleManagerFactory.
   */
  private BbResourceBundle getBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("permissions");
  }

  /**
   * Returns the message from the bundle representing the permission's name. The
   * key it looks up is "FQCN.permissionName.name"
   * 
   * @param perm
   *          Permission object
   * @return String describing the permission
   */
  public String getPermissionName(Permission perm)
  {
    // The whole key is lowercased before lookup, so bundle keys must be stored in lower case even
    // though class names are mixed case.
    String key = perm.getClass().getName() + "." + perm.getName() + ".name";
    // A missing key does not throw or return null here; the bundle returns a string starting with
    // "Error", and that prefix is what triggers the fallbacks.
    String value = getBundle().getString(key.toLowerCase());
    // getBundle().getString() returns messages beginning with "Error" when
    // they can't be found in the bundle
    if (value.startsWith("Error"))
    {
      // Do a generic lookup by permission type
      value = getSafeMessage(perm.getClass().getName().toLowerCase() + ".name", perm.getName());
    }
    return value;
  }

  /**
   * Returns the message from the bundle describing the permission. The key it
   * looks up is "FQCN.permissionName.description"
   * 
   * @param perm
   *          Permission object
   * @return String describing the permssion's function
   */
  public String getPermissionDescription(Permission perm)
  {
    // Same two-level lookup as getPermissionName: the permission-specific key first, then a key
    // for the permission class alone, then the raw permission name.
    String key = perm.getClass().getName() + "." + perm.getName() + ".description";
    String value = getBundle().getString(key.toLowerCase());
    if (value.startsWith("Error"))
    {
      // Do a generic lookup by permission type
      value = getSafeMessage(perm.getClass().getName().toLowerCase() + ".description", perm.getName());
    }
    return value;
  }

  /**
   * Takes the list of actions from the permission and returns the i18n messages
   * for them as comma-separated list.
   * 
   * @param perm
   *          The permission to use
   * @return comma-separated actions described like: Modify, Delete
   */
  public String getActionStringCommaDelimited(Permission perm)
  {
    List<String> result = new ArrayList<String>();
    String permClassName = perm.getClass().getName();
    // Actions are split on "," with no trimming, so "read, write" yields the token " write" and a
    // key with a space in it. An empty action string yields one empty token.
    for (String action : perm.getActions().split(","))
    {
      // Example: PersistPermission with actions "modify" looks up
      // "blackboard.persist.persistpermission.action.modify" and falls back to "modify".
      String key = permClassName + ".action." + action;
      result.add(getSafeMessage(key.toLowerCase(), action));
    }
    return StringUtil.join(result, ", ");
  }

  /**
   * Returns the names of the actions for this Permission.
   * 
   * @param perm
   *          The permission to use
   * @return HTML describing the actions like: '<ul><li>'+action1+'</li><li>'+
   *         action2+'</li></ul>'
   */
  public String getActionString(Permission perm)
  {
    String actionString = perm.getActions();
    StringBuilder sb = new StringBuilder();
    String permClassName = perm.getClass().getName();
    // StringTokenizer drops empty tokens, unlike String.split above, so an empty action string
    // produces an empty "<ul></ul>".
    StringTokenizer tok = new StringTokenizer(actionString, ",");
    sb.append("<ul>");
    while (tok.hasMoreTokens())
    {
      sb.append("<li>");
      String action = tok.nextToken();
      String key = permClassName + ".action." + action;
      // Bundle messages and the raw action name are inserted without HTML escaping.
      sb.append(getSafeMessage(key.toLowerCase(), action));
      sb.append("</li>");
    }
    sb.append("</ul>");
    return sb.toString();
  }

  /**
   * Looks up a value from the resource bundle, returning the default passed in
   * if the value is not found.
   * 
   * @param key
   *          bundle key
   * @param def
   *          default value to use if the key is not found
   * @return The message from the bundle for the key, or def is the key can't be
   *         found
   */
  private String getSafeMessage(String key, String def)
  {
    // Any real message that itself starts with "Error" is treated as missing and replaced by def.
    String value = getBundle().getString(key);
    if (value.startsWith("Error")) return def;
    return value;
  }

  /**
   * @return List of bbPerms implied by the pinPerms.
   */
  public List<PermissionDisplayBean> getImpliedBbPerms(final Permissions pinPerms)
  {
    try
    {
      // A null pinPerms gives an empty list rather than an exception. Any failure while building
      // the beans is logged, and an empty list is returned instead.
      if (pinPerms == null) { return new ArrayList<PermissionDisplayBean>(); }
      Class<PersistPermission> persistPermClass = PersistPermission.class;
      List<PermissionDisplayBean> bbPerms = new ArrayList<PermissionDisplayBean>();

      // This fixed list of names, in this order, determines which PersistPermission rows are shown
      // and in what order, whatever pinPerms holds.
      bbPerms.add(new PermissionDisplayBean("announcement", persistPermClass, pinPerms, this));
      bbPerms.add(new PermissionDisplayBean("calendarentry", persistPermClass, pinPerms, this));
      bbPerms.add(new PermissionDisplayBean("content", persistPermClass, pinPerms, this));
      bbPerms.add(new PermissionDisplayBean("link", persistPermClass, pinPerms, this));
      bbPerms.add(new PermissionDisplayBean("course", persistPermClass, pinPerms, this));
      bbPerms.add(new PermissionDisplayBean("coursemembership", persistPermClass, pinPerms, this));
      bbPerms.add(new PermissionDisplayBean("outcome", persistPermClass, pinPerms, this));
      bbPerms.add(new PermissionDisplayBean("outcomedefinition", persistPermClass, pinPerms, this));
      bbPerms.add(new PermissionDisplayBean("user", persistPermClass, pinPerms, this));
      bbPerms.add(new PermissionDisplayBean("userrole", persistPermClass, pinPerms, this));
      return bbPerms;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Exception when building bbPerms", e);
      return new ArrayList<PermissionDisplayBean>();
    }
  }

  /**
   * @return List of userPerms implied by the pinPerms.
   */
  public List<PermissionDisplayBean> getImpliedUserPerms(final Permissions pinPerms)
  {
    try
    {
      if (pinPerms == null) { return new ArrayList<PermissionDisplayBean>(); }
      Class attribPermClass = AttributePermission.class;
      List<PermissionDisplayBean> userPerms = new ArrayList<PermissionDisplayBean>();

      // These are the only two AttributePermission names checked for user data.
      userPerms.add(new PermissionDisplayBean("user.personalinfo", attribPermClass, pinPerms, this));
      userPerms.add(new PermissionDisplayBean("user.authinfo", attribPermClass, pinPerms, this));
      return userPerms;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Exception when building userPerms", e);
      return new ArrayList<PermissionDisplayBean>();
    }
  }

  /**
   * Builds a list of PermissionDislayBeans for all the PersistPermissions in a
   * Permissions object.
   * 
   * @param pinPerms
   *          The PIN's permissions
   * @return List of PermissionDisplayBeans
   */
  public List<PermissionDisplayBean> getBbPerms(Permissions pinPerms) throws Exception
  {
    return getPermissions(PersistPermission.class, pinPerms);
  }

  /**
   * Builds a list of PermissionDislayBeans for all the AttributePermissions in
   * a Permissions object.
   * 
   * @param pinPerms
   *          The PIN's permissions
   * @return List of PermissionDisplayBeans
   */
  public List<PermissionDisplayBean> getUserPerms(Permissions pinPerms) throws Exception
  {
    return getPermissions(AttributePermission.class, pinPerms);
  }

  /**
   * Given a class and a PIN's permissions, returns a list of PermssionDislay
   * beans of Permissions of the given class
   * 
   * @param permClass
   *          Type of permission to return
   * @param pinPerms
   *          The permissions to look in
   */
  private List<PermissionDisplayBean> getPermissions(Class<? extends Permission> permClass, Permissions pinPerms)
      throws Exception
  {

    List<PermissionDisplayBean> result = new ArrayList<PermissionDisplayBean>();
    // Unlike the getImplied* methods, a null pinPerms here throws a NullPointerException. The
    // order of the result follows the Permissions enumeration.
    Enumeration<Permission> e = pinPerms.elements();
    while (e.hasMoreElements())
    {
      Permission p = e.nextElement();
      // isAssignableFrom also matches subclasses of permClass. Each bean is built with the
      // concrete class of the permission.
      if (permClass.isAssignableFrom(p.getClass()))
      {
        result.add(new PermissionDisplayBean(p.getName(), p.getClass(), pinPerms, this));
      }
    }
    return result;
  }

  /**
   * Scans the pinPerms for any BasicLTIPermissions and returns them as a list.
   * 
   * @param pinPerms
   *          Permissions object returned from permissionSvc.getImpliedPinPermissions(pin);
   * @return List of BasicLTIPermissions
   */
  public List<Permission> getBasicLTIPerms(Permissions pinPerms)
  {
    List<Permission> result = new ArrayList<Permission>();
    if (pinPerms != null)
    {
      Enumeration<Permission> permEnum = pinPerms.elements();
      while (permEnum.hasMoreElements())
      {
        Permission p = permEnum.nextElement();
        if (p instanceof BasicLTIPermission)
        {
          result.add(p);
        }
      }
    }
    return result;
  }

  /**
   * Searches through the PIN's permissions and returns any non-Blackboard
   * Permissions in a List
   * 
   * @param pinPerms
   *          Permissions object returned from permissionSvc.getImpliedPinPermissions(pin);
   * @return List of java.security.Permissions
   */
  public List<Object> getJavaPerms(Permissions pinPerms)
  {
    ArrayList<Object> javaPerms = new ArrayList<Object>();
    if (pinPerms == null) { return javaPerms; }

    Enumeration permEnum = pinPerms.elements();
    while (permEnum.hasMoreElements())
    {
      Object perm = permEnum.nextElement();
      // Anything whose class name does not start with "blackboard" counts as a Java permission,
      // including the permissions of other libraries.
      if (!perm.getClass().getName().startsWith("blackboard"))
      {
        javaPerms.add(perm);
      }
    }
    return javaPerms;
  }
}
