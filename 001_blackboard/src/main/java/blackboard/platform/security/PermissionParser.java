package blackboard.platform.security;

import blackboard.data.AttributePermission;
import blackboard.persist.PersistPermission;
import blackboard.platform.blti.BasicLTIPermission;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.SocketPermission;
import java.security.Permission;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.bind.JAXBPermission;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility Class for reading and writing serialized Permission objects. Added support for
 * Permission name properties - they will be resolved when built into Permission objects.
 *
 */
public class PermissionParser
{
  private static final String BB_HOME = "BB_HOME";
  private static final String BB_CONTENT = "BB_CONTENT";

  /**
   * _nameMap is the reverse of _permMap. Serialization uses it to write registered classes back
   * under their short label.
   */
  private static final Map<String, Class<? extends Permission>> _permMap;
  private static final Map<Class<? extends Permission>, String> _nameMap;

  static
  {
    _permMap = new HashMap<String, Class<? extends Permission>>();
    _permMap.put("runtime", RuntimePermission.class);
    _permMap.put("socket", SocketPermission.class);
    _permMap.put("attribute", AttributePermission.class);
    _permMap.put("persist", PersistPermission.class);
    _permMap.put("basiclti", BasicLTIPermission.class);
    _permMap.put("jaxb", JAXBPermission.class);

    _nameMap = new HashMap<Class<? extends Permission>, String>();
    // Each class is registered under exactly one label, so the reversed map is one-to-one and
    // loses no entry.
    for(String label : _permMap.keySet())
    {
      _nameMap.put(_permMap.get(label), label);
    }
  }

  //_restrictedPerms contains only the full, lowercase name of the restricted permission
  private static final HashSet<String> _restrictedPerms = new HashSet<String>();

  static
  {
    _restrictedPerms.add("java.lang.runtimepermission.exitvm");
    _restrictedPerms.add("java.lang.runtimepermission.exitvm.*");
    _restrictedPerms.add("java.lang.runtimepermission.setsecuritymanager");
  }

  //Element type attributes
  private static final String STR_TYPE = "type";
  private static final String STR_NAME = "name";
  private static final String STR_ACTIONS = "actions";

  private static final String STR_PERMISSION = "permission";
  private static final String STR_PERMISSIONS = "permissions";

  // pattern for property keys: ${safe.key.name}
  private static Pattern PROPERTY_KEY_PATTERN = Pattern.compile("\\$\\{([^ }]+)\\}");

  /**
   * Return the name of the permission type.
   *
   * @param perm
   * @return the name associated with the Permission class, otherwise null.
   */
  public static String getPermissionType(Permission perm)
  {
    // The lookup is by exact class, so a subclass of a registered type returns null.
    return _nameMap.get(perm.getClass());
  }

  /**
   * Return the permission class associated with the permission type.
   *
   * @param type
   * @return the class otherwise null if not registered or not a class
   */
  public static Class<? extends Permission> getPermissionClass(String type)
  {

    if(type == null)
    {
      return null;
    }

    // Labels are matched case-insensitively. Anything else is treated as a fully qualified class
    // name, and any load failure is swallowed, giving null.
    Class<? extends Permission> permType = _permMap.get(type.toLowerCase());
    if(permType == null)
    {
      try
      {
        permType = (Class<? extends Permission>) Class.forName(type);
      }
      catch(Exception ignore)
      {
      }
    }

    return permType;
  }

  /**
   * Parse permission definitions from plugin.xml to a Permissions object.
   *
   * Resolve permission names: BB_HOME will default to Bb.Home directory and BB_CONTENT
   * will default to the installation Content directory.
   *
   * @param permDef
   *
   * @return permission object containing all permission definition found in plugin definition.
   */
  public static Permissions parsePermissions(String permDef)
  {
    return parsePermissions(permDef, true, null);
  }

  /**
   * Parse permission definitions from plugin.xml to a Permissions object.
   *
   * Resolve permission names: BB_HOME will default to Bb.Home directory and BB_CONTENT
   * will default to the installation Content directory.
   *
   * @param permDef
   * @param validator
   *
   * @return permission object containing all permission definition found in plugin definition.
   */
  public static Permissions parsePermissions(String permDef, PermissionValidator validator)
  {
    return parsePermissions(permDef, true, validator);
  }

  /**
   * Parse permission definitions from plugin.xml to a Permissions object.
   *
   * @param permDef
   * @param resolvePermissionName Resolve permission names with fixed path values
   *
   * @return permissions object containing all permission definition found in plugin definition.
   */
  public static Permissions parsePermissions(String permDef, boolean resolvePermissionName)
  {
    return parsePermissions(permDef, resolvePermissionName, null);
  }

