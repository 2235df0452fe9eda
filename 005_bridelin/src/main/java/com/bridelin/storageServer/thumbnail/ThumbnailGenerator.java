/*
 * Decides whether a file entry can get a thumbnail, runs the configured thumbnail providers to
 * make one, and stores, reads or deletes the result as a large or small blob property on the
 * entry. generateThumbnail and hasProvider both run the same three filters first: a cache of
 * content types and extensions that no provider supported, then the ignored extensions, then the
 * ignored MIME types. Only then do they ask the providers. The provider list is built from a
 * global parameter the first time it is needed and cached until a parameter change clears it. A
 * semaphore sized from the max-concurrent parameter limits how many generations run at once.
 * Entries that failed can be marked with a text value carrying the earliest time a new attempt is
 * allowed.
 */
package com.bridelin.storageServer.thumbnail;

import com.bridelin.HotfixVersion;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.BlobDeadProperty;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.IntegerParameter;
import com.bridelin.storageServer.admin.JavaClassArrayParameter;
import com.bridelin.storageServer.admin.ParameterChangeWatcher;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.StringArrayParameter;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.thumbnail.ThumbnailProvider;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * Wraps all ThumbnailProviders.
 *
 * Handles thumbnail cache location
 *
 *
 */
public class ThumbnailGenerator implements ParameterChangeWatcher
{
/**
 * Returns null when a filter rejects the entry or no provider yields a non-empty stream; otherwise
 * returns the first provider's stream, which the caller must close.
 */
public InputStream generateThumbnail(FileSystemEntry p_entry, FileSystemEntry.ThumbnailSize p_size, Context p_context)
  throws BridelinException
{
  if (!passesSupported(p_entry))
    return null;

  if (!passesExtensionExclusions(p_entry))
    return null;

  if (!passesMimeExclusions(p_entry))
    return null;

  return runProviders(p_entry, p_size, p_context);
} // generateThumbnail()


/**
 * Runs the same filters as generateThumbnail but only asks whether some provider claims the type
 * or extension, so nothing is generated and no concurrency permit is taken.
 */
public boolean hasProvider(FileSystemEntry p_entry, Context p_context) throws BridelinException
{

  if (!passesSupported(p_entry))
    return false;

  if (!passesExtensionExclusions(p_entry))
    return false;

  if (!passesMimeExclusions(p_entry))
    return false;

  return checkProviders(p_entry, p_context);
}

/**
 *
 * This will return the large or small thumbnail.
 *
 * @throws BridelinException
 */
public BlobDeadProperty getExistingThumbnail(FileSystemEntry p_entry, FileSystemEntry.ThumbnailSize p_size, Context p_conext) throws BridelinException
{
  // Any size other than LARGE, null included, reads the small property. The result is null when
  // the entry has no such property.
  if (p_size == FileSystemEntry.ThumbnailSize.LARGE)
    return (BlobDeadProperty)p_entry.getProperty(getPropertyDefinition(p_conext),false, p_conext);
  else
    return (BlobDeadProperty)p_entry.getProperty(getSmallPropertyDefinition(p_conext),false,p_conext);
}

public void setThumbnail(FileSystemEntry p_entry, FileSystemEntry.ThumbnailSize p_size, InputStream p_stream, Context p_conext) throws BridelinException
{
  // As in getExistingThumbnail, every size other than LARGE writes the small property.
  if (p_size == FileSystemEntry.ThumbnailSize.LARGE)
    setBlobProperty(p_entry, getPropertyDefinition(p_conext), p_stream, p_conext);
  else
    setBlobProperty(p_entry, getSmallPropertyDefinition(p_conext), p_stream, p_conext);
}

public void clearThumbnail(FileSystemEntry p_entry, Context p_context) throws BridelinException
{
  // Removes both sizes. A size that is absent is skipped, so calling this on an entry with no
  // thumbnails does nothing.
  for (FileSystemEntry.ThumbnailSize l_size : new FileSystemEntry.ThumbnailSize[] {FileSystemEntry.ThumbnailSize.SMALL, FileSystemEntry.ThumbnailSize.LARGE})
  {
    BlobDeadProperty l_thumb = getExistingThumbnail(p_entry, l_size , p_context);
    if (l_thumb != null)
      p_entry.deleteProperty(l_thumb, false, p_context);
  }
}

/**
 * The primary use of this method is used to resolve a properties truthiness as "Unthumbnailable"
 * @param p_prop BlobProperty to check the string value of
 * @param p_context Context
 * @return true if p_prop string value contains UNTHAMBNAILABLE_FILE_PREFIX
 * @throws BridelinException
 */
public boolean isUnthumbnailable(BlobDeadProperty p_prop, Context p_context) throws BridelinException
{
  // The text is cut to the prefix length plus 50, which is 75 characters, so the marker is found
  // only if it starts within those characters.
  String l_stringValue = getThumbnailAsString(p_prop, p_context);
  boolean l_unthumbnailable = StringUtils.contains(l_stringValue, UNTHAMBNAILABLE_FILE_PREFIX);
  return l_unthumbnailable;
}

/**
 * The primary use of this method is  to resolve if property with Unthumbnailable value should be recreated
 * according to the interval defined in the runtime properties (IntervalBeetweenTwoAttemptsToRecreateThumbnail and
 * MaxValueOfDispersionForRecreateInterval)
 * @return false if property doesn't have expired value
 * @throws BridelinException
 */
public boolean isThumbnailRecreateable(BlobDeadProperty p_prop, Context p_context) throws BridelinException
{

  boolean l_recreateThumbnail = false;
  // A null property or empty text leaves the result false.
  String l_stringValue = getThumbnailAsString(p_prop, p_context);
  if(!StringUtils.isEmpty(l_stringValue))
  {
    // Keeps only the text after the last underscore. For "CAN_NOT_CREATE_THUMBNAIL_5000" that is
    // "5000". With no underscore, lastIndexOf gives -1 and the whole string is kept.
    l_stringValue = l_stringValue.substring(l_stringValue.lastIndexOf("_") + 1);
    long l_time;
    try
    {
     l_time = Long.parseLong(l_stringValue);
    }
    catch(NumberFormatException l_ex)
    {
      // Any value whose tail is not a decimal long, such as real image bytes, ends here as an
      // exception rather than a false result.
      throw new StorageServerException("ThumbnailGenerator:139", l_ex, p_context);
    }
    // True once the current millisecond clock reaches the stored time. With a stored 5000, a clock
    // of 4999 gives false and 5000 gives true.
    l_recreateThumbnail = System.currentTimeMillis() >=  l_time  ;
  }

  return l_recreateThumbnail;
}

/**
 * Builds the marker value stored for an entry whose thumbnail could not be created. The value carries
 * the time after which another attempt to create the thumbnail may be made.
 * @return InputStream
 */
static public InputStream getUnthumbnailableValue()
{
  String l_value = UNTHAMBNAILABLE_FILE_PREFIX;
  Random l_random = new Random();
  // The remainder of a random long lies strictly between minus and plus the maximum, and abs
  // brings it into [0, max). The default spread is 259200000 ms, which is three days.
  long l_dispersion = Math.abs(l_random.nextLong() % MAX_VALUE_OF_DISPERSION_FOR_RECREATE_INTERVAL);
  // The stored time is now plus the interval plus the spread. With defaults, now = 1000 and spread
  // = 5, that gives 1000 + 604800000 + 5 = 604801005. The default interval of 604800000 ms is
  // seven days.
  l_value = l_value  +  (System.currentTimeMillis() +  INTERVAL_BEETWEEN_TWO_ATTEMPTS_TO_RECREATE_THUMBNAIL + l_dispersion);

  // IOUtils.toInputStream without a charset uses the platform default encoding.
  return  IOUtils.toInputStream(l_value);
}

/**
 * Overwrites the value when the property already exists and creates it otherwise. Creation casts
 * the entry to DirectoryEntry, so an entry of any other type makes this throw ClassCastException.
 */
private void  setBlobProperty(FileSystemEntry p_entry, PropertyDefinition p_propDef, InputStream p_stream, Context p_conext)
    throws BridelinException, InvalidPropertyValueException, PropertyException, StorageServerException,
    PropertyValueFormatException, PropertyWriteException, UnsupportedPropertyException, DuplicatePropertyException
{
  BlobDeadProperty l_prop = (BlobDeadProperty)p_entry.getProperty(p_propDef, false, p_conext);
  if (l_prop != null)
  {
    l_prop.setNativeValue(p_stream, false, p_conext);
  }
  else
  {
    ((DirectoryEntry)p_entry).addBlobProperty(p_propDef, p_stream, false, p_conext);
  }
}

/**
 * Return the String value of p_prop
 * @param p_context  Context
 * @return Null if p_prop  is null otherwise the String value of p_prop but no more than MAX_UNTHAMBNAILABLE_FILE_VALUE_LENGTH
 * @throws BridelinException
 */
private String getThumbnailAsString(BlobDeadProperty p_prop, Context p_context) throws BridelinException
{
  String l_stringValue = null;
  if(p_prop != null)
  {
    // The stream is always closed in the finally block, whether the read succeeds or fails.
    InputStream l_inputStream = p_prop.getStreamValue();
    try
    {
      // The whole blob is read into memory before it is trimmed, so a large image thumbnail is
      // read in full here.
      l_stringValue = IOUtils.toString(l_inputStream);
    }
    catch(IOException l_ex)
    {
      throw new StorageServerException("ThumbnailGenerator:393", l_ex, p_context);
    }
    finally
    {
      IOUtils.closeQuietly(l_inputStream);
    }
  }
  else
    return null;
  if(!StringUtils.isEmpty(l_stringValue))
    l_stringValue = StringUtils.substring(l_stringValue, 0, MAX_UNTHAMBNAILABLE_FILE_VALUE_LENGTH);
  return l_stringValue;
}

public  List<ThumbnailProvider> getThumbnailProviders(Context p_context) throws BridelinException
{
  // The flag is checked without a lock, so several threads may build lists at the same time. The
  // second check inside the synchronized block lets only the first finished list be published.
  if (!m_providerCacheLoaded.get())
  {
    List<ThumbnailProvider> l_providersCache = new ArrayList<ThumbnailProvider>();
    String[] l_classNames = ((JavaClassArrayParameter)Parameters.getGlobalParameter(Parameters.THUMBNAIL_PROVIDERS)).getArrayValue();
    //Get the thumbnailProviders from the parameters
    try
    {
      // A class that is missing or cannot be instantiated drops into the catch blocks below. That
      // ends the loop, but providers loaded before it stay in the list.
      for (String l_className : l_classNames)
      {
        Class<?> l_class = Class.forName(l_className);
        ThumbnailProvider l_instance = (ThumbnailProvider)l_class.newInstance();
        // check to make sure this provider specifies compatible hotfix levels
        if (l_instance.checkWfsVersionCompatibility(HotfixVersion.getV1(), HotfixVersion.getV2(),HotfixVersion.getV3(), HotfixVersion.getV4()))
        {
          // The memory limit and runtime limit are applied only when the provider is loaded. A
          // change to the memory limit therefore takes effect through the cache reset in
          // parameterHasChanged. The runtime defaults to 60 seconds.
          l_instance.setExecutionLimits(Parameters.getThumbnailMemoryLimit(),
                                        RuntimeProperties.getInstance().getIntegerValue("ThumbnailProvider.maxRuntimeSeconds",60));
          l_providersCache.add(l_instance);
        }
        else
        {
          XSSLog.log(56, "ThumbnailGenerator:188", "Thumbnail provider \"" + l_className + "\" is not compatible with this version of WFS");
        }
      }
    }
    catch (IllegalAccessException l_ex)
    {
      XSSLog.logException(56, "ThumbnailGenerator:194", l_ex);
    }
    catch (InstantiationException l_ex)
    {
      XSSLog.logException(56, "ThumbnailGenerator:196", l_ex);
    }
    catch (ClassNotFoundException l_ex)
    {
      XSSLog.logException(56, "ThumbnailGenerator:198", l_ex);
    }
    //Check for changes before we update the instance cache
    synchronized (this)
    {
      if (!m_providerCacheLoaded.get())
      {
        m_providersCache = l_providersCache;
        m_providerCacheLoaded.set(true);
      }
    }
  }

  // A copy is returned, so callers can iterate while parameterHasChanged clears the cached list.
  return new ArrayList<ThumbnailProvider>(m_providersCache);
}

/**
 * Register with the parameters so if any of their values change it will invalidate our current cached values.
 */
public void registerParameterChangeWatcher() throws BridelinException
{
  // The check and the set are not atomic, so two threads entering together could both register.
  if (!m_watcherWasRegistered.get())
  {
    // Registers the singleton from getInstance, not necessarily this object, as the watcher for
    // all three parameters.
    ParameterMaster.THUMBNAIL_PROVIDERS.registerParameterChangeWatcher((ParameterChangeWatcher)ThumbnailGenerator.getInstance());
    ParameterMaster.THUMBNAIL_MAX_CONCURRENT.registerParameterChangeWatcher((ParameterChangeWatcher)ThumbnailGenerator.getInstance());
    ParameterMaster.THUMBNAIL_MEMORY_LIMIT.registerParameterChangeWatcher((ParameterChangeWatcher)ThumbnailGenerator.getInstance());
    m_watcherWasRegistered.set(true);
  }
}

// call back for when a parameter changes
@Override
public void parameterHasChanged(ParameterImpl p_parameter, String p_formerValue)
{
  // A new provider list or memory limit makes both miss caches and the provider cache stale.
  // Everything is cleared so the next request reloads the providers with the new settings.
  if ((p_parameter == ParameterMaster.THUMBNAIL_PROVIDERS) ||
      (p_parameter == ParameterMaster.THUMBNAIL_MEMORY_LIMIT))
  {
    synchronized(this)
    {
      m_contentSupportMisses.clear();
      m_extensionSupportMisses.clear();
      m_providersCache.clear();
      m_providerCacheLoaded.set(false);
    }
  }
  else if (p_parameter == ParameterMaster.THUMBNAIL_MAX_CONCURRENT)
  {
    // The former value is parsed as an int, so a non-numeric former value throws
    // NumberFormatException here.
    int l_oldValue = Integer.parseInt(p_formerValue);
    int l_newValue = ((IntegerParameter)p_parameter).getIntValue();
    // Lowering the limit from 4 to 2 gives delta -2, and this thread then takes 2 permits. It
    // blocks until running generations return them. Raising the limit from 2 to 5 releases 3
    // permits. If interrupted, the error is logged and the permits are not taken away.
    int l_delta = l_newValue-l_oldValue;
    if (l_delta < 0)
    {
      try
      {
        // block until we reduce the number of concurrent requests
        m_maxConcurrent.acquire(-1*l_delta);
      }
      catch (InterruptedException l_ex)
      {
        XSSLog.logException(56, "ThumbnailGenerator:384", l_ex);
      }
    }
    else
    {
      m_maxConcurrent.release(l_delta);
    }
  }
} // parameterHasChanged()


public static synchronized ThumbnailGenerator getInstance()
{
  // Synchronized, so concurrent first calls create exactly one instance.
  if (m_singleton == null)
    m_singleton = new ThumbnailGenerator();

  return m_singleton;
} // getInstance()

protected  PropertyDefinition getPropertyDefinition(Context p_context) throws BridelinException
{
  // The lookup result is cached without synchronization, and a null result is looked up again on
  // the next call.
  if (m_largeThumbnailPropertyDefinition == null)
  {
    m_largeThumbnailPropertyDefinition =
        PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", LARGE_THUMBNAIL_PROPERTY_NAME, p_context);
  }
  return m_largeThumbnailPropertyDefinition;
}

protected  PropertyDefinition getSmallPropertyDefinition(Context p_context) throws BridelinException
{
  if (m_smallThumbnailPropertyDefinition == null)
  {
    m_smallThumbnailPropertyDefinition =
        PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", SMALL_THUMBNAIL_PROPERTY_NAME, p_context);
  }
  return m_smallThumbnailPropertyDefinition;
}

/**
 * Rejects an entry only when both its content type and its extension are recorded as misses. A
 * known miss for one of them alone still lets the entry through. Null keys are allowed because the
 * maps are HashMaps.
 */
protected boolean passesSupported(FileSystemEntry p_entry) throws BridelinException
{
  String l_mimeType = p_entry.getFileContentType();
  String l_extension = getExtension(p_entry.getName());
  synchronized (m_contentSupportMisses)
  {
    if (!m_contentSupportMisses.containsKey(l_mimeType))
      return true;
  }

  synchronized (m_extensionSupportMisses)
  {
    if (!m_extensionSupportMisses.containsKey(l_extension))
      return true;
  }
  return false;
}

protected boolean passesMimeExclusions(FileSystemEntry p_entry) throws BridelinException
{
  // check mime type
  String l_mimeType = p_entry.getFileContentType();
  // A null content type is let through here, and providers are then asked about a null type.
  if (l_mimeType == null) 
    return true; // if there's no content type, don't let the exclusions check fail and intervene
  String[] l_exclusions = ((StringArrayParameter)Parameters.getGlobalParameter(Parameters.THUMBNAIL_IGNORED_MIMETYPES)).getArrayValue();
  for (String l_exclusion : l_exclusions)
  {
    // The exclusion is escaped, and each backslash-asterisk pair left by that escaping is then
    // replaced with .*, so an asterisk acts as a wildcard. The pattern must match the whole
    // content type.
    if (l_mimeType.matches(StringUtil.escapeRegExp(l_exclusion).replaceAll("\\\\\\*", ".*")))
    {
      return false;
    }
  }
  return true;
}

protected boolean passesExtensionExclusions(FileSystemEntry p_entry) throws BridelinException
{
  String l_extension = getExtension(p_entry.getName());
  if (l_extension == null) 
    return true; // if there's no extension, don't let the exclusions check fail and intervene
  String[] l_exclusions = ((StringArrayParameter)Parameters.getGlobalParameter(Parameters.THUMBNAIL_IGNORED_EXTENSIONS)).getArrayValue();
  for (String l_exclusion : l_exclusions)
  {
    // Exact, case-sensitive comparison against the text after the first dot, so "JPG" does not
    // match an exclusion of "jpg".
    if (l_exclusion.equals(l_extension))
      return false;
  }
  return true;
}

/**
 * Will return true if any provider supports the entry's content type or extension.
 */
protected boolean checkProviders(FileSystemEntry p_entry, Context p_context) throws BridelinException
{
  String l_mimeType = p_entry.getFileContentType();
  String l_extension = getExtension(p_entry.getName());
  List<ThumbnailProvider> l_providers = getThumbnailProviders(p_context);
  // Stops at the first provider that supports either the content type or the extension.
  for (ThumbnailProvider l_provider : l_providers)
  {
    if (l_provider.supportsContentType(l_mimeType))
    {
      return true;
    }
    else if (l_provider.supportsExtension(l_extension))
    {
      return true;
    }
  }
  //no providers support this file remember what we missed so we don't have to check again
  synchronized (m_contentSupportMisses)
  {
    // Both the type and the extension are recorded, so passesSupported later rejects entries
    // having this same pair at no cost.
    m_contentSupportMisses.put(l_mimeType, Boolean.TRUE);
  }
  synchronized (m_extensionSupportMisses) {
     m_extensionSupportMisses.put(l_extension, Boolean.TRUE);
  }
  return false;
}


protected InputStream runProviders(FileSystemEntry p_entry, FileSystemEntry.ThumbnailSize p_size, Context p_context) throws BridelinException
{
  // run the providers that support the content type or file extension
  String l_mimeType = p_entry.getFileContentType();
  String l_extension = getExtension(p_entry.getName());
  boolean l_supportsContentType = false;
  boolean l_supportsExtension = false;
  boolean l_hasPermit = false;
  try
  {
    // Blocks while the configured number of generations is already running. The flag makes sure
    // the finally block releases only a permit that was actually acquired.
    m_maxConcurrent.acquire();
    l_hasPermit = true;
    List<ThumbnailProvider> l_providers = getThumbnailProviders(p_context);
    for (ThumbnailProvider l_provider : l_providers)
    {
      boolean l_runProvider = false;
      // A provider runs if it claims either the type or the extension. The two flags record
      // whether any provider at all claimed each one.
      if (l_provider.supportsContentType(l_mimeType))
      {
        l_supportsContentType = true;
        l_runProvider = true;
      }

      if (l_provider.supportsExtension(l_extension))
      {
        l_supportsExtension = true;
        l_runProvider = true;
      }

      if (l_runProvider)
      {
        InputStream l_ret = l_provider.generateThumbnail(p_entry, p_size, p_context);
        try
        {
          // A stream with nothing available counts as no thumbnail, and the next supporting
          // provider is tried. Such a stream is not closed here.
          if (l_ret != null && l_ret.available() > 0)
            return l_ret;
        }
        catch (IOException l_ex)
        {
          throw new StorageServerException("ThumbnailGenerator:386", l_ex, p_context);
        }
      } //Some provider runs
    } //ends for loop
  }
  catch (InterruptedException l_ex)
  {
    throw new StorageServerException("ThumbnailGenerator:236", l_ex, p_context);
  }
  finally
  {
    // The permit is released on every exit, including the early return of a stream.
    if (l_hasPermit)
      m_maxConcurrent.release();
  }

  // Misses are recorded only when the loop finishes without a result. A type that some provider
  // claimed is not recorded, even if that provider produced nothing.
  if (!l_supportsContentType)
  {
    synchronized (m_contentSupportMisses)
    {
      m_contentSupportMisses.put(l_mimeType, Boolean.TRUE);
    }
  }

  if (!l_supportsExtension)
  {
    synchronized (m_extensionSupportMisses)
    {
      m_extensionSupportMisses.put(l_extension, Boolean.TRUE);
    }
  }
  return null; //no provider produced a thumbnail for this entry
}

protected String getExtension(String p_name)
{
  // The lazy prefix makes the match split at the first dot, and the group must contain no slash.
  // So "photo.tar.gz" gives "tar.gz", ".bashrc" gives "bashrc", and "README" gives null.
  Matcher l_match = EXTENSION_PATTERN.matcher(p_name);
  if (l_match.matches())
    return l_match.group(1);
  return null;
}

private ThumbnailGenerator()
{
  // Permits start at the parameter value read when the singleton is built. Later changes adjust
  // them through parameterHasChanged.
  m_maxConcurrent = new Semaphore(ParameterMaster.THUMBNAIL_MAX_CONCURRENT.getIntValue());
}

private static final Pattern EXTENSION_PATTERN = Pattern.compile(".*?\\.([^/]+)");

private static final String LARGE_THUMBNAIL_PROPERTY_NAME = "thumbnail";
private static final String SMALL_THUMBNAIL_PROPERTY_NAME = "thumbnailSmall";

private static final String UNTHAMBNAILABLE_FILE_PREFIX = "CAN_NOT_CREATE_THUMBNAIL_";

/**
 * Both times are in milliseconds and are read once, when the class loads.
 */
private static final long INTERVAL_BEETWEEN_TWO_ATTEMPTS_TO_RECREATE_THUMBNAIL =
    RuntimeProperties.getInstance().getLongValue("ThumbnailGenerator.IntervalBeetweenTwoAttemptsToRecreateThumbnail", 604800000L) ;

private static final long MAX_VALUE_OF_DISPERSION_FOR_RECREATE_INTERVAL =
    RuntimeProperties.getInstance().getLongValue("ThumbnailGenerator.MaxValueOfDispersionForRecreateInterval", 259200000L);

/**
 * 25 prefix characters plus 50 gives 75, which leaves room for any long timestamp.
 */
private static final int MAX_UNTHAMBNAILABLE_FILE_VALUE_LENGTH = UNTHAMBNAILABLE_FILE_PREFIX.length() + 50;

private static ThumbnailGenerator m_singleton = null;

private PropertyDefinition m_largeThumbnailPropertyDefinition;
private PropertyDefinition m_smallThumbnailPropertyDefinition;
private AtomicBoolean m_providerCacheLoaded = new AtomicBoolean(false);
private List<ThumbnailProvider> m_providersCache = new ArrayList<ThumbnailProvider>();
/**
 * Content types and extensions for which no provider was found. Each map is guarded by locking on
 * itself, and parameterHasChanged also clears them under a lock on this object.
 */
private Map<String, Boolean> m_contentSupportMisses = new HashMap<String, Boolean>();
private Map<String, Boolean> m_extensionSupportMisses = new HashMap<String, Boolean>();
/**
 * Holds one permit for each generation allowed to run at once, and its permit count is changed at
 * runtime when the max-concurrent parameter changes.
 */
private Semaphore m_maxConcurrent = null;
private AtomicBoolean m_watcherWasRegistered = new AtomicBoolean(false);
  

/**
 * Registers this class's identifier string with ClassVersionCache when the class is loaded.
 */
static
{
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/thumbnail/ThumbnailGenerator.java#22 $");
}

} // ThumbnailGenerator
