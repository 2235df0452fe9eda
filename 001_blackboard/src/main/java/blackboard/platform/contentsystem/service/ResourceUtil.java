package blackboard.platform.contentsystem.service;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.metadata.service.EntityTypeNotFoundException;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that recognise and rewrite webdav resource link tokens; none of them keep state,
 * so they can be called from any thread.
 */
public class ResourceUtil 
{
  /*
   * "xid-srvId_pkvalue" refers to a system-level location.
   * 
   * "_xy-srvId-pkvalue" refers to a course-level context.
   */
  public static final String XY_PREFIX = "_xy-";
  public static final String XID_PREFIX = "xid-";
  
  public static final String PID_PREFIX = "pid-";
  public static final String PARENT_DATATYPE_PREFIX = "-dt-";
  public static final String RID_PREFIX = "-rid-"; 
  

  /** At the top level, the token for a link is one of: "xid-111_222" or "_xy-33-555" */
  private static final Pattern XID_LINK_PATTERN = Pattern.compile("(?:^|/)xid-\\d+_\\d+");
  /**
   * Anchored to the start or to a slash so that an id buried inside another path segment is not
   * taken as a link token.
   */
  private static final Pattern XY_ID_LINK_PATTERN = Pattern.compile("(?:^|/)_xy-\\d+-\\d+");

  /** Remove the pid-, datatype, rid- pointers to the Resource from the URL */
  private static final Pattern PID_PATTERN = Pattern.compile("bbcswebdav/(pid-)(\\d+)(-dt-)(\\w+)(-rid-)(\\d+_\\d+)-?(\\d*)?/");

  
  /** 
   * Determines if the link is a constructed resource link (XID) or (ID).
   * @param uri The URI of the resource.
   * @return true if it is a constructed link, false if it is an Id or some other text.
   */
  public static boolean isConstructedURL(String uri)
  {
    // Guards the charAt(0) below, which would throw on an empty string.
    if (StringUtil.isEmpty(uri))
      return false;
    
    // A leading digit is treated as a plain Id, so "123abc" also counts as constructed.
    return isASConstructedURL(uri)            // xid-
        || isCoreConstructedURL(uri)          // xy-
        || Character.isDigit(uri.charAt(0));  // Id
  }
  
  /** 
   * Determines if the link is a constructed resource link (xid-IDs).
   * @param uri The URI of the resource.
   * @return true if it is a constructed link, false otherwise.
   */
  public static boolean isASConstructedURL(String uri)
  {
    if (StringUtil.isEmpty(uri))
      return false;

    // Any failure is reported as "not a link"; only ThreadDeath is passed on by the check below.
    try
    {
      return XID_LINK_PATTERN.matcher(uri).find();
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
    }
    
    return false;
  }

  /** 
   * Determines if the link is a constructed resource link (_xy-IDs).
   * @param uri The URI of the resource.
   * @return true if it is a constructed link, false if it is an Id or some other text.
   */
  public static boolean isCoreConstructedURL(String uri)
  {
    if (StringUtil.isEmpty(uri))
      return false;

    try
    {
      return XY_ID_LINK_PATTERN.matcher(uri).find();
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
    }
    
    return false;
  }


  /**
   * Translate the API datatype "Key" into a DataType
   * @param dtKey
   * @return The corresponding DataType object
   */
  public static DataType getDataType(String dtKey) throws EntityTypeNotFoundException 
  {
    // Throws EntityTypeNotFoundException when the key is not registered, rather than returning
    // null.
    return EntityTypeRegistryFactory.getInstance().getDataType(dtKey);
  }
  /**
   * Translate the DataType into a key needed by the API
   * @param dataType The DataType of the entity
   * @return its API key
   */
  public static String getDatakey(DataType dataType) throws EntityTypeNotFoundException
  {
    return EntityTypeRegistryFactory.getInstance().getKey(dataType);
  }

  /**
   * Prepends DataID information to the ResourceId from the parent (the XID 
   * is not changed).
   * @param id The parent ID of the Resource.
   * @param xid The XID of the Resource.
   * @return A string containing the DataID information. <br><br>
   *       <samp>pid-<resourceId>-dt-<resourceId.getType().toString()>-rid-<xid></samp>
   */
   public static String getResourceLinkToken(Id id, String xid)
  {
    // An invalid or non-PkId id yields an empty string, not null, so callers can append the result
    // unconditionally.
    StringBuffer sb = new StringBuffer();
    if (Id.isValid(id) && id instanceof PkId)
    {
      sb.append(PID_PREFIX).append(IdWrapper.getPk1AsRequestString(id));
      sb.append(PARENT_DATATYPE_PREFIX).append(getDatakey(id.getDataType()));
      sb.append(RID_PREFIX).append(xid);
    }
    
    return sb.toString();
  }
   
   
   /**
    * Inserts the parent id (pid) token and rid in front of each xid in the url
    * @param text The url
    * @param parentId The parent ID of the Resource
    * @return The url with pid and rid tokens
    */
   public static String insertParentIdToken(String text, Id parentId)
   {
     if (Id.isValid(parentId) && parentId instanceof PkId)
     {
       
       // Group 2 captures the whole id with its optional numeric suffix, e.g. "12_34-5", and is
       // reused in the replacement as $2.
       Pattern xidPattern = Pattern.compile("bbcswebdav/(xid-)((\\d+)_(\\d+)-?(\\d*)?)");
       
       Matcher xidMatcher = xidPattern.matcher(text);
       // The replacement is built only when there is at least one match, which also avoids the
       // datatype lookup for text with no xid link.
       if (xidMatcher.find())
       {
         StringBuffer replacement = new StringBuffer();
         replacement.append("bbcswebdav");
         replacement.append("/").append(PID_PREFIX).append(IdWrapper.getPk1AsRequestString(parentId));
         replacement.append(PARENT_DATATYPE_PREFIX).append(getDatakey(parentId.getDataType()));
         // For parent pk 7 with key "course" and link "bbcswebdav/xid-12_34", the result is
         // "bbcswebdav/pid-7-dt-course-rid-12_34/xid-12_34".
         replacement.append(RID_PREFIX).append("$2").append("/");
         replacement.append("xid-").append("$2");
                  
         text = xidMatcher.replaceAll(replacement.toString());
       }
       
     }
     
     return text;
   }
   
   /**
    * Removes webdav parent id (pid) token and rid from the url
    * @param text The url
    * @return The url minus pid and rid
    */
   public static String removeParentIdToken(String text)
   {
     // Strips every pid/dt/rid segment, leaving "bbcswebdav/xid-..." as before
     // insertParentIdToken; a segment without its trailing slash is left alone.
     Matcher pidMatcher = PID_PATTERN.matcher(text);
     
     if (pidMatcher.find())
     {
       text = pidMatcher.replaceAll("bbcswebdav/");
     }
     return text;
   }

   
   /**
    * True when the text contains a full pid-...-dt-...-rid-.../ segment anywhere, not only when
    * the whole string is one.
    */
   public static boolean isValidPid(String pid)
   {
     Matcher pidMatcher = PID_PATTERN.matcher(pid);
     
     if (pidMatcher.find())
     {
     	return true;
     }
	return false;
   }

  
}