  /**
   * Parse permissions from a String in XML format.
   *
   * @param permDef
   * @param resolvePermissionName
   * @param validator
   *
   * @return the parsed permissions; empty if parsing fails
   */
  public static Permissions parsePermissions(String permDef, boolean resolvePermissionName, PermissionValidator validator)
  {
    try
    {
      // Any throwable, including malformed XML, is logged and an empty Permissions is returned
      // instead of propagating.
      Document permDoc = XmlUtil.createDocFromString(permDef);
      return parsePermissions(permDoc.getDocumentElement(), resolvePermissionName, validator);

    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("Failed to parse permissions", t);
    }
    return new Permissions();
  }

  /**
   * Parse Permissions from an XML element. Assumes that the array is of a quality that the native
   * Java Permission objects will accept.
   *
   * Resolve permission names: BB_HOME will default to Bb.Home directory and BB_CONTENT will default
   * to the installation Content directory.
   *
   * @param elem
   *
   * @return permission object containing all of the permission definitions
   */
  public static Permissions parsePermissions(Element elem)
  {
    return parsePermissions(elem, true);
  }

  /**
   * Parse Permissions from an XML element. Assumes that the array is of a quality that the native
   * Java Permission objects will accept.
   *
   * @param elem
   * @param resolvePermissionName Resolve permission names with fixed path values
   *
   * @return permission object containing all of the permission definitions
   */
  public static Permissions parsePermissions(Element elem, boolean resolvePermissionName)
  {
    return parsePermissions(elem, resolvePermissionName, null);
  }

  /**
   * Parse Permissions from an XML element. Assumes that the array is of a quality that the native
   * Java Permission objects will accept.
   *
   * @param elem
   * @param resolvePermissionName Resolve permission names with fixed path values
   *
   * @return permission object containing all of the permission definitions
   */
  private static Permissions parsePermissions(Element elem, boolean resolvePermissionName, PermissionValidator validator)
  {
    Permissions permList = new Permissions();
    // getElementsByTagName matches permission elements at any depth under elem, not only direct
    // children.
    NodeList permElements = elem.getElementsByTagName(STR_PERMISSION);
    for(int i = 0; i < permElements.getLength(); ++i)
    {
      Element elemPerm = (Element) permElements.item(i);
      String permName = elemPerm.getAttribute(STR_NAME);
      String permType = elemPerm.getAttribute(STR_TYPE);
      String permActions = elemPerm.getAttribute(STR_ACTIONS);
      // DOM getAttribute returns "" for an absent attribute, so actions end up either empty or
      // trimmed.
      if(permActions == null)
      {
        permActions = "";
      }
      else
      {
        permActions = permActions.trim();
      }

      // An entry without a name or type is skipped without any log.
      if(StringUtil.isEmpty(permName) || StringUtil.isEmpty(permType))
      {
        continue;
      }

      if(resolvePermissionName)
      {
        // Resolution also trims the name, so both branches yield a trimmed name.
        permName = resolvePermissionName(permName);
      }
      else
      {
        permName = permName.trim();
      }

      permType = permType.trim();
      // A null result is dropped silently. That covers an unknown type, no usable constructor, a
      // restricted permission, or a validator rejection.
      Permission perm = PermissionParser.buildPermissionObject(permType, permName, permActions, validator);
      if(perm != null)
      {
        permList.add(perm);
      }
    }

    return permList;
  }

  private static String resolvePermissionName(String permName)
  {
    permName = permName.trim();

    // Only a leading token triggers substitution, but replace swaps every occurrence in the name.
    // For example, "BB_HOME/logs/-" becomes the absolute Blackboard directory followed by
    // "/logs/-".
    if(permName.startsWith(BB_HOME))
    {

      File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
      permName = permName.replace(BB_HOME, bbDir.getAbsolutePath());

    }
    else if(permName.startsWith(BB_CONTENT))
    {

      File contentDir = ConfigurationServiceFactory.getInstance().getSharedContentDir();
      permName = permName.replace(BB_CONTENT, contentDir.getAbsolutePath());

    }
    return PlatformUtil.convertToForwardSlashes(permName);
  }

  /**
   * Serialize a Permissions object into an XML string. The permission name property values will not be resolved.
   */
  public static String serializePermissions(Permissions permList)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    sb.append("<").append(STR_PERMISSIONS).append(">");

