package blackboard.platform.ws;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.UuidFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A session signed with a MAC over most of its fields. Setters leave the signature as it was, so
 * after a signed field changes, validate() fails until the session is signed again.
 */
public class SessionVO implements Serializable
{
  private static final long serialVersionUID = 4396541322788376401L;
  private static final WebserviceLogger LOG = WebserviceLogger.getInstance();
  
  private String uniqueId;
  private String userName;
  private String userId; // this is actually "raw id" (e.g. _bb_123_1) and not the external ID (SIS ID)
  private String loginType; //whether this is actually a user session (U) or a tool session (T)
  private String toolIdentifier;
  private String clientVendorId;
  private String clientProgramId;
  private String signature;
  private long loginTime;
  private long endTime = 0L;
  private Calendar lastModified;
  private String wsSessionId; //the underlying id
  private final HashMap<String,Long> clientSDKVersions = new HashMap<String,Long>();
  private HashMap<String, String> extensions;
  
  //this is a specific addition for "singleSignOn" which will create a session
  //and then return a ticket (which we will accept as valid).  IF this is from a ticket
  //then we will defer to the ticket entitlements
  private boolean createdFromTicket = false;
  
  //nothing strict here but keep out a few delimiters used in list creation
  private char getSplitChar(String key)
  {
    // The first of these that the key does not contain becomes the delimiter. A space is used when
    // the key contains all of them.
    char[] splitChars = {'=','/',':',';','!','~','`','-','_','+','@'};
    for(char splitChar : splitChars)
    {
      if(key.indexOf(splitChar) == -1) return splitChar;
    }
    return ' ';
  }
  
  public String[] getClientSDKVersions()
  {
    Set<String> keys = clientSDKVersions.keySet();
    Iterator<String> i = keys.iterator();
    String[] versions = new String[keys.size()];
    for (int index = 0; i.hasNext(); )
    {
      String key = i.next();
      char splitChar = this.getSplitChar(key);
      // Each entry reads delimiter, key, delimiter, value. Key "a=b" with version 3 gives
      // "/a=b/3".
      versions[index++] = splitChar + key + splitChar + clientSDKVersions.get(key);
    }
    return versions;
  }
  
  public void setClientSDKVersions(String[] theVersions)
  {
    for (String version : theVersions)
    {
      // The first character is the delimiter, and the split stops at two parts, so only the next
      // delimiter separates key from value. A null array, an empty entry or a non-numeric value
      // throws.
      char splitChar = version.charAt(0);
      String[] parts = version.substring(1).split(splitChar + "", 2);
      if (parts.length != 2) 
      {
        LOG.logError("Invalid version returned '" + version + "'");
      } else
      {
        clientSDKVersions.put(parts[0], Long.valueOf(parts[1]));
      }
    }
  }
  
  //extensions can be used to pass information
  //between services & tools about themselves or the session.  This Object is
  //free to evolve over time
  public String[] getExtensions()
  {
    // Null when no extension was ever set, whereas getClientSDKVersions returns an empty array in
    // that case.
    if(extensions == null) return null;
    Set<String> keys = extensions.keySet();
    Iterator<String> i = keys.iterator();
    String[] theExtensions = new String[keys.size()];
    for(int index = 0; i.hasNext();)
    {
      String key = i.next();
      char splitChar = this.getSplitChar(key);
      theExtensions[index++] = splitChar + key + splitChar + extensions.get(key);
    }
    return theExtensions;
  }

  public void setExtensions(String[] theExtensions)
  {
    // Null or empty input leaves the map as it was. Entries are merged in, and a repeated key
    // keeps its last value.
    if(theExtensions == null || theExtensions.length == 0) return;
    if(extensions == null) extensions = new HashMap<String,String>();
    for(String version : theExtensions)
    {
      char splitChar = version.charAt(0);
      String[] parts = version.substring(1).split(splitChar + "", 2);
      if(parts.length != 2)
      {
        LOG.logError("Invalid version returned '" + version + "'");
      } else
      {
        extensions.put(parts[0], parts[1]);
      }
    }
  }

  /**
   * Does not re-sign. Extensions are part of the MAC, so sign the session again before it is
   * validated.
   */
  public void addExtension(String key, String value)
  {
    if(extensions == null) extensions = new HashMap<String,String>();
    extensions.put(key, value);
  }

  public String findExtension(String key)
  {
    if(extensions == null) return null;
    return extensions.get(key);
  }
  
  
  

  public SessionVO()
  {
    uniqueId = UuidFactory.createUuid();
  }

  /**
   * Sets the lifetime without signing or saving, so validate() fails until the session is signed.
   */
  public SessionVO(long defaultLifeSeconds)
  {
    this();
    justExtendLifetime(defaultLifeSeconds);
  }
  
  public String getUniqueId() { return uniqueId; }
  public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
  
  public String getUserName() { return userName; }
  public void setUserName(String username) { this.userName = username; }
  
  public String getToolIdentifier() { return toolIdentifier; }
  public void setToolIdentifier(String toolIdentifier) { this.toolIdentifier = toolIdentifier; }
  
  public String getClientVendorId() { return clientVendorId; }
  public void setClientVendorId(String clientVendorId) { this.clientVendorId = clientVendorId; }
  
  public String getClientProgramId() { return clientProgramId; }
  public void setClientProgramId(String clientProgramId) { this.clientProgramId = clientProgramId; }

  public String getSignature() { return signature; }
  public void setSignature(String signature) { this.signature = signature; }
  
  public long getLoginTime() { return loginTime; }
  public void setLoginTime(long loginTime) { this.loginTime = loginTime; }
  
