/*
 * Maps each top-level content-system directory to its configurable name, its docstore and whether
 * it is dynamic. It also derives docstore, database and user names from the configured database
 * identifier, and exposes fixed URL prefixes. A static block indexes every constant under both its
 * configured top-level name and its internal name, which lets findByLocation and isRoot resolve
 * paths. That index is filled once at class load, while getTLDName reads configuration on each
 * call, so later name changes show in getters but not in lookups.
 */
package blackboard.cms.bridelin.impl;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings.Docstore;
import blackboard.util.StringUtil;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Gathers the top-level Bridelin directory definitions into one place. They are indexed by the
 * dir name (and internal name) so they can be looked up by location.
 */
public enum BridelinData
{
  Courses("courses", "bbconfig.cs.dirs.courses", "/courses", Docstore.Course, true),
  EReserves("ereserves", null, "/library/eReserves", Docstore.Library, true),
  Inst("inst", "bbconfig.cs.dirs.inst", "/institution", Docstore.Institution, false),
  Library("library", "bbconfig.cs.dirs.library", "/library", Docstore.Library, false),
  Orgs("orgs", "bbconfig.cs.dirs.orgs", "/orgs", Docstore.Organization, true),
  Users("users", "bbconfig.cs.dirs.users", "/users", Docstore.User, true),
  Internal("internal", "bbconfig.cs.dirs.internal", "/internal", Docstore.Internal, false),
  /**
   * Invalid is what findByLocation returns for empty or unmatched locations; its placeholder names
   * are still entered as map keys.
   */
  Invalid("invalid", "###", "###", null, true);
  
  /**
   * Built by getRecycleBins on its first call and reused afterwards, so it keeps the top-level
   * names configured at that moment.
   */
  private static String[] RECYCLE_BINS = null;
  
  private static final Map<String, BridelinData> DATA_MAP = new HashMap<String, BridelinData>();
  
  static
  {
    for(BridelinData xdata: BridelinData.values())
    {
      DATA_MAP.put(xdata.getTLDName(), xdata);
      // The internal-name key lets lookups succeed for bare names such as "courses" as well as for
      // configured paths such as "/courses"; a key shared by two constants ends up mapped to the
      // later one.
      DATA_MAP.put(xdata._internalName, xdata);
    }
  }

  private final static String DEFAULT_PRINCIPAL_LOCATION = "bb";
  
  public static boolean isBridelinIntegrated()
  {
    return Parameters.isWebUIEnabled();
  }
  
  public static String getDocstoreName()
  {
    final ConfigurationService cs = ConfigurationServiceFactory.getInstance();
    final String useExisting = cs.getBbProperty("bbconfig.cs.use.existing.install");
    final String existingDocstore = cs.getBbProperty("bbconfig.cs.existing.docstore.name");
    final String identifier = cs.getBbProperty("bbconfig.database.identifier");
    
    // Boolean.valueOf gives false for null or any text other than "true" in any case, so the
    // existing docstore is used only when the flag is true and a name is set.
    if(Boolean.valueOf(useExisting) && !StringUtil.isEmpty(existingDocstore))
      return existingDocstore;
      
    // With identifier "bb5" this yields "bb5_cms_doc"; an empty identifier yields plain "cms_doc".
    return getPrefix(identifier).concat("cms_doc");
  }
  
  public static String getEReservesDirName()
  {
    return Library.getTLDName() + E_RESERVES_DIR;
  }
  
  public static String getLibraryContentDirName()
  {
    return Library.getTLDName() + LIBRARY_CONTENT_DIR;
  }
  
  public static String getAdminDatabaseName()
  {
    final String identifier = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.database.identifier");
    return getAdminDatabaseName(identifier);
  }

  public static String getAdminDatabaseName(String identifier)
  {
    return getPrefix(identifier).concat("cms");
  }
  
  public static String getCmsMSSQLUsername()
  {
    final String identifier = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.database.identifier");
    return getCmsMSSQLUsername(identifier);
  }

  public static String getCmsMSSQLUsername(String identifier)
  {
    // An empty identifier gives "cms_user" rather than the unprefixed "cms" that
    // getAdminDatabaseName would produce.
    if(StringUtil.isEmpty(identifier))
      return "cms_user";
    return getPrefix(identifier).concat("cms");
  }
  
  public static boolean isDynamicallyBuilt(String location)
  {
    // The bare root "/" always counts as dynamic; any other location must be an exact map key to
    // be considered.
    if(StringUtil.isEqual(ROOT_DIR, location))
      return true;
    
    if(!isRoot(location))
      return false;
    
    return BridelinData.findByLocation(location).isDynamic();
  }
  
  public static String[] getLegacyDocstoreNames()
  {
    return new String[] { Courses.getDatabaseName(), Inst.getDatabaseName(), Library.getDatabaseName(), Orgs.getDatabaseName(),
      Users.getDatabaseName() };
  }
  
  public String getTLDName()
  {
    try
    {
      // A missing property falls back to the default path, and any exception from the
      // configuration service yields that default too.
      return ConfigurationServiceFactory.getInstance().getBbProperty(_propertyName, _defaultTLDName);
    }
    catch (Exception e)
    {
      return _defaultTLDName;
    }
  }
  