    // Names are written exactly as stored. Paths that were resolved at parse time stay resolved,
    // and no further resolution happens here.
    for(Enumeration<Permission> perms = permList.elements(); perms.hasMoreElements();)
    {
      Permission perm = perms.nextElement();
      String permString = buildPermissionString(perm);
      sb.append(permString);
    }
    sb.append("</").append(STR_PERMISSIONS).append(">");
    return sb.toString();
  }

  /**
   * Create a Permission object from a type/name/actions. Supports plugin inclusion of name properties.
   *
   * @param type permission class name
   * @param name permission name value
   * @param actions permission actions
   *
   * @return permission object
   */
  public static Permission buildPermissionObject(String type, String name, String actions)
  {
    return buildPermissionObject(type, name, actions, null);
  }

  /**
   * Create a Permission object from a type/name/actions. Supports plugin inclusion of name properties.
   *
   * @param type
   * @param name
   * @param actions
   * @param validator
   *
   * @return permission object
   */
  public static Permission buildPermissionObject(String type, String name, String actions, PermissionValidator validator)
  {
    // type must be non-null, because toLowerCase is called on it before any check.
    Class<? extends Permission> permClass = _permMap.get(type.toLowerCase());

    if(permClass == null)
    {
      try
      {
        permClass = (Class<? extends Permission>) Class.forName(type);
      }
      catch(Exception ignore)
      {
      }
    }
    Object permObj = null;

    if(permClass != null)
    {
      // ${...} placeholders are resolved only once a class has been found, and before
      // construction.
      name = resolvePropertyKeys(name);

      try
      {
        // The (name, actions) constructor is tried first and the (name) constructor second. With
        // the single-argument fallback the actions string is dropped.
        Constructor objConst = permClass.getConstructor(String.class, String.class);
        permObj = objConst.newInstance(name, actions);
      }
      catch(Exception e1)
      {
        try
        {
          Constructor objConst = permClass.getConstructor(String.class);
          permObj = objConst.newInstance(name);
        }
        catch(Exception e2)
        {
          // Failed
        }
      }
    }

    Permission perm = (Permission) permObj;

    // The restriction check sees the built object, so it matches the resolved name rather than the
    // raw attribute. The validator runs only after that check passes.
    if(null != perm && !isRestricted(perm) && (validator == null || validator.isValidPermission(perm)))
    {
      return perm;
    }

    return null;
  }

  /**
   * Returns whether or not the permission can be allowed within a plugin definition. This is based on
   * a list of restricted permission class names and permission names.
   *
   * @param perm
   *
   * @return true if permission is restricted
   */
  public static boolean isRestricted(Permission perm)
  {
    // For example, RuntimePermission named "exitVM" becomes "java.lang.runtimepermission.exitvm",
    // which is compared in lowercase.
    String fullName = perm.getClass().getName() + "." + perm.getName();
    return _restrictedPerms.contains(fullName.toLowerCase());
  }

  private static String buildPermissionString(Permission perm)
  {
    // Registered classes are written as their short label and parse back through _permMap. Other
    // classes are written as their class name and parse back through Class.forName.
    String type = _nameMap.get(perm.getClass());
    if(type == null)
    {
      type = perm.getClass().getName();
    }

    String actions = perm.getActions();
    if(actions == null)
    {
      actions = "";
    }

    type = xmlEncodeAttr(type);
    actions = xmlEncodeAttr(actions);
    String name = xmlEncodeAttr(perm.getName());

    return "<" + STR_PERMISSION + " " + STR_TYPE + "=\"" + type + "\" " + STR_NAME + "=\"" +
        name + "\" " + STR_ACTIONS + "=\"" + actions + "\"/>";
  }

  /**
   * Only < and > are replaced; every other character is copied unchanged.
   */
  private static String xmlEncodeAttr(String str)
  {
    StringBuilder sb = new StringBuilder(str);
    StringUtil.replace(sb, "<", "&lt;");
    StringUtil.replace(sb, ">", "&gt;");
    return sb.toString();
  }

  /**
   * Replaces the keys found in the permission name attribute with system property value.
   * @param name permission name attribute in
   * @return permission name with keys replaced
   */
  private static String resolvePropertyKeys(String name)
  {
    Map<String, String> propMap = new HashMap<String, String>();
    try
    {
      // Keys may not contain spaces or '}'. For example, "${java.io.tmpdir}/x" matches
      // "${java.io.tmpdir}".
      Matcher m = PROPERTY_KEY_PATTERN.matcher(name);
      while(m.find())
      {
        String tmp = m.group(0);
        // The first two and the last character are stripped: "${java.io.tmpdir}" gives
        // "java.io.tmpdir". The map collapses repeated placeholders into one entry.
        propMap.put(tmp, tmp.substring(2, tmp.length() - 1));
      }
    }
    catch(PatternSyntaxException pse)
    {
      LogServiceFactory.getInstance().logDebug("", pse);
    }

    for(Map.Entry<String, String> entry : propMap.entrySet())
    {
      // Each distinct placeholder is replaced everywhere in the name with the system property of
      // that key.
      name = StringUtil.replace(name, entry.getKey(), System.getProperty(entry.getValue()));
    }

    return name;
  }

  /**
   * The validator is consulted only for permissions that were built and are not restricted.
   * Returning false drops the permission.
   */
  public interface PermissionValidator
  {
    /**
     * Implement to carry out custom permission validation
     * @param permission The plugin-defined permission that is being validated
     * @return true if the permission is valid/allowed, false otherwise
     */
    public boolean isValidPermission(Permission permission);
  }
}