  /**
   * Set what version of the service this session has been using.  The impls can 
   * make a switch based on this value to simulate backwards compatibility when necessary.
   */
  public void setClientWebServiceVersion(String serviceName, long version)
  {
    // sign() also saves the session through WebserviceContext, unlike silentSign().
    clientSDKVersions.put(serviceName, version);
    sign(); //needed to keep Mac correct for this operation
  }
  
  /**
   * Persist this session (temporarily)
   */
  public void saveTransientSession()
  {
    // Signs without the save that sign() does, then saves once with the transient flag set.
    silentSign(); 
    WebserviceContext.saveSession(this, true);
  }
  
  /**
   * Get what version of the service this session declares it has been using.
   * 
   * @param serviceName - package-less name of the service
   * @return a long value - 0 if no version set
   */
  public long getClientWebServiceVersion(String serviceName)
  {
    Long version = clientSDKVersions.get(serviceName);
    if (version == null) return 0;
    return version;
  }

  /**
   * Extend the lifetime of this object by the number of seconds provided.
   * A day from now is the max - that is enforced here but has no effect 
   * when setting endTime.
   */
  public void extendLifetime(long seconds)
  {
    justExtendLifetime(seconds);
    sign();
  }

  private void justExtendLifetime(long seconds)
  {
    // An endTime of 0 means unset, and counting then starts at now. Otherwise the seconds are
    // added to the current end, even one already past. The cap is a day from now: from 0, 3600
    // gives now + 3,600,000 ms and 100,000 gives now + 86,400,000 ms.
    long now = System.currentTimeMillis();
    if (endTime == 0)
    {
      endTime = now;
    } 
    endTime += seconds * 1000;
    long max = now + 86400000; //ms in a day
    if (endTime > max)
    {
      endTime = max;
    }
  }
  
  public void silentSign()
  {
    signature = generateMac();
  }
  
  private void sign()
  {
    silentSign();
    WebserviceContext.saveSession(this, false);
  }
  
  public boolean validate()
  {
    String mac = generateMac();
    // A null signature never matches. Expiry is checked only once the MAC matches; an expired
    // session is destroyed and reported invalid.
    boolean isValid = mac.equals(signature);
    if (isValid) 
    {
      long now = System.currentTimeMillis();
      // An endTime of 0 counts as expired.
      if (endTime < now) 
      {
        WebserviceContext.destroySession(this);
        return false;
      }
    }
    return isValid;
  }

  private String generateMac()
  {
    // Fields are joined without separators, and a null appends "null". Password, signature,
    // lastModified, wsSessionId and createdFromTicket are left out. Adding a field here changes
    // every MAC, so sessions signed before it stop validating.
    StringBuilder data = new StringBuilder();
    data.append(uniqueId);
    data.append(userName);
    data.append(userId);
    data.append(loginType);
    data.append(toolIdentifier);
    data.append(clientVendorId);
    data.append(clientProgramId);
    data.append(loginTime);
    data.append(endTime);
    Set<String> sdkKeySet = clientSDKVersions.keySet();
    if (sdkKeySet != null)
    {
      List<String> sdkKeys = new ArrayList<String>();
      for (String s : sdkKeySet)
      {
        sdkKeys.add(s);
      }
      // Keys are sorted so HashMap iteration order cannot change the MAC.
      Collections.sort(sdkKeys);
      for (String key : sdkKeys)
      {
        Long value = clientSDKVersions.get(key);
        data.append(key);
        data.append(value);
      }
    }
    
    Set<String> extensionKeySet = extensions == null ? null : extensions.keySet();
    if(extensionKeySet != null)
    {
      List<String> extensionKeys = new ArrayList<String>();
      for(String s : extensionKeySet)
      {
        extensionKeys.add(s);
      }
      Collections.sort(extensionKeys);
      for(String key : extensionKeys)
      {
        String value = extensions.get(key);
        data.append(key);
        data.append(value);
      }
    }
    
    String mac = WebserviceConfiguration.getMac(data.toString());  
    return mac;
  }
  
  public long getEndTime()
  {
    return endTime;
  }
  
  public void setEndTime(long endTime)
  {
    this.endTime = endTime;
  }
  
  @Override
  public String toString()
  {
    return "{" + uniqueId + ":" +
      (userName == null ? "-" : userName) + ":" + clientVendorId + ":" + clientProgramId + "}";
  }
  
  public String getUserId()
  {
    return userId;
  }
  
  public void setUserId(String rawId)
  {
    this.userId = rawId;
  }

  public String getLoginType()
  {
    return loginType;
  }

  public void setLoginType(String loginType)
  {
    this.loginType = loginType;
  }

  public Calendar getLastModified()
  {
    return lastModified;
  }

  public void setLastModified(Calendar lastModified)
  {
    this.lastModified = lastModified;
  }

  /**
   * Null when unset, or when the stored string cannot become an Id; that failure is logged.
   */
  public Id getWsSessionId()
  {
    if (wsSessionId == null) return null;
    try
    {
      return Id.generateId(WsSession.DATA_TYPE, this.wsSessionId);
    } catch (PersistenceException e)
    {
      LOG.logError("Failed to generate Id from " + this.wsSessionId, e);
      return null;
    }
  }

  public void setWsSessionId(Id wsSessionId)
  {
    // A null argument throws here. Only the external string form is stored.
    this.wsSessionId = wsSessionId.toExternalString();
  }

  public boolean isCreatedFromTicket()
  {
    return createdFromTicket;
  }

  public void setCreatedFromTicket(boolean createdFromTicket)
  {
    this.createdFromTicket = createdFromTicket;
  }
  
  //used by the proxy tool implementation; it is not included in the mac
  private String password;
  
  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }
  
  
  
}