  public Docstore getDocstore()
  {
    return _docstore;
  }
  
  public String getDatabaseName()
  {
    final String identifier = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.database.identifier");
    return getDatabaseName(identifier);
  }
  
  public String getDatabaseName(String identifier)
  {
    // For Courses with identifier "bb5" this gives "bb5_cms_files_courses".
    return getPrefix(identifier).concat("cms_files_").concat(_internalName);
  }
  
  public static VirtualServer getVirtualServer()
  {
    VirtualServer server = VirtualServer.find(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cs.virtual.server.name"));
    // An unset or unknown server name falls back to the default virtual server.
    if(null == server)
      return VirtualServer.getDefaultVirtualServer();
    return server;
  }
  
  public static String getWebuiPrefix()
  {
    return SERVLET_PREFIX;
  }
  
  public static String getWebdavPrefix()
  {
    return WEBDAV_PREFIX;
  }
  
  public static String getPrincipalPrefix()
  {
    return PRINCIPAL_PREFIX;
  }
  
  public static String getPrincipalLocation()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cs.principal.location", DEFAULT_PRINCIPAL_LOCATION);
  }
  
  public static String[] getRecycleBins()
  {
    if(null == RECYCLE_BINS)
    {
      final String recyclePath = Docstore.getRecycleBinName();
      RECYCLE_BINS = new String[] { Users.getTLDName() + '/' + recyclePath, Orgs.getTLDName() + '/' + recyclePath,
        Courses.getTLDName() + '/' + recyclePath, Inst.getTLDName() + '/' + recyclePath,
        Library.getTLDName() + '/' + recyclePath };
    }
    // A copy is returned so callers cannot alter the cached array.
    return RECYCLE_BINS.clone();
  }
  
  public static List<String> getBaseDirNames()
  {
    // getTLDBaseDirNames builds a fresh list on each call, so appending here affects only this
    // result: five top-level names followed by the two library subdirectories.
    List<String> baseDirNames = getTLDBaseDirNames();
    baseDirNames.add(getEReservesDirName());
    baseDirNames.add(getLibraryContentDirName());
    return baseDirNames;
  }
  
  public static List<String> getTLDBaseDirNames()
  {
    List<String> baseDirNames = new ArrayList<String>();
    baseDirNames.add(Users.getTLDName());
    baseDirNames.add(Orgs.getTLDName());
    baseDirNames.add(Courses.getTLDName());
    baseDirNames.add(Inst.getTLDName());
    baseDirNames.add(Library.getTLDName());
    
    return baseDirNames;
  }
  
  private BridelinData(String internalName, String propertyName, String defaultTLDName, Docstore docstore, boolean isDynamic)
  {
    this._internalName = internalName;
    this._propertyName = propertyName;
    this._defaultTLDName = defaultTLDName;
    this._docstore = docstore;
    this._isDynamic = isDynamic;
  }
  
  private static String getPrefix(String identifier)
  {
    if(StringUtil.isEmpty(identifier))
      return "";
    return identifier.concat("_");
  }

  public boolean isDynamic()
  {
    return _isDynamic;
  }
  
  public static BridelinData findByLocation(String location)
  {
    if(StringUtil.isEmpty(location))
      return Invalid;

    BridelinData xData = DATA_MAP.get(FileSystemUtil.getTopLevelDirectory(location));
    
    // Matches other than Library are returned directly, and misses become Invalid; only library
    // paths need the deeper check below.
    if(Library != xData)
      return xData == null ? Invalid : xData;
    
    // Sub-directories of the library (e.g. eReserves) have their own entries
    String[] path = FileSystemUtil.parseName(location);
    if(path.length < 2)
      return Library;
    
    StringBuilder sb = new StringBuilder();
    // Rebuilds the first two path segments as "/first/second"; with default names a path under
    // eReserves gives "/library/eReserves", which is the EReserves key.
    sb.append(ROOT_DIR).append(path[0]).append(ROOT_DIR).append(path[1]);
    
    xData = DATA_MAP.get(sb.toString());
    
    // Any other library subpath, such as "/library/x", resolves to Library itself.
    return xData == null ? Library : xData;
  }
  
  public static boolean isRoot(String name)
  {
    if(StringUtil.isEmpty(name))
      return false;

    // This is an exact key match, so a subpath like "/courses/abc" is not a root.
    return DATA_MAP.containsKey(name);
  }
  
  private String _internalName;
  private String _propertyName;
  private String _defaultTLDName;
  private Docstore _docstore;
  private boolean _isDynamic;
  /**
   * Also used by findByLocation as the separator when rebuilding a two-segment library path.
   */
  public static final String ROOT_DIR = "/";
  private static final String E_RESERVES_DIR = "/eReserves";
  private static final String LIBRARY_CONTENT_DIR = "/Library Content";
  private static final String SERVLET_PREFIX = "/webapps/cmsmain";
  private static final String WEBDAV_PREFIX = "/bbcswebdav";
  private static final String PRINCIPAL_PREFIX = "/webapps/cmsmain/principals";
}
