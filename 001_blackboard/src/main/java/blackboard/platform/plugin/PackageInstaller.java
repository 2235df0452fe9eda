package blackboard.platform.plugin;

import blackboard.base.FormattedText;
import blackboard.base.InitializationException;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationApplication.Type;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItem.ComponentType;
import blackboard.data.navigation.NavigationItem.NavigationType;
import blackboard.data.navigation.NavigationItemSubgroup;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.file.ZipFileEntry;
import blackboard.db.logging.DbSchemaStringLogger;
import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.DbSchemaUpdater;
import blackboard.db.schema.DbSchemaUpdaterFactory;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SchemaXmlParser;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.UniqueConstraint;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.dataintegration.framework.DataIntegrationHandler;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerLink;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerManager;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerManagerFactory;
import blackboard.platform.depend.DependencyException;
import blackboard.platform.depend.SimpleDependencySorter;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionTemplate;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.impl.ScoreProviderDAO;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerType.ActionType;
import blackboard.platform.plugin.ContentHandlerType.CreateText;
import blackboard.platform.plugin.PackageDef.MissingRequirementAction;
import blackboard.platform.plugin.PackageDef.SchemaDatabase;
import blackboard.platform.plugin.impl.PlugInLoggerImpl;
import blackboard.platform.reporting.service.ImportValidationException;
import blackboard.platform.reporting.service.impl.ReportDefinitionPackageImporter;
import blackboard.platform.security.BbPolicy;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.PermissionParser;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.CourseRoleEntitlementDbLoader;
import blackboard.platform.security.persist.CourseRoleEntitlementDbPersister;
import blackboard.platform.security.persist.EntitlementDbLoader;
import blackboard.platform.security.persist.EntitlementDbPersister;
import blackboard.platform.security.persist.SystemRoleEntitlementDbLoader;
import blackboard.platform.security.persist.SystemRoleEntitlementDbPersister;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.service.ValidatorFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsServiceManagerFactory;
import blackboard.platform.ws.WsToolEntitlements;
import blackboard.platform.ws.WsToolEntitlements.UsageType;
import blackboard.platform.ws.impl.WsToolEntitlementsDAO;
import blackboard.portal.data.Channel;
import blackboard.portal.data.ExtraInfo;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleGroupMap;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.data.ModuleType;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.ChannelDbLoader;
import blackboard.portal.persist.ChannelDbPersister;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleDbPersister;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleModuleGroupDbLoader;
import blackboard.portal.persist.ModuleModuleGroupDbPersister;
import blackboard.portal.persist.ModuleTypeDbLoader;
import blackboard.portal.persist.ModuleTypeDbPersister;
import blackboard.portal.servlet.PortalConfig;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UrlUtil;
import blackboard.util.zip.ZipResult;
import blackboard.util.zip.ZipUtil;
import blackboard.xml.NonValidatingDOMParser;
import blackboard.xml.ValidatingDOMParser;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extracts files from plugin zip location to the webapp location and performs all necessary registration for new
 * plugin installation. There is some extra logic with handling of existing plugins for use with the VTBE system, which
 * calls this class outside the normal platform installation process. For that reason the install() method has several
 * optional parameters that placate some checks.
 */
public class PackageInstaller
{
  /**
   * Selects whether unsigned packages are restricted: only Install mode makes isUnsigned() true
   * for an unsigned package, so ReadOnly skips the license, client id, hidden-plugin and
   * schema-prefix checks tied to signing.
   */
  public enum InstallerMode
  {
    Install, ReadOnly
  }

  private static final String STR_VTBE_MASHUP_SYS = "sys";
  private static final String STR_VTBE_MASHUP_PRIVILEGED = "priv";
  private static final String SYSTEM_GENERIC_ENTITLEMENT = "system.generic.VIEW";
  public static final String FAMILY_TOOLS = "tools_area";
  private static final String STR_CRS_LINK_PARAMS = "course_id=@X@course.pk_string@X@";
  private static final String STR_CONTENT_PARAMS = STR_CRS_LINK_PARAMS + "&content_id=@X@content.pk_string@X@";
  private static final String STR_GRP_LINK_PARAMS = STR_CRS_LINK_PARAMS + "&group_id=@X@group.pk_string@X@";
  public static final String WS_TEMP_FILENAME = "wsfile";
  /** Matches numbered navigation item handles of the form "&lt;base&gt;-nav-&lt;number&gt;". */
  public static final Pattern NUMBERED_NAV_ITEM_SECTION_PATTERN = Pattern.compile("(.*)-nav-\\d+$");
  private ZipFile _zip;
  private File _zipLocation;
  private PackageDef _package;
  private String _handle = "UNKNOWN";
  private PlugInManager _pinMgr;
  private final List<ValidationWarning> _manifestWarnings = new ArrayList<ValidationWarning>();
  private final ModuleGroupMap _moduleGroupMap;
  /**
   * Maps a link type to its navigation family; the empty key makes untyped links fall into the
   * Tools area as well.
   */
  private final Map<String, String> _typeToNavFamilyMappings = new Hashtable<String, String>();
  /**
   * Defaults to true, so any warning collected while reading the manifest in the constructor
   * aborts construction with a BadPackageDefException; setFailOnWarn only affects later calls to
   * readPackageDef.
   */
  private boolean _failOnWarn = true;
  private boolean _webservicesIncluded = false;
  private boolean _schemaIncluded = false;
  private boolean _isSigned = false;
  private InstallerMode _mode = InstallerMode.Install;
  private final VirtualInstallation _vi;
  /**
   * Checked at the start of install(), before any privileged work, so callers without this runtime
   * permission are stopped before files or records change.
   */
  private final Permission _installPerm = new RuntimePermission("plugin.install");
  /**
   * Ext-refs of module types declared in this same manifest, so modules can use a type that is
   * being installed alongside them and is not yet in the database.
   */
  private final HashSet<String> _modTypes = new HashSet<String>();
  private final ModuleTypeDbLoader _modTypeLoader;
  private final BbResourceBundle _bundle = BundleManagerFactory.getInstance().getBundle("plugin");

  /**
   * Initialize.
   * 
   * @param zipLocation
   *          The location of the zip file representing the PlugIn that we want to install
   * @throws BadPackageDefException
   */
  public PackageInstaller(File zipLocation) throws BadPackageDefException
  {
    this();
    _zipLocation = zipLocation;

    // Determine whether the package is signed; unsigned packages cannot be installed on basic license systems
    try
    {
      // Any exception from verification is treated as "unsigned"; there is no separate error path
      // for a damaged signature.
      JarFileSignatureValidator.Factory.getInstance().verifySingleJarFile(_zipLocation);
      _isSigned = true;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("jar is not signed", e);
      _isSigned = false;
    }

    // The zip stays referenced in _zip after this block closes it; later reads of entries (web
    // service files, schema prefix checks) happen inside readPackageDef while it is still open.
    try
    {
      _zip = new ZipFile(zipLocation);
      ZipEntry entry = _zip.getEntry("WEB-INF/bb-manifest.xml");
      // a missing manifest is reported as a warning
      if (null == entry)
      {
        final String errMsg = _bundle.getString("plugin.warning.invalid.plugin");
        final String constrMsg = _bundle.getString("manifest.error.notfound");
        _manifestWarnings.add(new ValidationWarning(errMsg, constrMsg));
      }
      // A missing manifest leaves entry null; the warning above is attached to the
      // BadPackageDefException raised when the stream cannot be read.
      InputStream is = _zip.getInputStream(entry);
      readPackageDef(is);
    }
    catch (final BadPackageDefException e)
    {
      // Rethrown as is so its warning list reaches the caller instead of being wrapped into a
      // plain message.
      throw e;
    }
    catch (Exception e)
    {
      throw new BadPackageDefException(e.toString(), _manifestWarnings);
    }
    finally
    {
      // Always closes the zip, on success and on failure, so no file handle on the package
      // outlives construction.
      ZipUtil.Default.silentClose(_zip);
    }
  }

  /**
   * Shared setup for every public constructor; it loads all module groups once so module-group
   * references in the manifest can be resolved without further queries.
   */
  private PackageInstaller()
  {
    _typeToNavFamilyMappings.put("tool", FAMILY_TOOLS);
    _typeToNavFamilyMappings.put("communication", FAMILY_TOOLS);
    _typeToNavFamilyMappings.put("course_tool", FAMILY_TOOLS);
    // if a link has no type, then we'll default to Tools Area:
    _typeToNavFamilyMappings.put("", FAMILY_TOOLS);
    try
    {
      _vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      _pinMgr = PlugInManagerFactory.getInstance();
      ModuleGroupDbLoader mgDbLdr = (ModuleGroupDbLoader) BbPersistenceManager.getInstance(_vi).getLoader(
          "ModuleGroupDbLoader");
      _moduleGroupMap = new ModuleGroupMap(mgDbLdr.loadAll());
      // set local variable for ModuleTypeDbLoader
      _modTypeLoader = ModuleTypeDbLoader.Default.getInstance();
    }
    catch (InitializationException e)
    {
      // Construction cannot go on without the context, plugin manager and module groups, so
      // checked failures become unchecked.
      throw new RuntimeException(e);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * For unit testing only. Enables access to non Default {@link PlugInManager} implementations.
   * 
   * @param plugInManager
   *          plugin manager to replace the default plugin manager
   */
  public PackageInstaller(PlugInManager plugInManager)
  {
    this();
    // Replaces the default plugin manager set by this(); the module group map and loaders still
    // come from the default context.
    _pinMgr = plugInManager;
  }

  /**
   * Uses default constructor and sets mode.
   * 
   * @param mode
   *          InstallingMode
   */
  public PackageInstaller(InstallerMode mode)
  {
    this();
    // In ReadOnly mode isUnsigned() always answers false, which disables the checks that depend on
    // signing.
    _mode = mode;
  }

  /**
   * Return the package definition.
   */
  public PackageDef getPackageDef()
  {
    return _package;
  }

  /**
   * Unpack and register new plugin package. This is only appropriate for the default installation process, not for any
   * post-installation unpacking.
   * 
   * @throws VersionException
   *           if this package contains an older revision of an existing PlugIn
   * @throws PersistenceException
   *           if a serious persistence issue occurs during the process. In this state, the PlugIn may end up
   *           registered with a "corrupt" status, which will require manual cleanup.
   * @throws BadPackageDefException
   *           e.g. bad clientID.
   * @throws MaxVersionException
   */
  public void install() throws VersionException, PersistenceException, BadPackageDefException, MaxVersionException
  {
    install(false);
  }

  /**
   * Unpack and register new plugin package. This is only appropriate for the default installation process, not for any
   * post-installation unpacking.
   * 
   * @param duringInstaller
   *          set true if you want to bypass the undeploy delay
   * @throws VersionException
   *           if this package contains an older revision of an existing PlugIn
   * @throws PersistenceException
   *           if a serious persistence issue occurs during the process. In this state, the PlugIn may end up
   *           registered with a "corrupt" status, which will require manual cleanup.
   * @throws BadPackageDefException
   *           e.g. bad clientID.
   * @throws MaxVersionException
   */
  public void install(boolean duringInstaller) throws VersionException, PersistenceException, BadPackageDefException,
      MaxVersionException
  {
    install(duringInstaller, false);
  }

  /**
   * Unpack and register new plugin package. This is only appropriate for the default installation process, not for any
   * post-installation unpacking.
   * 
   * @param duringInstaller
   *          set true if you want to bypass the undeploy delay
   * @param unzipOnly
   *          set to true to only unzip the package without registering it, for use with the VTBE.
   * @throws VersionException
   *           if this package contains an older revision of an existing PlugIn
   * @throws PersistenceException
   *           if a serious persistence issue occurs during the process. In this state, the PlugIn may end up
   *           registered with a "corrupt" status, which will require manual cleanup.
   * @throws BadPackageDefException
   *           e.g. bad clientID.
   * @throws MaxVersionException
   */
  public void install(boolean duringInstaller, boolean unzipOnly) throws VersionException, PersistenceException,
      BadPackageDefException, MaxVersionException
  {
    // The permission check comes first so no license lookup or version comparison runs for callers
    // who may not install.
    SecurityUtil.checkPermission(_installPerm);
    // Unsigned packages are refused unless the enterprise platform is licensed; the message is
    // logged and thrown with the same text.
    if (isUnsigned())
    {
      LicenseManager lm = LicenseManagerFactory.getInstance();
      if (!lm.isLicensed(LicenseComponent.ENTERPRISE_PLATFORM))
      {
        String errorMsg = "Your system is basic license, and the file you want to install, %s, is not signed";
        LogServiceFactory.getInstance().getDefaultLog()
            .logWarning(String.format(errorMsg, _zipLocation.getName()));
        throw new BadPackageDefException(String.format(errorMsg, _zipLocation.getName()));
      }
    }
    // check learn system version:
    checkLearnSystemVersion();
    // check content system version:
    checkContentSystemVersion();
    // Valid only after the file constructor has read the manifest; with the other constructors
    // _package stays null until readPackageDef or readPlugIn with processManifest has run.
    PlugIn installing = _package.getPlugIn();
    // Get the currently installed PlugIn, if any. Include inactive PlugIns, in case we've
    // unzipped files but aren't yet registered.
    PlugIn existing = _pinMgr.getPlugIn(installing.getVendorId(), installing.getHandle(), true);
    if (null != existing)
    {
      // See if the "installing" package contains an older revision. We can't allow people to revert a plugin,
      // because that might introduce an API compatibility problem.
      if (existing.getVersion().compare(installing.getVersion()) > 0)
      {
        throw new VersionDowngradeException(_bundle.getString("plugin.error.plugin.version", _handle));
      }
      // Reinstalling the same version is allowed but recorded as a warning, and InstallAction then
      // keeps the stored handle and version.
      if (existing.getVersion().compare(installing.getVersion()) == 0)
      {
        Object[] args = { existing.getName() };
        _manifestWarnings.add(new ValidationWarning(_bundle.getString("install.same-version.success", args), ""));
      }
    }
    // OK, let's perform some privileged actions:
    try
    {
      // Everything that touches files and the database runs inside this privileged block so it is
      // not limited by the permissions of the calling code.
      AccessController.doPrivileged(new InstallAction(installing, existing, duringInstaller, unzipOnly));
    }
    catch (Exception e)
    {
      // A BadPackageDefException from InstallAction reaches here wrapped; its own message is kept
      // so the manifest problem is reported rather than the generic registration error.
      if (null != e.getCause() && e.getCause() instanceof BadPackageDefException)
        throw new PersistenceException(e.getCause().getMessage(),e);
      
      throw new PersistenceException(_bundle.getString("plugin.error.register", installing.getUniqueHandle()), e);
    }
  }

  /**
   * Check that the current version of PlugIn is compaible with the system.
   * 
   * @throws IncompatibleVersionException
   */
  protected void checkLearnSystemVersion() throws IncompatibleVersionException
  {
    // The platform fits if any one declared range contains it; ranges are checked in manifest
    // order and the first match returns.
    Version currentVersion = _pinMgr.getPlatformVersion();
    List<VersionRange> supportedVersions = _package.getSupportedVersions();
    for (final VersionRange range : supportedVersions)
    {
      if (range.isInRange(currentVersion))
      {
        return;
      }
    }
    // An empty range list is accepted as compatible with every platform version.
    if (!supportedVersions.isEmpty())
    {
      String strVersion = currentVersion.toString();
      String msg = _bundle.getString("plugin.error.platform.version.incompatible", _handle, "", strVersion);
      throw new IncompatibleVersionException(msg, this);
    }

  }

  /**
   * Check that the installed content system is compatible with the PlugIn.
   * 
   * @throws VersionException
   */
  private void checkContentSystemVersion() throws VersionException
  {
    // Without a required content system version this check is skipped entirely, whatever the
    // ifMissing action is.
    Version requiredVersion = _package.getRequiredContentSystemVersion();
    if (null != requiredVersion)
    {
      Version contentSystemVersion = _pinMgr.getContentSystemVersion();
      if (null != contentSystemVersion)
      {
        // Fails only when the installed content system is older; an equal or newer one passes.
        if (contentSystemVersion.compare(requiredVersion) < 0)
        {
          String required = requiredVersion.toString();
          String current = contentSystemVersion.toString();
          String msg = _bundle.getString("plugin.error.contentsystem.badversion", _handle, required, current);
          throw new VersionException(msg);
        }
      }
      else
      {
        // Only an explicit "warn" tolerates a missing content system; DEFAULT, FAIL and the null
        // left by an unknown ifMissing value all throw.
        if (_package.getContentSystemMissingAction() != MissingRequirementAction.WARN)
        {
          // package requires the content system to be installed
          throw new VersionException(_bundle.getString("plugin.error.contentsystem.missing", _handle));
        }
        String errMsg = _bundle.getString("plugin.warning.contentsystem.missing.error", _handle);
        String constraint = _bundle.getString("plugin.warning.contentsystem.missing.constraint");
        _manifestWarnings.add(new ValidationWarning(errMsg, constraint));
      }
    }
  }

  /**
   * Whether to fail when warnings are discovered during installation.
   * 
   * @return true if warnings should cause install to fail
   */
  public boolean getFailOnWarn()
  {
    return _failOnWarn;
  }

  /**
   * Whether to fail when warnings are discovered during installation.
   * 
   * @param failOnWarn
   *          true if warnings should cause install to fail
   */
  public void setFailOnWarn(boolean failOnWarn)
  {
    this._failOnWarn = failOnWarn;
  }

  /**
   * Parses the manifest and returns its "plugin" element. Parser problems are logged.
   * 
   * @param is
   *          the manifest stream
   * @param validate
   *          whether to validate the manifest against the plugin schema
   * @return the "plugin" element of the manifest
   * @throws Exception
   *           if the manifest cannot be parsed
   */
  private static Element getPluginNode(InputStream is, boolean validate) throws Exception
  {
    // Parsing runs privileged because the validating parser reads the schema file from the
    // Blackboard directory on disk.
    final InputSource inputSource = new InputSource(is);
    final NonValidatingDOMParser parser;
    if (validate)
    {
      File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
      File xsdFile = new File(bbDir, "config/internal/bb-manifest-plugin.xsd");
      ValidatingDOMParser validatingParser = new ValidatingDOMParser();
      // Pairs the manifest namespace with the local schema file, so validation never fetches the
      // schema over the network.
      validatingParser.setSchemaLocation("http://www.blackboard.com/bb-manifest-plugin "
          + xsdFile.toURI().toString());
      parser = validatingParser;
    }
    else
    {
      parser = new NonValidatingDOMParser();
    }
    Document doc = AccessController.doPrivileged(new PrivilegedExceptionAction<Document>()
    {
      @Override
      public Document run() throws Exception
      {
        return parser.parse(inputSource);
      }
    });
    Element rootElem = doc.getDocumentElement();
    List<String> problems = parser.getProblems();
    // Parser problems are only logged, never thrown; a manifest that fails schema validation can
    // still be read if it parses.
    if (!problems.isEmpty())
    {
      String msg = getErrorMessage(doc);
      for (String problem : problems)
      {
        // a manifest without namespace is only worth a debug message
        if (isNoNamespaceDefinedWarning(rootElem, problem))
        {
          LogServiceFactory.getInstance().logDebug(msg + ": " + problem);
          continue;
        }
        LogServiceFactory.getInstance().logWarning(msg, new SAXException(problem));
      }
    }
    // Returns null when there is no "plugin" element under the root.
    return XmlUtil.getFirstNamedElement(rootElem, "plugin");
  }

  /**
   * Builds a validation error message naming the vendor and handle of the manifest, where available.
   */
  private static String getErrorMessage(Document doc)
  {
    // For a vendor "acme" and handle "tool" the result is: Validation error in bb-manifest.xml for
    // "acme-tool"; a missing part is shown as "?".
    StringBuilder result = new StringBuilder("Validation error in bb-manifest.xml");
    Element rootElem = doc.getDocumentElement();
    if (null != rootElem)
    {
      result.append(" for \"");
      Element vendElem = XmlUtil.getFirstNamedElement(rootElem, "vendor");
      if (null != vendElem)
      {
        String vendorId = XmlUtil.getValueElementValue(vendElem, "id");
        result.append(null == vendorId ? "?" : vendorId);
      }
      result.append("-");
      String pinHandle = XmlUtil.getValueElementValue(rootElem, "handle");
      result.append(null == pinHandle ? "?" : pinHandle);
      result.append("\"");
    }
    return result.toString();
  }

  /**
   * Answer true if the problem only reports a missing declaration of the "manifest" root element.
   */
  private static boolean isNoNamespaceDefinedWarning(Element rootElem, String problem)
  {
    // Matches on the parser's message text, so it depends on the wording the XML parser uses.
    if (null != problem && problem.contains("Cannot find the declaration of element 'manifest'"))
    {
      return null != rootElem && "manifest".equals(rootElem.getNodeName());
    }
    return false;
  }

  /**
   * Reads permissions from the manifest; same as the three-argument overload with readPermissions
   * true.
   */
  public static PlugIn readPlugIn(InputStream is, boolean validate) throws Exception
  {
    Element pinElem = getPluginNode(is, validate);
    return readPlugIn(pinElem, true);
  }

  /**
   * Produces a valid PlugIn object from the provided InputStream of an xml representation.
   * 
   * @param is
   *          a valid InputStream with xml
   * @param validate
   *          whether to validate the xml
   * @param readPermissions
   *          true to read the permissions from the manifest, false to use the default permissions
   * @return a PlugIn object
   * @throws Exception
   */
  public static PlugIn readPlugIn(InputStream is, boolean validate, boolean readPermissions) throws Exception
  {
    Element pinElem = getPluginNode(is, validate);
    return readPlugIn(pinElem, readPermissions);
  }

  /**
   * Generate a temporary plugin object using the provided inputstream, with any platform bb-manifest tags populated.
   * 
   * @param is
   *          The input stream that has the bb-manifest info
   * @param validate
   *          wether to validate the xml of the manifest
   * @param readPermissions
   *          whether to determine permisions
   * @param processManifest
   *          whether to process the manifest
   * @return A populated plugin object
   * @throws Exception
   *           when something goes wrong
   */
  public PlugIn readPlugIn(InputStream is, boolean validate, boolean readPermissions, boolean processManifest)
      throws Exception
  {
    // Unlike the static overloads, this one can change installer state: with processManifest it
    // replaces _package.
    Element pinElem = getPluginNode(is, validate);
    PlugIn plugIn = readPlugIn(pinElem, readPermissions);
    if (processManifest)
    {
      plugIn.setSigned(_isSigned);
      plugIn.setManifest(_pinMgr.processPlugInManifest(plugIn, pinElem));
      // create a new PackageDef so the required web services, tools and tickets can be parsed below
      _package = new PackageDef();
      parseWebServices(pinElem, plugIn);
    }
    return plugIn;
  }

  private static PlugIn readPlugIn(Element pinElem, boolean readPermissions) throws VersionException
  {
    String pinName = XmlUtil.getValueElementValue(pinElem, "name", false);
    String pinHandle = XmlUtil.getValueElementValue(pinElem, "handle", false);
    String pinDesc = XmlUtil.getValueElementValue(pinElem, "description", false);
    String pinDefLocale = XmlUtil.getValueElementValue(pinElem, "default-locale");
    String pinDeployType = XmlUtil.getValueElementValue(pinElem, "webapp-type");
    String pinVersionStr = XmlUtil.getValueElementValue(pinElem, "version", false);
    Element vendElem = XmlUtil.getFirstNamedElement(pinElem, "vendor");
    String vendorId = XmlUtil.getValueElementValue(vendElem, "id");
    String vendorName = XmlUtil.getValueElementValue(vendElem, "name");
    String vendorUrl = XmlUtil.getValueElementValue(vendElem, "url");
    String vendorDesc = XmlUtil.getValueElementValue(vendElem, "description");
    // The version is parsed with a "vendor-handle" label, e.g. "acme-tool", which identifies the
    // plugin in parse errors.
    final Version pinVersion = Version.parse(String.format("%s-%s", vendorId, pinHandle), pinVersionStr);
    String hiddenStr = XmlUtil.getValueElementValue(pinElem, "hidden");
    // Only the text "true", in any case, hides the plugin; a missing element means visible.
    boolean isHidden = Boolean.parseBoolean(hiddenStr);

    final Element httpActionsElem = XmlUtil.getFirstNamedElement(pinElem, "http-actions");
    final String httpActionConfig;
    final String httpActionRemove;
    if (null != httpActionsElem)
    {
      httpActionConfig = XmlUtil.getValueElementValue(httpActionsElem, "config");
      httpActionRemove = XmlUtil.getValueElementValue(httpActionsElem, "remove");
    }
    else
    {
      httpActionConfig = null;
      httpActionRemove = null;
    }

    Element pluginPermissions = XmlUtil.getFirstNamedElement(pinElem, "permissions");
    Permissions perms;
    // Falls back to the platform default permissions when reading is off or the manifest declares
    // none.
    if (readPermissions && null != pluginPermissions)
    {
      perms = PermissionParser.parsePermissions(pluginPermissions, false);
    }
    else
    {
      perms = BbPolicy.getDefaultPermissions();
    }
    PlugIn plugin = new PlugIn();
    plugin.setName(URLUTF8Encoder.decode(pinName));
    plugin.setDescription(URLUTF8Encoder.decode(pinDesc));
    plugin.setDefaultLocale(URLUTF8Encoder.decode(pinDefLocale));
    plugin.setVendorName(URLUTF8Encoder.decode(vendorName));
    plugin.setVendorId(vendorId);
    plugin.setVendorURL(URLUTF8Encoder.decode(vendorUrl));
    plugin.setVendorDescription(URLUTF8Encoder.decode(vendorDesc));
    plugin.setVersion(pinVersion);
    plugin.setHandle(pinHandle);
    plugin.setHttpActionConfig(httpActionConfig);
    plugin.setHttpActionRemove(httpActionRemove);
    // New plugins always start unavailable; the persisted status is settled later by
    // InstallAction.
    plugin.isAvailable(false);
    plugin.setHidden(isHidden);
    plugin.setPermissions(perms);
    PlugIn.DeployType webappType;
    // "net" and "javaext" are compared without case; anything else, including a missing value,
    // means a plain Java webapp.
    if ("net".equalsIgnoreCase(pinDeployType))
    {
      webappType = PlugIn.DeployType.NET_WEBAPP;
    }
    else if ("javaext".equalsIgnoreCase(pinDeployType))
    {
      webappType = PlugIn.DeployType.JAVA_EXT_WEBAPP;
    }
    else
    {
      webappType = PlugIn.DeployType.JAVA_WEBAPP;
    }
    plugin.setDeployType(webappType);
    return plugin;
  }

  /**
   * Add the supported version to the package and return whether its minimum version is earlier than 9.0
   */
  private boolean addSupportedVersion(Element bbversion, PackageDef pkg) throws VersionException
  {
    // The "min" attribute wins; otherwise the element text is the minimum version.
    final String min = bbversion.getAttribute("min");
    final String minVersionStr;
    if (StringUtil.notEmpty(min))
    {
      minVersionStr = min;
    }
    else
    {
      minVersionStr = XmlUtil.getValueElementValue(bbversion);
    }
    final Version minimumBbVersion;

    // The following version comparison to 9.0 uses an explicit version
    minimumBbVersion = Version.parse(minVersionStr);

    final String max = bbversion.getAttribute("max");
    final Version maximumBbVersion;
    // With no "max" the range has no upper bound.
    if (StringUtil.notEmpty(max))
    {
      maximumBbVersion = Version.parse(max);
    }
    else
    {
      maximumBbVersion = null;
    }
    pkg.addSupportedVersion(new VersionRange(minimumBbVersion, maximumBbVersion));
    return (minimumBbVersion.compare(new Version(9, 0, 0, 0)) == -1);
  }

  /**
   * Parses an input stream to parse a plugin manifest into a package definition.
   * 
   * @param is
   *          The input stream to parse.
   * @throws BadPackageDefException
   *           If anything goes wrong
   */
  public void readPackageDef(InputStream is) throws BadPackageDefException
  {
    try
    {
      // Always validates against the schema here, unlike the public readPlugIn overloads.
      Element pinElem = getPluginNode(is, true);
      PlugIn plugIn = readPlugIn(pinElem, true);
      // Set early so messages from later steps, including the failure message below, can name the
      // plugin.
      _handle = plugIn.getUniqueHandle();
      plugIn.setSigned(_isSigned);
      plugIn.setManifest(_pinMgr.processPlugInManifest(plugIn, pinElem));
      Element requiresElem = XmlUtil.getFirstNamedElement(pinElem, "requires");
      _package = new PackageDef();
      // parse Versions:
      boolean supportsEarlierThan9 = false;
      Element bbVersionsElem = XmlUtil.getFirstNamedElement(requiresElem, "bbversions");
      // without a bbversions element, a single bbversion element is expected:
      if (null == bbVersionsElem)
      {
        Element bbVersionElem = XmlUtil.getFirstNamedElement(requiresElem, "bbversion");
        supportsEarlierThan9 = addSupportedVersion(bbVersionElem, _package);
      }
      else
      {
        // iterate over bbVersionElements and set the minimum versions:
        NodeList bbversionElements = bbVersionsElem.getElementsByTagName("bbversion");
        for (int i = 0; i < bbversionElements.getLength(); i++)
        {
          Element bbversion = (Element) bbversionElements.item(i);
          // |= means any range with a minimum below 9.0 turns on legacy UI.
          supportsEarlierThan9 |= addSupportedVersion(bbversion, _package);
        }
      }
      // read CSVersion
      readCSVersion(requiresElem);

      // read client ids
      readClientIds(requiresElem);

      // read web service
      Element wsElem = XmlUtil.getFirstNamedElement(pinElem, "webservice");
      // Web service files are installed while the manifest is being read, before the install
      // decision is made and whether or not installation later succeeds.
      if (null != wsElem)
      {
        String[] wsFilename = XmlUtil.getValueElementValues(wsElem, "filename");
        if (null != wsFilename && wsFilename.length > 0)
        {
          installWebservice(wsFilename);
          _webservicesIncluded = true;
        }
      }
      // Runs after the web service install but before the legacy UI flag, so required entitlements
      // are known even when the package has no web service files.
      parseWebServices(pinElem, plugIn);
      // if a plugin supports earlier versions:
      if (supportsEarlierThan9)
      {
        // then by default, legacy ui is true
        plugIn.setLegacyUi(true);
      }
      else
      {
        // check if the manifest explicitly sets it:
        String legacyUiStr = XmlUtil.getValueElementValue(pinElem, "legacy-ui");
        plugIn.setLegacyUi(Boolean.parseBoolean(legacyUiStr));
      }

      // Validation runs only after the legacy UI flag is set, so that flag is part of what is
      // checked.
      plugIn.validate();
      _manifestWarnings.addAll(plugIn.getValidationWarnings());
      _package.setPlugIn(plugIn);
      // The order matters: applications must be read before links are attached, and module types
      // before modules, because readModuleDefs looks at _modTypes.
      Element entitlementsElement = XmlUtil.getFirstNamedElement(pinElem, "entitlements");
      readEntitlementDefs(entitlementsElement);
      Element handlersElement = XmlUtil.getFirstNamedElement(pinElem, "content-handlers");
      readContentHandlerDefs(handlersElement, plugIn);
      Element scoreProvidersElement = XmlUtil.getFirstNamedElement(pinElem, "score-providers");
      readScoreProviderDefs(scoreProvidersElement, plugIn);      
      // read the Links and applications:
      Element appElement = XmlUtil.getFirstNamedElement(pinElem, "application-defs");
      readApplicationDefs(appElement, plugIn);
      Element linksElement = XmlUtil.getFirstNamedElement(pinElem, "links", false);
      // A top-level links element gets a synthesised application named after the plugin, using the
      // same "vendor-handle" form as declared applications.
      if (null != linksElement)
      {
        // provide backwards compatibility by creating a valid NavigationApplication
        // when a Plugin only specifies links and not a list of Applications:
        NavigationApplication app = new NavigationApplication();
        app.setName(plugIn.getName());
        app.setLabel(plugIn.getName());
        app.setApplication(plugIn.getVendorId() + "-" + plugIn.getHandle());
        _package.addApplication(app);
        readNavigationLinkDefs(linksElement, plugIn, app);
      }
      // read modules and module types:
      Element moduleDefs = XmlUtil.getFirstNamedElement(pinElem, "module-defs");
      readModuleTypeDefs(moduleDefs, plugIn);
      readModuleDefs(moduleDefs, plugIn);
      // read channels (still currently under "module-defs"):
      readChannelDefs(moduleDefs);
      // read reports
      Element reports = XmlUtil.getFirstNamedElement(pinElem, "reports");
      readReports(reports);
      // read schemas:
      Element schemaDirs = XmlUtil.getFirstNamedElement(pinElem, "schema-dirs");
      readSchemaDirs(schemaDirs);
      // read extensions:
      Element extDefs = XmlUtil.getFirstNamedElement(pinElem, "extension-defs");
      readExtensionDefs(extDefs);
      // extensions require the javaext webapp type
      if (!_package.getExtensionDefinitions().isEmpty() && 
          _package.getPlugIn().getDeployType() != PlugIn.DeployType.JAVA_EXT_WEBAPP)
      {
        final String msg = _bundle.getString("plugin.warning.extension");
        final String constraint = _bundle.getString("plugin.warning.extension.constraint");
        _manifestWarnings.add(new ValidationWarning(msg, constraint));
      }

      // read data integration handlers
      Element dataIntegrationHandlers = XmlUtil.getFirstNamedElement(pinElem, "data-integration-handlers");
      readDataIntegrationHandlers(dataIntegrationHandlers, plugIn);
      // Add warnings for content handlers, if needed:
      // - content handlers already exist and would be clobbered
      // - content handlers reference missing applications
      final PlugInManager pluginMgr = PlugInManagerFactory.getInstance();
      // Content handler checks run after all definitions are read, so references to applications
      // declared later in the manifest still resolve.
      for (final ContentHandler prospectiveHandler : _package.getContentHandlers())
      {
        final String handle = prospectiveHandler.getHandle();
        final ContentHandler existingHandler = pluginMgr.getContentHandler(handle);
        // A handle already taken only warns when this plugin itself is not yet installed; an
        // upgrade of the owning plugin reuses its own handles.
        if (null != existingHandler)
        {
          // TODO think harder about how to handle this situation - rare edge case, maybe the desire to generate a
          // validation warning at all is misguided
          PlugIn check = _pinMgr.getPlugIn(plugIn.getVendorId(), plugIn.getHandle());
          if (null == check)
          {
            final String errMsg = _bundle.getString("plugin.warning.invalid.plugin");
            final String constraint = _bundle.getString("plugin.ch.handle.taken", handle);
            _manifestWarnings.add(new ValidationWarning(errMsg, constraint));
          }
        }
        String application = prospectiveHandler.getApplication();
        // this check can unintentionally pass on relative references to other plugins.
        // this is an edge case, cost to check for it is high
        if (StringUtil.notEmpty(application))
        {
          validateApplicationReference(application);
        }
      }
      // Hidden plugins must be signed; an unsigned hidden package only gets a warning here.
      if (plugIn.isHidden() && isUnsigned())
      {
        final String errMsg = _bundle.getString("plugin.warning.hidden.unsigned");
        _manifestWarnings.add(new ValidationWarning(errMsg));
      }

      // Fail on all warnings (including missing dependencies/wrong versions).
      if (!_manifestWarnings.isEmpty() && _failOnWarn)
      {
        throw new BadPackageDefException(_bundle.getString("install.bad.manifest", _handle), _manifestWarnings);
      }
    }
    catch (final BadPackageDefException bpde)
    {
      throw bpde;
    }
    catch (Exception e)
    {
      // Wraps every other failure, such as version parsing errors or a missing bbversion, so
      // callers only deal with BadPackageDefException.
      throw new BadPackageDefException(e.getMessage(), e);
    }
  }

  /**
   * Will attempt to find the application in the list of application defs
   * 
   * @param application
   *          String representing an application handle
   */
  private void validateApplicationReference(String application)
  {
    // Only applications already accepted into the package count; one that failed validation will
    // not satisfy the reference.
    List<NavigationApplication> applications = _package.getApplications();
    if (null != applications)
    {
      for (final NavigationApplication app : applications)
      {
        if (application.equals(app.getApplication()))
        {
          return;
        }
      }
    }
    // An unmatched reference becomes a warning, not an error.
    final String errMsg = _bundle.getString("plugin.warning.content.handler.referencing.bad.application", application);
    _manifestWarnings.add(new ValidationWarning(errMsg));
  }

  /**
   * Each listed file is copied from the package zip to a temporary file and handed to the web
   * service manager under its original name.
   */
  private void installWebservice(String[] wsFilename) throws FileSystemException
  {
    WsServiceManager wsManager = WsServiceManagerFactory.getInstance();
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    File tempDir = fss.getTempDirectory();

    for (String filename : wsFilename)
    {
      // The name is "wsfile" plus the current millisecond time, unique only as long as no two
      // copies start in the same millisecond.
      String tempFilename = WS_TEMP_FILENAME + Calendar.getInstance().getTimeInMillis();
      File tempFile = new File(tempDir, tempFilename);
      FileOutputStream fos = null;

      try
      {
        fos = new FileOutputStream(tempFile);
        ZipEntry wsEntry = _zip.getEntry(filename);
        InputStream fis = _zip.getInputStream(wsEntry);
        IOUtil.writeInputStreamToOutputStream(fis, fos);
        // Closed before installing so all bytes are flushed to the file the manager reads.
        fos.close();

        wsManager.installWebserviceFile(tempFile, filename);
      }
      catch (final IOException ioe)
      {
        throw new FileSystemException(ioe);
      }
      finally
      {
        IOUtil.silentClose(fos);
        // The temporary copy is deleted whether the install succeeded or not.
        FileUtilEx.deleteFile(tempFile);
      }
    }

    // Deletes the directory returned as the temp directory once all files are processed.
    FileUtil.delete(tempDir);
  }

  /**
   * Read the required content system version and the action to take if it is missing.
   * 
   * @param requiresElem
   *          the "requires" element of the manifest
   */
  private void readCSVersion(Element requiresElem) throws VersionException
  {
    Element csVersionElement = XmlUtil.getFirstNamedElement(requiresElem, "csversion");
    if (null != csVersionElement)
    {
      String csVersionStr = XmlUtil.getValueElementValue(csVersionElement);
      if (StringUtil.notEmpty(csVersionStr))
      {
        Version csVersion = Version.parse(csVersionStr);
        _package.setRequiredContentSystemVersion(csVersion);
      }
      // "fail" and "warn" are matched exactly, with case; an empty attribute means DEFAULT.
      String ifMissingStr = csVersionElement.getAttribute("ifMissing");
      MissingRequirementAction csMissingAction;

      if (StringUtil.isEmpty(ifMissingStr))
      {
        csMissingAction = MissingRequirementAction.DEFAULT;
      }
      else if (ifMissingStr.equals("fail"))
      {
        csMissingAction = MissingRequirementAction.FAIL;
      }
      else if (ifMissingStr.equals("warn"))
      {
        csMissingAction = MissingRequirementAction.WARN;
      }
      else
      {
        // An unknown value leaves the action null; checkContentSystemVersion then treats a missing
        // content system as fatal.
        csMissingAction = null;
        final String errMsg = _bundle.getString("plugin.warning.ifMissing.error", ifMissingStr);
        final String constraint = _bundle.getString("plugin.warning.ifMissing.constraint");
        _manifestWarnings.add(new ValidationWarning(errMsg, constraint));
      }
      _package.setContentSystemMissingAction(csMissingAction);
    }
  }

  /**
   * Read from bb-manifest for client ids and validate the client
   * 
   * @param requiresElem
   *          the "requires" element of the manifest
   */
  public void readClientIds(Element requiresElem) throws BadPackageDefException
  {
    Element clientIdsElement = XmlUtil.getFirstNamedElement(requiresElem, "bbclient");
    if (null != clientIdsElement)
    {
      // The element text is a list of approved client id hashes; this system's id is hashed the
      // same way before the lookup.
      String clientIdHash = SecurityUtil.calculateHash(LicenseManagerFactory.getInstance().getClientId());
      String approvedClientIds = XmlUtil.getValueElementValue(clientIdsElement);

      // If there are any client restrictions, then check to make sure they are not unsigned
      // and that they match with the client id
      if (isUnsigned() || !approvedClientIds.contains(clientIdHash))
      {
        final String msg = _bundle.getString("manifest.error.invalid.client.id", _handle);
        _manifestWarnings.add(new ValidationWarning(msg));
        throw new BadPackageClientIdException(_manifestWarnings);
      }
    }
  }

  /**
   * Reads the xml defining the Required WebService Entitlements, Tool Post Ticket Entitlements, Required Tool
   * Entitlements, and Anonymous Web Service Methods.
   * 
   * @param pinElem
   *          the root level element that will contain needed child elements
   */
  private void parseWebServices(Element pinElem, PlugIn plugIn)
  {
    // The manifest holds the three sets together, as the setter replaces what it held before.
    _package.parseRequiredWebservices(pinElem);
    Set<String> required = new HashSet<String>(_package.getRequiredWebservices());
    required.addAll(_package.getRequiredToolEntitlements());
    required.addAll(_package.getRequiredTicketEntitlements());
    plugIn.getManifest().setRequiredTicketEntitlements(required);
  }

  private void readEntitlementDefs(Element elem)
  {

    if (null == elem)
    {
      return;
    }

    NodeList entitlementElements = elem.getElementsByTagName("entitlement");

    for (int i = 0; i < entitlementElements.getLength(); i++)
    {
      Element element = (Element) entitlementElements.item(i);
      final String uid = element.getAttribute("uid");
      final String label = element.getAttribute("label");
      final String strType = element.getAttribute("type");
      final String template = element.getAttribute("template");
      Entitlement.Type eType = null;
      if (StringUtil.notEmpty(strType))
      {
        try
        {
          // The type must match an Entitlement.Type constant name exactly; anything else leaves
          // eType null and produces a warning below.
          eType = Enum.valueOf(Entitlement.Type.class, strType);
        }
        catch (final IllegalArgumentException e)
        {
          // eType will be null
        }
      }

      final Entitlement entitlement = new Entitlement(uid);
      entitlement.setLabel(label);
      entitlement.setType(eType);
      final List<ValidationWarning> warnings = new ArrayList<ValidationWarning>();
      if (StringUtil.isEmpty(uid))
      {
        warnings.add(new ValidationWarning(_bundle.getString("entitlement.warning.uid")));
      }
      else
      {
        // Only uids ending in one of these five action suffixes are accepted, e.g.
        // "acme.tool.VIEW".
        if (!(uid.endsWith(".VIEW") || uid.endsWith(".CREATE") || uid.endsWith(".MODIFY") || uid.endsWith(".DELETE") || uid
            .endsWith(".EXECUTE")))
        {
          warnings.add(new ValidationWarning(_bundle.getString("entitlement.warning.uid.suffix", uid)));
        }
      }
      if (StringUtil.isEmpty(label))
      {
        warnings.add(new ValidationWarning(_bundle.getString("entitlement.warning.label", uid)));
      }
      if (null == eType)
      {
        warnings.add(new ValidationWarning(_bundle.getString("entitlement.warning.type", uid)));
      }
      if (StringUtil.isEmpty(template))
      {
        warnings.add(new ValidationWarning(_bundle.getString("entitlement.warning.template", uid)));
      }
      // An entitlement is added only when every field is valid; otherwise it is dropped and all
      // its warnings are kept.
      if (warnings.isEmpty())
      {
        _package.addEntitlement(entitlement);
        _package.addEntitlementTemplate(uid, template);
      }
      else
      {
        _manifestWarnings.addAll(warnings);
      }

    }

  }

  /**
   * Read contributed ModuleType Definitions. These must come before any Module Definitions.
   */
  private void readModuleTypeDefs(Element elem, PlugIn plugIn)
  {
    if (null == elem)
    {
      return;
    }

    NodeList typeElements = elem.getElementsByTagName("module-type");
    ModuleType type;
    for (int i = 0; i < typeElements.getLength(); i++)
    {
      Element element = (Element) typeElements.item(i);
      type = new ModuleType();
      String title = element.getAttribute("title");
      String extRef = element.getAttribute("ext-ref");
      String jspDir;
      // TODO when backwards compatibility is no longer provided for the
      // 'web-dir' tag we can drop the deployType check as well as the next
      // elseif block.
      if (plugIn.getDeployType().getIsJavaBased())
      {
        jspDir = XmlUtil.getElementValue(element, "jsp-dir");
      }
      else
      {
        jspDir = XmlUtil.getElementValue(element, "web-dir");
      }
      final Element jspElem;
      if (plugIn.getDeployType().getIsJavaBased())
      {
        jspElem = XmlUtil.getFirstNamedElement(element, "jsp");
      }
      else
      {
        jspElem = XmlUtil.getFirstNamedElement(element, "web");
      }
      String jspView = XmlUtil.getElementValue(jspElem, "view");
      String jspEdit = XmlUtil.getElementValue(jspElem, "edit");
      String jspAdmin = XmlUtil.getElementValue(jspElem, "admin");
      final boolean isUiCreatable = Boolean.valueOf(element.getAttribute("uicreatable")).booleanValue();
      type.setTitle(title);
      type.setExtRef(extRef);
      type.setJspDir(jspDir);
      type.setViewJsp(jspView);
      type.setEditJsp(jspEdit);
      type.setAdminJsp(jspAdmin);
      type.setUICreatableInd(isUiCreatable);
      try
      {
        type.validate();
        // Only validated types are recorded, so a module using an invalid type from this package
        // still fails the module type lookup.
        _modTypes.add(type.getExtRef());
        _package.addModuleType(type);
      }
      catch (final ValidationException ve)
      {
        _manifestWarnings.addAll(ve.getWarnings());
        // proceed to next module type
      }
    }
  }

  /**
   * Each application must contain a links element; one without it aborts reading with
   * BadPackageDefException.
   */
  private void readApplicationDefs(Element elem, PlugIn plugIn) throws BadPackageDefException
  {
    if (null == elem)
    {
      return;
    }

    NodeList appElements = elem.getElementsByTagName("application");

    for (int i = 0; i < appElements.getLength(); i++)
    {
      Element appElem = (Element) appElements.item(i);
      String appHandle = appElem.getAttribute("handle");
      String appTypeString = appElem.getAttribute("type");
      String appName = appElem.getAttribute("name");
      boolean useSsl = Boolean.valueOf(appElem.getAttribute("use-ssl")).booleanValue();
      boolean canAllowGuest = Boolean.valueOf(appElem.getAttribute("can-allow-guest")).booleanValue();
      boolean appIsSysTool = Boolean.valueOf(appElem.getAttribute("is-sys-tool")).booleanValue();
      boolean appIsCourseTool = Boolean.valueOf(appElem.getAttribute("is-course-tool")).booleanValue();
      boolean appIsOrgTool = Boolean.valueOf(appElem.getAttribute("is-org-tool")).booleanValue();
      boolean appIsGroupTool = Boolean.valueOf(appElem.getAttribute("is-group-tool")).booleanValue();
      boolean disableTools = Boolean.valueOf(appElem.getAttribute("disable-tools")).booleanValue();

      Element iconElement = XmlUtil.getFirstNamedElement(appElem, "icons");
      final String smallIcon;
      final String largeIcon;
      final String treeIcon;
      if (null != iconElement)
      {
        smallIcon = XmlUtil.getValueElementValue(iconElement, "small");
        largeIcon = XmlUtil.getValueElementValue(iconElement, "large");
        treeIcon = XmlUtil.getValueElementValue(iconElement, "tree");
      }
      else
      {
        smallIcon = null;
        largeIcon = null;
        treeIcon = null;
      }

      // An explicit type replaces the older per-flag tool attributes; any non-empty value other
      // than course, course_only or system is SHARED.
      final Type appType;
      if (StringUtil.notEmpty(appTypeString))
      {
        if ("course".equalsIgnoreCase(appTypeString))
        {
          appType = Type.COURSE;
        }
        else if ("course_only".equalsIgnoreCase(appTypeString))
        {
          appType = Type.COURSE_ONLY;
        }
        else if ("system".equalsIgnoreCase(appTypeString))
        {
          appType = Type.SYSTEM;
        }
        else// any other type, known or not, is treated as SHARED
        {
          appType = Type.SHARED;
        }
      }
      else
      {
        appType = null;
      }

      final NavigationApplication app = new NavigationApplication();
      // The application handle becomes "vendorId-handle", e.g. "acme-tool", so handles of
      // different vendors stay apart.
      app.setApplication(plugIn.getVendorId() + "-" + appHandle);
      app.setName(appName);
      app.setLabel(appName);
      if (StringUtil.notEmpty(smallIcon))
      {
        app.setSmallIcon(PlugInUtil.getUri(plugIn, smallIcon));
      }
      if (StringUtil.notEmpty(largeIcon))
      {
        app.setLargeIcon(PlugInUtil.getUri(plugIn, largeIcon));
      }
      if (StringUtil.notEmpty(treeIcon))
      {
        app.setTreeIcon(PlugInUtil.getUri(plugIn, treeIcon));
      }
      // Backwards compatibility:
      if (null != appType)
      {
        app.setType(appType);
      }
      else
      {
        app.setIsSystemTool(appIsSysTool);
        app.setIsCourseTool(appIsCourseTool);
        app.setIsOrgTool(appIsOrgTool);
        app.setIsGroupTool(appIsGroupTool);
        // disabled at the enterprise level by default:
        PlugIn existing = _pinMgr.getPlugIn(plugIn.getVendorId(), plugIn.getHandle());
        // Tools start disabled only for a first install that asks for it; an upgrade keeps the
        // masks already stored for the application.
        if (null == existing && disableTools)
        {
          if (appIsSysTool || appIsCourseTool || appIsOrgTool || appIsGroupTool)
          {
            app.setIsEnabledMask(new Mask(32));
          }
        }
      }
      app.setCanAllowGuest(canAllowGuest);
      app.setUseSsl(useSsl);
      try
      {
        app.validate();
        _package.addApplication(app);
      }
      catch (final ValidationException ve)
      {
        // The links are still read for an application that failed validation; they refer to an
        // application that is never added.
        _manifestWarnings.addAll(ve.getWarnings());
        // proceed with attempt to add links (will do so under invalid foreign key
        // reference, but we have to try something...)
      }
      Element linkElements = XmlUtil.getFirstNamedElement(appElem, "links");
      if (null == linkElements)
      {
        throw new BadPackageDefException(_bundle.getString("manifest.error.app-def.links", plugIn.getUniqueHandle()));
      }
      readNavigationLinkDefs(linkElements, plugIn, app);
    }
  }

  private void readChannelDefs(Element elem)
  {
    if (null == elem)
    {
      return;
    }
    NodeList channelElements = elem.getElementsByTagName("rss-channel");
    Channel channel;
    for (int i = 0; i < channelElements.getLength(); i++)
    {
      Element element = (Element) channelElements.item(i);
      final String title = element.getAttribute("title");
      final String extRef = element.getAttribute("ext-ref");
      final String strUpdateFrequency = element.getAttribute("update-frequency");
      String dataUrl = XmlUtil.getElementValue(element, "data-url");
      String linkUrl = XmlUtil.getElementValue(element, "link-url");
      String imageUrl = XmlUtil.getElementValue(element, "image-url");

      channel = new Channel();
      channel.setTitle(URLUTF8Encoder.decode(title));
      channel.setExtRef(extRef);
      channel.setDataUrl(URLUTF8Encoder.decode(dataUrl));
      channel.setChannelUrl(URLUTF8Encoder.decode(linkUrl));
      channel.setImageUrl(URLUTF8Encoder.decode(imageUrl));
      if (null != strUpdateFrequency && !strUpdateFrequency.equals(""))
      {
        // A non-numeric update-frequency throws NumberFormatException, which aborts
        // readPackageDef.
        int updateFrequency = Integer.valueOf(strUpdateFrequency).intValue();
        channel.setUpdateFrequency(updateFrequency);
      }
      try
      {
        channel.validate();
        _package.addChannel(channel);
      }
      catch (final ValidationException ve)
      {
        // proceed to attempt to add next channel
        _manifestWarnings.addAll(ve.getWarnings());
      }
    }

  }

  private void readExtensionDefs(Element elem)
  {
    if (null == elem)
    {
      return;
    }
    NodeList extElements = elem.getElementsByTagName("definition");

    for (int i = 0; i < extElements.getLength(); i++)
    {
      Element element = (Element) extElements.item(i);
      readExtensions(element);
    }

  }

  private void readExtensions(Element elem)
  {
    if (null == elem)
    {
      return;
    }

    final ModuleXmlParser xmlHandler = new ModuleXmlParser();
    final ModuleTemplate moduleTemplate = xmlHandler.parseModule(elem);
    final String namespace = moduleTemplate.getNamespace();
    // A module without a namespace is skipped entirely, with no warning.
    if (StringUtil.isEmpty(namespace))
    {
      return;
    }
    for (ExtensionTemplate extTemplate : moduleTemplate.getExtensions())
    {
      try
      {
        // Gathers every missing field before throwing, so all problems with one extension are
        // reported together.
        final ValidationException ve = new ValidationException();
        if (StringUtil.isEmpty(extTemplate.getId()))
        {
          ve.addWarning(new ValidationWarning("Extension Id not provided."));
        }
        if (StringUtil.isEmpty(extTemplate.getClassName()))
        {
          ve.addWarning(new ValidationWarning("Extension class not provided."));
        }
        if (extTemplate instanceof ExtensionImplTemplate)
        {
          final ExtensionImplTemplate implTemplate = (ExtensionImplTemplate) extTemplate;
          if (StringUtil.isEmpty(implTemplate.getPoint()))
          {
            ve.addWarning(new ValidationWarning("Extension point not provided."));
          }
        }
        if (!ve.getWarnings().isEmpty())
        {
          throw ve;
        }
        _package.addExtensionDefinition(extTemplate);
      }
      catch (final ValidationException ve)
      {
        _manifestWarnings.addAll(ve.getWarnings());
      }
    }
  }
  
  private void readDataIntegrationHandlers(Element elem, PlugIn plugin)
  {
    if (null == elem)
    {
      return;
    }
    NodeList nodes = elem.getElementsByTagName("data-integration-handler");
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Element handlerElem = (Element) nodes.item(i);
      final String handlerName = XmlUtil.getValueElementValue(handlerElem, "name");
      final String handlerType = XmlUtil.getValueElementValue(handlerElem, "handle");
      final String createUrl = XmlUtil.getValueElementValue(handlerElem, "create-url");
      final String editUrl = XmlUtil.getValueElementValue(handlerElem, "edit-url");

      DataIntegrationHandler handler = new DataIntegrationHandler();
      handler.setName(handlerName);
      handler.setTypeHandle(handlerType);
      handler.setCreateURL(createUrl);
      handler.setEditURL(editUrl);
      handler.setPluginsId(plugin.getId());
      _package.addDataIntegrationHandler(handler);
      
      // get the custom links
      Element customLinks = XmlUtil.getFirstNamedElement(handlerElem, "links");
      List<DataIntegrationHandlerLink> links = this.readDataIntegrationHandlerLinks(customLinks, plugin);
      
      _package.addDataIntegrationHandlerLinks(handler, links);
    }
  }
  
  private List<DataIntegrationHandlerLink> readDataIntegrationHandlerLinks(Element links, PlugIn plugin)
  {
    // Null, not an empty list, tells later code that the handler has no custom links.
    if (null == links)
    {
      // no custom links
      return null;
    }
    
    List<DataIntegrationHandlerLink> customLinks = new ArrayList<DataIntegrationHandlerLink>();
    NodeList nodes = links.getElementsByTagName("link");
    for (int i = 0; i < nodes.getLength(); i++)
    {
      try
      {
        Element handlerElem = (Element) nodes.item(i);
        final String name = XmlUtil.getValueElementValue(handlerElem, "name");
        final String actionUrl = XmlUtil.getValueElementValue(handlerElem, "action-url");
        final String type = XmlUtil.getValueElementValue(handlerElem, "type");
        
        DataIntegrationHandlerLink link = new DataIntegrationHandlerLink();
        link.setName(name);
        link.setActionURL(actionUrl);
        // Display order is 1-based position among the link elements, counted before invalid links
        // are dropped, so gaps can appear.
        link.setDisplayOrder(i + 1);
        if (StringUtil.notEmpty(type))
        {
          try
          {
            // this will only work if type matches one of the values in the enumeration
            link.setType(DataIntegrationHandlerLink.Type.fromValue(type));
          }
          catch (EnumConstantNotPresentException e)
          {
            String handle = plugin.getUniqueHandle();
            ValidationException ve = new ValidationException();
            String error = _bundle.getString("manifest.error.dataintegration.link.type", type, handle);
            ve.addWarning(new ValidationWarning(error));
            throw ve;
          }
        }
        else
        {
          // assume Integration type if not set to any value
          link.setType(DataIntegrationHandlerLink.Type.Integration);
        }
        customLinks.add(link);
      }
      catch (final ValidationException ve)
      {
        _manifestWarnings.addAll(ve.getWarnings());
      }
    }
    
    return customLinks;
  }

  private void readModuleDefs(Element elem, PlugIn plugIn) throws ValidationException
  {
    if (null == elem)
    {
      return;
    }

    final boolean isEnterprisePortal = PortalConfig.isDynamicPortal();

    NodeList nodes = elem.getElementsByTagName("module");

    for (int i = 0; i < nodes.getLength(); i++)
    {
      Module module = new Module();
      Element moduleElement = (Element) nodes.item(i);
      final String moduleType = moduleElement.getAttribute("type");
      final String moduleTitle = moduleElement.getAttribute("title");
      boolean modTypeInstalled = false;
      // A module type counts as known if it is already installed or declared in this package.
      try
      {
        // Since Module Types are designed to be shared they may need to be installed prior to the module.
        // Therefore check to see if it's installed.
        _modTypeLoader.loadByExtRef(moduleType);
        modTypeInstalled = true;
      }
      catch (Exception e)
      {
        // ignore as modTypeInstalled will be false
      }

      if (!modTypeInstalled && !_modTypes.contains(moduleType))
      {
        Object[] args = { plugIn.getUniqueHandle(), URLUTF8Encoder.decode(moduleTitle), moduleType };
        final String errMsg = _bundle.getString("manifest.error.unknown.module-type", args);
        _manifestWarnings.add(new ValidationWarning(errMsg));
        // The first unknown module type stops reading further modules; the warning is already
        // recorded, and the exception aborts readPackageDef.
        throw new ValidationException();
      }
      module.setTitle(URLUTF8Encoder.decode(moduleTitle));
      module.setModuleTypeExtRef(moduleType);
      Element elModuleDesc = XmlUtil.getFirstNamedElement(moduleElement, "description");
      // A module without a description element fails here with a NullPointerException.
      final String moduleDescFmt = elModuleDesc.getAttribute("format");
      FormattedText.Type type;
      if (StringUtil.notEmpty(moduleDescFmt))
      {
        type = FormattedTextMapping.stringToType(moduleDescFmt);
      }
      else
      {
        // default to HTML when no format is given
        type = FormattedText.Type.HTML;
      }
      String moduleDesc = XmlUtil.getElementValue(moduleElement, "description");
      module.setDescription(new FormattedText(URLUTF8Encoder.decode(moduleDesc), type));
      final boolean isAdmin = Boolean.valueOf(moduleElement.getAttribute("isadmin")).booleanValue();
      module.setAdminInd(isAdmin);
      final String isAsync = moduleElement.getAttribute("isasync");
      // Async defaults to on; only "false", in any case, turns it off.
      final boolean isAsyncInd = !StringUtil.isEqualIgnoreCase("false", isAsync);
      module.setAsyncInd(isAsyncInd);
      final boolean hideTitle = Boolean.valueOf(moduleElement.getAttribute("hidetitle")).booleanValue();
      module.setHideTitleInd(hideTitle);
      final boolean isDeletable = Boolean.valueOf(moduleElement.getAttribute("isdeletable")).booleanValue();
      module.setDeletableInd(isDeletable);
      final boolean userAddable = Boolean.valueOf(moduleElement.getAttribute("useraddable")).booleanValue();
      module.setUserAddableInd(userAddable);
      final boolean availableCourse = Boolean.valueOf(moduleElement.getAttribute("isavailabletocourse"))
          .booleanValue();
      module.setAvailableCourseInd(availableCourse);

      final boolean availableOrg = Boolean.valueOf(moduleElement.getAttribute("isavailabletoorganization"))
          .booleanValue();
      module.setAvailableOrgInd(availableOrg);

      // installable on an enterprise portal, or when available to courses
      module.setInstallAvailable(isEnterprisePortal || availableCourse);
      module.setPlugInId(plugIn.getId());

      // Use the supplied external reference, or fall back to the title;
      String extRefSuffix = moduleElement.getAttribute("ext-ref");
      if (StringUtil.isEmpty(extRefSuffix))
        extRefSuffix = module.getTitle();
      // The ext-ref is "vendorId/suffix", e.g. "acme/news"; without an ext-ref attribute the
      // decoded title is the suffix.
      module.setExtRef(plugIn.getVendorId() + "/" + extRefSuffix);

      String strDetachable = moduleElement.getAttribute("isdetachable");
      if (null != strDetachable && !strDetachable.equals(""))
      {
        boolean isDetachable = Boolean.valueOf(strDetachable).booleanValue();
        module.setDetachableInd(isDetachable);
      }
      String strSortPriority = moduleElement.getAttribute("sort-priority");
      if (null != strSortPriority && !strSortPriority.equals(""))
      {
        // A non-numeric sort-priority throws NumberFormatException, which aborts readPackageDef.
        int sortPriority = Integer.valueOf(strSortPriority).intValue();
        module.setSortPriority(sortPriority);
      }

      // set extra info:
      Element extraInfoElement = XmlUtil.getFirstNamedElement(moduleElement, "ExtraInfo");
      PortalExtraInfo extraInfo = new PortalExtraInfo();
      extraInfo.setExtraInfo(ExtraInfo.fromElement(extraInfoElement));
      module.setPortalExtraInfo(extraInfo);

      // set moduleModuleGroups():
      Element moduleGroupsElem = XmlUtil.getFirstNamedElement(moduleElement, "module-groups");
      List<ModuleGroup> modGroups = new ArrayList<ModuleGroup>();
      if (null != moduleGroupsElem)
      {
        NodeList moduleGroupNodeList = moduleGroupsElem.getElementsByTagName("module-group");
        for (int j = 0; j < moduleGroupNodeList.getLength(); j++)
        {
          Element moduleGroupElem = (Element) moduleGroupNodeList.item(j);
          String moduleGroupKey = moduleGroupElem.getAttribute("id");
          if (null != moduleGroupKey && !moduleGroupKey.equals(""))
          {
            // Unknown module group ids are skipped silently; a module with no resolved groups is
            // later persisted disabled.
            ModuleGroup modGrp = _moduleGroupMap.fromReference(moduleGroupKey);
            if (null != modGrp)
            {
              modGroups.add(modGrp);
            }
          }
        }
      }

      _package.addModule(module);
      _package.addModuleGroupsToModule(module, modGroups);
    }
  }

  /**
   * Set names of report packages contained in this plugin
   * 
   * @param elem
   *          the "reports" element of the manifest
   */
  private void readReports(Element elem)
  {
    if (null == elem)
    {
      return;
    }

    NodeList nodes = elem.getElementsByTagName("report-package");

    for (int i = 0; i < nodes.getLength(); i++)
    {
      Element element = (Element) nodes.item(i);
      String reportName = element.getAttribute("file-name");
      _package.addReportPackageFileName(reportName);
    }
  }

  /**
   * Set directories containing database schema elements for this plugin
   * 
   * @param elem
   *          the "schema-dirs" element of the manifest
   */
  private void readSchemaDirs(Element elem)
  {
    if (null == elem)
    {
      return;
    }

    NodeList nodes = elem.getElementsByTagName("schema-dir");

    for (int i = 0; i < nodes.getLength(); i++)
    {
      Element element = (Element) nodes.item(i);
      final String schemaDirName = element.getAttribute("dir-name");
      final String databaseName = element.getAttribute("database");
      SchemaDatabase database = null;
      if (StringUtil.isEmpty(databaseName))
      {
        // Default will cause the schema to be run against the production database
        database = SchemaDatabase.Default;
      }
      else
      {
        try
        {
          // The database name is lowered before lookup, so it is matched without case.
          database = SchemaDatabase.getFromExternal(databaseName.toLowerCase());
        }
        catch (final EnumConstantNotPresentException ecnpe)
        {
          // let any failure to install the PlugIn be a hint that something may be wrong
          Object[] args = { databaseName, Arrays.asList(SchemaDatabase.values()).toString() };
          // An unknown database leaves database null, and the directory is still recorded under
          // that null key.
          final String errMsg = _bundle.getString("manifest.error.unknown.database", args);
          _manifestWarnings.add(new ValidationWarning(errMsg));
        }
      }
      _package.addSchemaDir(database, schemaDirName);
      checkPrefixedSchema(schemaDirName);
      // Set for any schema-dir element, even when its database is unknown.
      _schemaIncluded = true;
    }
  }

  /** check if schema is preixed. if it isnt, then add a warning. */
  private void checkPrefixedSchema(String schemaDirName)
  {
    // Only unsigned packages have to prefix their schema objects, and only when a zip is open to
    // read from.
    if (isUnsigned() && null != _zip)
    {
      String path = String.format("%s/%s/%s/%s", "WEB-INF", "schema", schemaDirName, "schema.xml");
      ZipEntry entry = _zip.getEntry(path);
      if (null == entry)
      {
        // check to see if it exists in the 8x location
        path = String.format("%s/%s/%s", "schema", schemaDirName, "schema.xml");
        entry = _zip.getEntry(path);
      }

      if (null != entry)
      {
        // parse schema.xml and parse the tables names against PlugIn Vendor ID
        SchemaXmlParser schemaParser = new SchemaXmlParser(new DbSchemaStringLogger());
        try
        {
          // Names are compared with the lowercased vendor id, so vendor "Acme" needs names
          // starting with "acme".
          String vendorId = _package.getPlugIn().getVendorId().toLowerCase();
          SchemaDefinition schemaDef = schemaParser.parse(new ZipFileEntry(_zip, path));
          boolean isPrefixed = true;
          for (TableDefinition table : schemaDef.getTableDefinitions())
          {
            // A table without the prefix is flagged; only prefixed tables have their constraints
            // and indexes checked.
            if (!table.getTableName().startsWith(vendorId))
            {
              isPrefixed = false;
            }
            else
            {
              for (ColumnDefinition column : table.getColumnDefinitions())
              {
                CheckValueConstraint cvc = column.getCheckValueConstraint();
                if (null != cvc && StringUtil.notEmpty(cvc.getConstraintName())
                    && !cvc.getConstraintName().startsWith(vendorId))
                {
                  isPrefixed = false;
                }
              }
              PrimaryKeyConstraint pk = table.getPrimaryKeyConstraint();
              if (null != pk && StringUtil.notEmpty(pk.getConstraintName())
                  && !pk.getConstraintName().startsWith(vendorId))
              {
                isPrefixed = false;
              }
              for (ForeignKeyConstraint fk : table.getForeignKeyConstraints())
              {
                if (StringUtil.notEmpty(fk.getConstraintName()) && !fk.getConstraintName().startsWith(vendorId))
                {
                  isPrefixed = false;
                }
              }
              for (IndexDefinition idx : table.getIndexDefinitions())
              {
                if (StringUtil.notEmpty(idx.getIndexName()) && !idx.getIndexName().startsWith(vendorId))
                {
                  isPrefixed = false;
                }
              }
              for (UniqueConstraint uc : table.getUniqueConstraints())
              {
                if (StringUtil.notEmpty(uc.getConstraintName()) && !uc.getConstraintName().startsWith(vendorId))
                {
                  isPrefixed = false;
                }
              }
            }
          }
          if (!isPrefixed)
          {
            final String errMsg = _bundle.getString("manifest.error.database.prefix");
            _manifestWarnings.add(new ValidationWarning(errMsg));
          }
        }
        catch (final Exception e)
        {
          // if you can't parse the schema.xml file, then definitely fail installation
          final String errMsg = _bundle.getString("manifest.error.database.schema.syntax");
          _manifestWarnings.add(new ValidationWarning(errMsg));
        }

      }

    }
  }

  /**
   * Read ContentHandler definitions.
   * 
   * @param handlersElement
   *          The element describing the handlers in the xml.
   * @param plugIn
   *          The PlugIn representing this package that the content handlers should be associated with.
   */
  private void readContentHandlerDefs(Element handlersElement, PlugIn plugIn)
  {
    if (null == handlersElement)
    {
      return;
    }

    NodeList handlerList = handlersElement.getElementsByTagName("content-handler");
    Element handlerElem;
    ContentHandler contentHandler;
    for (int i = 0; i < handlerList.getLength(); i++)
    {
      handlerElem = (Element) handlerList.item(i);
      String handlerName = XmlUtil.getValueElementValue(handlerElem, "name");
      String handlerHandle = XmlUtil.getValueElementValue(handlerElem, "handle");
      String handlerApplication = XmlUtil.getValueElementValue(handlerElem, "application");
      // An empty application element is stored as null, which skips the application reference
      // check later.
      if (StringUtil.isEmpty(handlerApplication))
      {
        handlerApplication = null;
      }

      final Element actionsElem = XmlUtil.getFirstNamedElement(handlerElem, "http-actions");
      final String actionCreate = XmlUtil.getValueElementValue(actionsElem, "create");
      final String actionModify = XmlUtil.getValueElementValue(actionsElem, "modify");
      final String actionRemove = XmlUtil.getValueElementValue(actionsElem, "remove");
      final String actionView = XmlUtil.getValueElementValue(actionsElem, "view");
      final String actionCPView = XmlUtil.getValueElementValue(actionsElem, "cpview");
      // only permit this value to be false when it's specifically "false":
      final String actionCanCopy = XmlUtil.getValueElementValue(actionsElem, "can-copy");
      // can-copy defaults to true; only "false", in any case, disables copying.
      final boolean canCopy = !"false".equalsIgnoreCase(actionCanCopy);

      final Element typesElem = XmlUtil.getFirstNamedElement(handlerElem, "types");
      final List<ValidationWarning> chWarnings = new ArrayList<ValidationWarning>();
      final List<ContentHandlerType> handlerTypes = readContentHandlerTypes(typesElem, chWarnings);

      final Element iconsElem = XmlUtil.getFirstNamedElement(handlerElem, "icons");
      final String iconList;
      final String iconToolbar;
      if (null != iconsElem)
      {
        iconList = XmlUtil.getValueElementValue(iconsElem, "listitem");
        iconToolbar = XmlUtil.getValueElementValue(iconsElem, "toolbar");
      }
      else
      {
        iconList = null;
        iconToolbar = null;
      }
      contentHandler = new ContentHandler();
      contentHandler.setName(handlerName);
      contentHandler.setHandle(handlerHandle);
      contentHandler.setAvailable(false);
      contentHandler.canCopy(canCopy);
      final String cookedView;
      if (StringUtil.notEmpty(actionView))
      {
        cookedView = PlugInUtil.getUri(plugIn, actionView);
      }
      else
      {
        // View may be adequately handled via the Type, most handlers probably won't need this now:
        cookedView = null;
      }
      final String cookedCPView;
      if (StringUtil.notEmpty(actionCPView))
      {
        cookedCPView = PlugInUtil.getUri(plugIn, actionCPView);
      }
      else
      {
        // View may be adequately handled via the Type, most handlers probably won't need this now:
        cookedCPView = null;
      }
      String cookedIconList = null;
      if (StringUtil.notEmpty(iconList))
      {
        cookedIconList = PlugInUtil.getUri(plugIn, iconList);
      }
      String cookedIconToolbar = null;
      if (StringUtil.notEmpty(iconToolbar))
      {
        cookedIconToolbar = PlugInUtil.getUri(plugIn, iconToolbar);
      }
      // synchronize:
      if (null == cookedIconList)
      {
        cookedIconList = cookedIconToolbar;
      }
      else if (null == cookedIconToolbar)
      {
        cookedIconToolbar = cookedIconList;
      }
      // Create, modify and remove are always resolved, even when the manifest leaves them out.
      final String cookedCreate = PlugInUtil.getUri(plugIn, actionCreate);
      final String cookedModify = PlugInUtil.getUri(plugIn, actionModify);
      final String cookedRemove = PlugInUtil.getUri(plugIn, actionRemove);
      // Every action URL gets the course and content id placeholders appended.
      contentHandler.setHttpActionCreate(formatContentHref(cookedCreate));
      contentHandler.setHttpActionModify(formatContentHref(cookedModify));
      contentHandler.setHttpActionRemove(formatContentHref(cookedRemove));
      contentHandler.setHttpActionView(formatContentHref(cookedView));
      contentHandler.setHttpActionCpView(formatContentHref(cookedCPView));
      contentHandler.setIconList(cookedIconList);
      contentHandler.setIconToolbar(cookedIconToolbar);
      contentHandler.setTypes(handlerTypes);
      contentHandler.setApplication(handlerApplication);
      contentHandler.validate();
      chWarnings.addAll(contentHandler.getValidationWarnings());
      if (chWarnings.isEmpty())
      {
        _package.addContentHandler(contentHandler);
      }
      else
      {
        _manifestWarnings.addAll(chWarnings);
      }
    }
  }
  
  private void readScoreProviderDefs(Element handlersElement, PlugIn plugIn)
  {
    if (null == handlersElement)
    {
      return;
    }
  
    NodeList scoreProviderList = handlersElement.getElementsByTagName("score-provider");
    Element scoreProviderElem;
    ScoreProvider scoreProvider;
    for (int i = 0; i < scoreProviderList.getLength(); i++)
    {
      scoreProviderElem = (Element) scoreProviderList.item(i);
      String scoreProviderName = XmlUtil.getValueElementValue(scoreProviderElem, "name");
      String scoreProviderHandle = XmlUtil.getValueElementValue(scoreProviderElem, "handle");
      String scoreProviderGradeAction = XmlUtil.getValueElementValue(scoreProviderElem, "grade-action");
      String scoreProviderReviewAction = XmlUtil.getValueElementValue(scoreProviderElem, "review-action");
      boolean allowMultiple = Boolean.valueOf(XmlUtil.getValueElementValue(scoreProviderElem, "allow-multiple"));
      boolean attemptBased = Boolean.valueOf(XmlUtil.getValueElementValue(scoreProviderElem, "attempt-based"));
      String allowAttemptGradingStr = XmlUtil.getValueElementValue(scoreProviderElem, "allow-attempt-grading");
      // Attempt grading defaults to true when the element is missing or empty.
      boolean allowAttemptGrading = 
          StringUtil.isEmpty(allowAttemptGradingStr) ? true : Boolean.valueOf(allowAttemptGradingStr);
      
      scoreProvider = new ScoreProvider();
      scoreProvider.setName(scoreProviderName);
      scoreProvider.setHandle(scoreProviderHandle);
      if (StringUtil.notEmpty(scoreProviderGradeAction))
      {
        scoreProvider.setGradeAction(PlugInUtil.getUri(plugIn, scoreProviderGradeAction));
      }
      if (StringUtil.notEmpty(scoreProviderReviewAction))
      {
        scoreProvider.setReviewAction(PlugInUtil.getUri(plugIn, scoreProviderReviewAction));
      }
      scoreProvider.setAllowAttemptGrading(allowAttemptGrading);
      scoreProvider.setAllowMultiple(allowMultiple);
      scoreProvider.setAttemptBased(attemptBased);
      
      // Any constraint violation drops the provider and records one warning per violation.
      ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(scoreProvider);
      if (null != violations && violations.length != 0) {
        for (ConstraintViolation violation : violations) {
          _manifestWarnings.add(new ValidationWarning(violation.getLocalizedMessage()));
        }
      }  else {
        _package.addScoreProvider(scoreProvider);
      }
    }
  }

  /**
   * Read the ContentHandlerTypes defined for this ContentHandler
   * 
   * @param typesElem
   *          The parent element containing the types
   * @param chWarnings
   *          receives the warnings for invalid types
   * @return The list of valid ContentHandlerTypes read from the package definition
   */
  private List<ContentHandlerType> readContentHandlerTypes(Element typesElem, List<ValidationWarning> chWarnings)
  {
    final List<ContentHandlerType> result = new ArrayList<ContentHandlerType>();
    if (null != typesElem)
    {
      final NodeList typeList = typesElem.getElementsByTagName("type");

      for (int i = 0; i < typeList.getLength(); i++)
      {
        final Element typeElem = (Element) typeList.item(i);
        String handlerCreateText = XmlUtil.getValueElementValue(typeElem, "create-text");
        if (StringUtil.isEmpty(handlerCreateText))
        {
          handlerCreateText = CreateText.none.name();
        }
        final String handlerAction = XmlUtil.getValueElementValue(typeElem, "action-type");
        ActionType actionType = null;
        try
        {
          // A missing or unknown action type leaves actionType null; ActionType.valueOf throws for
          // both.
          actionType = ActionType.valueOf(handlerAction);
        }
        catch (final Exception e)
        {
          final String errorMsg = _bundle.getString("content.warning.handle");
          final String constrMsg = _bundle.getString("content.warning.type.action", handlerAction);
          chWarnings.add(new ValidationWarning(errorMsg, constrMsg));

        }

        CreateText createText = null;
        try
        {
          // An empty create text defaults to "none"; other values must match a CreateText constant
          // exactly.
          createText = CreateText.valueOf(handlerCreateText);
        }
        catch (final Exception e)
        {
          final String errorMsg = _bundle.getString("content.warning.handle");
          final String constrMsg = _bundle.getString("content.warning.type.createText", handlerCreateText);
          chWarnings.add(new ValidationWarning(errorMsg, constrMsg));
        }
        // A type is kept only when both values are valid; its warnings still stop the whole
        // handler from being added.
        if (null != actionType && null != createText)
        {
          result.add(new ContentHandlerType(actionType, createText));
        }

      }
    }

    // default type when none are defined or valid
    if (result.isEmpty())
    {
      final ContentHandlerType type = new ContentHandlerType(ActionType.collaborate, CreateText.none);
      result.add(type);
    }
    return result;
  }

  /**
   * Reads contributed NavigationItem definitions.
   * 
   * @param linksElem the element which represents all navigation items
   * @param plugin the owner plugin
   * @param app the application owner of the items
   */
  private void readNavigationLinkDefs(Element linksElem, PlugIn plugin, NavigationApplication app)
  {
    
    if (null == linksElem)
    {
      return;
    }
    NodeList linksList = linksElem.getElementsByTagName("link");
    
    NodeList children = linksElem.getChildNodes();
    // Counts element children so a non-link element among the links can be reported;
    // getElementsByTagName also finds nested links, which changes the count the other way.
    int realChildren = 0;
    for (int rc = 0; rc < children.getLength(); rc++)
    {
      Node child = children.item(rc);
      if (null != child)
      {
        if (child.getNodeType() ==  Node.ELEMENT_NODE)
        {
          realChildren++;
        }
      }
    }
    
    final int links = linksList.getLength();
    if (links != realChildren)
    {
      final String msg = _bundle.getString("navigation.message.invalid.links", String.valueOf(links), String.valueOf(realChildren));
      final String constraint = _bundle.getString("navigation.warning.invalid.links");
      _manifestWarnings.add(new ValidationWarning(msg, constraint));
    }
    
    // tool and communication links sharing the same href are only registered once
    final Map<String, NavigationItem> communicationAndTools = new HashMap<String, NavigationItem>();
    for (int i = 0; i < linksList.getLength(); i++)
    {
      final Element linkElem = (Element) linksList.item(i);
      final String linkType = XmlUtil.getValueElementValue(linkElem, "type");
      final String name = XmlUtil.getValueElementValue(linkElem, "name");
      final String description = XmlUtil.getValueElementValue(linkElem, "description");
      final String forcedEntitlementUid = XmlUtil.getValueElementValue(linkElem, "entitlement-uid");
      final Element iconsElem = XmlUtil.getFirstNamedElement(linkElem, "icons");
      final String iconList;
      if (null != iconsElem)
      {
        iconList = XmlUtil.getValueElementValue(iconsElem, "listitem");
      }
      else
      {
        iconList = null;
      }
      String href = XmlUtil.getValueElementValue(linkElem, "url");
      String family = null;
      String subGroup = null;
      String entitlementUid = null;
      NavigationType navType;
      NavigationItem.ComponentType componentType = null;
      Mask mask;
      // for Plugins, we may have links that should always be part of the Tools area,
      // but these links may be implemented in different ways:
      if ("course_tool".equals(linkType))
      {
        family = "0";
        subGroup = NavigationItemSubgroup.CourseCpCourseTools.getSubgroup();
        navType = NavigationType.COURSE;
        componentType = ComponentType.CP_ENTRY;
        entitlementUid = CourseEntitlement.VIEW_COURSE_CONTROL_PANEL.getEntitlementUid();
        // Mask 3 is used for course-level links and mask 1 for system-level ones in this method.
        mask = new Mask(3);
        href = formatCourseHref(href);
      }
      else if ("system_tool".equals(linkType) || "cs_system_tool".equals(linkType)
          || "system_security_tool".equals(linkType) || "security_content_filter".equals(linkType))
      {
        family = "admin_main";
        navType = NavigationType.SYSTEM;
        componentType = ComponentType.ADMIN_ENTRY;
        mask = new Mask(1);
        if ("cs_system_tool".equals(linkType))
        {
          subGroup = NavigationItemSubgroup.AdminContentSystem.getSubgroup();
          // they need the content system 'admin' entitlement for anything in this subgroup:
          entitlementUid = "bbcms.admin.VIEW";
        }
        else if ("system_security_tool".equals(linkType) && _isSigned)
        {
          subGroup = NavigationItemSubgroup.AdminSecurity.getSubgroup();
          entitlementUid = "system.plugin-tools.VIEW";
        }
        else if ("security_content_filter".equals(linkType) && _isSigned)
        {
          family = "security_content_filters";
          subGroup = "";
          entitlementUid = "system.plugin-tools.VIEW";
        }
        else
        {
          // spray everything into Admin Tools and Utilities:
          subGroup = NavigationItemSubgroup.AdminToolsAndUtilities.getSubgroup();
          entitlementUid = "system.plugin-tools.VIEW";
        }
      }
      else if ("user_tool".equals(linkType))
      {
        family = "0";
        subGroup = "";
        navType = NavigationType.SYSTEM;
        componentType = ComponentType.SYSTEM_ENTRY;
        mask = new Mask(1);
        entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
      }
      else if ("tool".equals(linkType))
      {
        href = formatCourseHref(href);
        // A duplicate href is skipped before any item is built, so its position number is left
        // unused.
        if (StringUtil.notEmpty(href) && communicationAndTools.containsKey(href))
        {
          // a link with this href is already registered
          continue;
        }
        family = "course_tools_area";
        subGroup = "";
        navType = NavigationType.COURSE;
        componentType = ComponentType.COURSE_ENTRY;
        mask = new Mask(3);
        entitlementUid = "course.tools.VIEW";
      }
      else if ("communication".equals(linkType))
      {
        href = formatCourseHref(href);
        if (StringUtil.notEmpty(href) && communicationAndTools.containsKey(href))
        {
          // a link with this href is already registered
          continue;
        }
        family = "course_tools_area";
        subGroup = "";
        navType = NavigationType.COURSE;
        componentType = ComponentType.COURSE_ENTRY;
        mask = new Mask(3);
        entitlementUid = "course.tools.VIEW";
      }
      else if ("group_tool".equals(linkType))
      {
        family = "agroup";
        subGroup = "";
        navType = NavigationType.GROUP;
        componentType = ComponentType.CHILD; // enum doesn't have GROUP_ENTRY
        href = formatGroupHref(href);
        mask = new Mask(3);
        entitlementUid = "course.VIEW";
      }
      else if ("cs_action".equals(linkType))
      {
        family = "cs_action";
        subGroup = "";
        navType = NavigationType.SYSTEM;
        componentType = ComponentType.NONE;
        mask = new Mask(1);
        entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
      }
      else if ("cs_tool".equals(linkType))
      {
        family = "cs_tools";
        subGroup = "";
        navType = NavigationType.SYSTEM;
        componentType = ComponentType.NONE;
        mask = new Mask(1);
        entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
      }
      else if ("cs_modify_file".equals(linkType))
      {
        family = linkType;
        subGroup = "";
        navType = NavigationType.SYSTEM;
        componentType = ComponentType.NONE;
        mask = new Mask(1);
        entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
      }
      else if ("cs_modify_folder".equals(linkType))
      {
        family = linkType;
        subGroup = "";
        navType = NavigationType.SYSTEM;
        componentType = ComponentType.NONE;
        mask = new Mask(1);
        entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
      }
      else if ("cs_manage_portfolio".equals(linkType))
      {
        family = linkType;
        subGroup = "";
        navType = NavigationType.SYSTEM;
        componentType = ComponentType.NONE;
        mask = new Mask(1);
        entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
      }
      else if ("cs_my_portfolios".equals(linkType))
      {
        family = linkType;
        subGroup = "";
        navType = NavigationType.SYSTEM;
        componentType = ComponentType.NONE;
        mask = new Mask(1);
        entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
      }
      else if ("user_list_context_menu".equals(linkType))
      {
        family = "list_users";
        subGroup = "";
        navType = NavigationType.SYSTEM;
        componentType = ComponentType.MENU_ITEM;
        mask = new Mask(1);
        entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;

      }
      else if ("nav_handle_param".equals(linkType))
      {
        // navhandle associates the link with an existing navigation item
        family = XmlUtil.getValueElementValue(linkElem, "navhandle");
        if (StringUtil.isEmpty(family))
        {
          // failure scenario - stop processing links
          final String errMsg = _bundle.getString("navigation.handle.required.message", linkType);
          final String constraint = _bundle.getString("navigation.warning.handle");
          _manifestWarnings.add(new ValidationWarning(errMsg, constraint));
          // A missing or unknown navhandle stops processing this links element: later links in it
          // are not read.
          return;
        }
        else
        {
          NavigationItem navItem = loadNavigationItem(family);
          if (null == navItem)
          {
            final String errMsg = _bundle.getString("navigation.handle.invalid", family);
            final String constraint = _bundle.getString("navigation.warning.handle");
            _manifestWarnings.add(new ValidationWarning(errMsg, constraint));
            return;
          }
          // take the settings of the referenced item, then override the component type
          mask = navItem.getIsEnabledMask();
          entitlementUid = navItem.getEntitlementUid();
          navType = navItem.getNavigationType();
          subGroup = "";

          String navComponentType = XmlUtil.getValueElementValue(linkElem, "component");
          if ("context".equalsIgnoreCase(navComponentType))
          {
            componentType = ComponentType.MENU_ITEM;
          }
          else if ("admin".equalsIgnoreCase(navComponentType))
          {
            componentType = ComponentType.ADMIN_ENTRY;
          }
          else if (null == navComponentType || "".equalsIgnoreCase(navComponentType.trim()))
          {
            componentType = ComponentType.NONE;
          }
          else
          {
            // default
            try
            {
              componentType = ComponentType.fromExternalString(navComponentType);
            }
            catch (Exception e)
            {
              // will be treated as unknown state:
              componentType = ComponentType.NONE;
            }
          }
        }
      }
      else if ("course_list_context_menu".equals(linkType))
      {
        family = "list_courses";
        subGroup = "";
        navType = NavigationType.SYSTEM;
        componentType = ComponentType.MENU_ITEM;
        mask = new Mask(3);
        entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
      }
      else if ("user_in_course_context_menu".equals(linkType))
      {
        family = "cp_list_modify_users";
        subGroup = "";
        navType = NavigationType.COURSE;
        componentType = ComponentType.MENU_ITEM;
        mask = new Mask(3);
        entitlementUid = "course.VIEW";
      }
      else if ("gradebook_extension".equals(linkType))
      {
        family = "cp_gradebook";
        subGroup = "";
        navType = NavigationType.COURSE;
        componentType = ComponentType.MENU_ITEM;
        mask = new Mask(3);
        entitlementUid = "course.VIEW";
      }
      // any link type starting with VtbeMashup will go here and be represented as a link on Org or Course control
      // panel, whichever they specify with "_sys".
      else if (null != linkType && linkType.startsWith(NavigationItemSubgroup.VtbeMashup.getSubgroup()))
      {
        family = "0";
        subGroup = NavigationItemSubgroup.VtbeMashup.getSubgroup();
        componentType = ComponentType.MENU_ITEM;
        if (linkType.endsWith(STR_VTBE_MASHUP_SYS))
        {
          navType = NavigationType.SYSTEM;
          mask = new Mask(1);
        }
        else
        {
          navType = NavigationType.COURSE;
          mask = new Mask(3);
        }
        if (linkType.contains(STR_VTBE_MASHUP_PRIVILEGED))
        {
          entitlementUid = "content.trustedcontent.MODIFY";
        }
        else
        {
          entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
        }
      }
      else if (NavigationItemSubgroup.ItemAnalysis.getSubgroup().equals(linkType))
        {
        family = "0";
        subGroup = NavigationItemSubgroup.ItemAnalysis.getSubgroup();
        navType = NavigationType.COURSE;
        componentType = ComponentType.MENU_ITEM;
        mask = new Mask(3);
        entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
      }
      else
      {
        // unknown link type: log a warning and continue (non fatal)
        final String errMsg = _bundle.getString("navigation.message.invalid", name, linkType);
        final String constrMsg = _bundle.getString("navigation.warning.link");
        LogService svc = LogServiceFactory.getInstance();
        svc.logWarning(String.format("%s - %s. %s", _handle, errMsg, constrMsg));
        // let whatever is found prior to this one be saved and continue
        continue;
      }
      if (StringUtil.notEmpty(forcedEntitlementUid))
      {
        // Override general behavior with value from manifest
        entitlementUid = forcedEntitlementUid;
      }
      final String specifiedHandle = XmlUtil.getValueElementValue(linkElem, "handle");
      // A link without its own handle gets its 1-based position, e.g. the third link in
      // application "acme-tool" becomes "acme-tool-nav-3".
      final String handle = String.format("%s-nav-%s", app.getApplication(), StringUtil
          .notEmpty(specifiedHandle) ? specifiedHandle : String.valueOf(i + 1));
      // A manifest subgroup is used only where the link type left the subgroup empty.
      if (StringUtil.isEmpty(subGroup))
      {
        // Unless we have explicitly set a subgroup according to link type, treat 
        // specified subgroup as informative only
        String specifiedSubgroup = XmlUtil.getValueElementValue(linkElem, "subgroup");
        if (StringUtil.notEmpty(specifiedSubgroup))
        {
          subGroup = specifiedSubgroup;
        }
      }
      final NavigationItem navigationItem = new NavigationItem();
      navigationItem.setInternalHandle(handle);
      navigationItem.setLabel(name);
      navigationItem.setApplication(app.getApplication());
      navigationItem.setFamily(family);
      navigationItem.setSubGroup(subGroup);
      navigationItem.setDescription(description);
      navigationItem.setNavigationType(navType);

      navigationItem.setComponentType(componentType);
      navigationItem.setIsEnabledMask(mask);

      navigationItem.setEntitlementUid(entitlementUid);
      final String cookedHref;
      // javascript: hrefs are kept as written; all others are resolved against the plugin.
      if (StringUtil.notEmpty(href) && href.toLowerCase().startsWith("javascript:"))
      {
        cookedHref = href;
      }
      else
      {
        cookedHref = PlugInUtil.getUri(plugin, href);
      }
      final String cookedSrc;
      if (StringUtil.notEmpty(iconList))
      {
        cookedSrc = PlugInUtil.getUri(plugin, iconList);
      }
      else
      {
        cookedSrc = null;
      }

      navigationItem.setHref(cookedHref);
      navigationItem.setSrc(cookedSrc);

      try
      {
        navigationItem.validate();
        _package.addNavigationLink(navigationItem);
        // remember course tool links to avoid duplicating Tool links:
        if (StringUtil.notEmpty(href) && "course_tools_area".equals(family))
        {
          communicationAndTools.put(href, navigationItem);
        }
      }
      catch (final ValidationException ve)
      {
        _manifestWarnings.addAll(ve.getWarnings());
      }

    }
  }

  /**
   * Look for a NavigationItem by internal handle. We need to look in the current PackagedDef first, because that's
   * where we'll place any communication links we are installing, and if there is a duplicate just move on there.
   * Failing that, we can blindly look in the database.
   * 
   * @param internalHandle
   *          the intnal handle of the desired NavigaitonItem
   * @return a NavigationItem, or null
   */
  private NavigationItem loadNavigationItem(String internalHandle)
  {
    // search packagedef first:
    for (final NavigationItem navItem : _package.getNavigationLinks())
    {
      if (navItem.getInternalHandle().equals(internalHandle))
      {
        return navItem;
      }
    }
    // search database after
    try
    {
      NavigationItemDbLoader loader = (NavigationItemDbLoader) BbPersistenceManager.getInstance(_vi).getLoader(
          "NavigationItemDbLoader");
      return loader.loadByInternalHandle(internalHandle);
    }
    catch (final KeyNotFoundException e)
    {
      // A handle that is not found gives null, which the caller turns into a warning; any other
      // failure is rethrown unchecked.
      return null;
    }
    catch (final Exception e)
    {
      throw new RuntimeException(e);
    }

  }

  /**
   * Converts the orig url to one that can be invoked from the Course or Org site, or through context menus.
   * 
   * @param orig
   *          the original URL, to which the course id parameter is appended
   * @return a String representing a converted URL
   */
  public static String formatCourseHref(String orig)
  {
    // Appends the course id placeholder, which is replaced with the course key when the link is
    // used.
    return UrlUtil.appendQueryParamStringToUrl(orig, STR_CRS_LINK_PARAMS);
  }

  /**
   * This method adds a key=value pair that will result in a substitution of the pk string for a course content object.
   * 
   * @param orig
   *          the original URL
   * @return a String representing the updated URL
   */
  public static String formatContentHref(String orig)
  {
    return UrlUtil.appendQueryParamStringToUrl(orig, STR_CONTENT_PARAMS);
  }

  /**
   * This method adds a key=value pair that will result in a substitution of the pk string for a course group object.
   * 
   * @param orig
   *          the original URL
   * @return a String representing the updated URL
   */
  public static String formatGroupHref(String orig)
  {
    return UrlUtil.appendQueryParamStringToUrl(orig, STR_GRP_LINK_PARAMS);
  }

  /**
   * A list of warnings generated during package installation.
   */
  public List<ValidationWarning> getWarnings()
  {
    // Returns the live list, so callers see warnings added during installation as well.
    return _manifestWarnings;
  }

  /**
   * Install the WAR file for this package. This is the webapp tree located inside this package.
   * 
   * @param ignoreErrors
   *          if true, ZipResult errors will be ignored
   * @throws IOException
   *           if a file problem occurs during the install
   */
  private void installWebApp(boolean ignoreErrors) throws IOException
  {
    PlugIn plugIn = _package.getPlugIn();
    File pluginDir = _pinMgr.getPlugInDir(plugIn, _vi);
    // Check to see if the folder name has the wrong case and
    // rename it to the correct case if necessary.
    FileUtilEx.renameToProperCase(pluginDir);
    File webAppLoc = _pinMgr.getWebAppLocation(plugIn, _vi);
    // The old webapp is deleted before extracting, so files dropped from the new package do not
    // remain.
    FileUtil.delete(webAppLoc);
    // Extracts plugin
    ZipResult result = ZipUtil.Default.unzip(_zipLocation, webAppLoc);
    // extraction errors are tolerated when ignoreErrors is set
    if (result.hasErrors() && !ignoreErrors)
    {
      throw new IOException("Error extracting plugin from " + _zipLocation + " -- see log file for details");
    }
    // Only signed packages keep a copy of the package file in the plugin directory, moved to the
    // war file location.
    if (!isUnsigned())
    {
      // Copies plugin war or zip back to the plugin folder replacing the jar name during deployment
      FileUtil.copyFile(_zipLocation, pluginDir);
      File copiedWar = new File(pluginDir, _zipLocation.getName());
      File targetFile = _pinMgr.getWarFile(plugIn, _vi);
      FileUtil.moveFile(copiedWar, targetFile);
    }
  }

  private void installWebApp() throws IOException
  {
    installWebApp(false);
  }

  /**
   * Inner class to do all of the work that needs to be run with elevated privileges.
   * 
   */
  private class InstallAction implements PrivilegedExceptionAction<Object>
  {
    private static final String WEB_INF_DIR_NAME = "WEB-INF";
    private static final String REPORTS_DIR_NAME = "reports";
    private final PlugIn _installing;
    private final PlugIn _existing;
    private final boolean _duringInstaller;
    /**
     * False only for a same-version reinstall; the transaction then skips rewriting the plugin's
     * components.
     */
    private boolean _isNewerVersion = true;
    private boolean _unzipOnly;

    private InstallAction(PlugIn installing, PlugIn existing, boolean duringInstaller, boolean unzipOnly)
    {
      _installing = installing;
      _existing = existing;
      _duringInstaller = duringInstaller;
      _unzipOnly = unzipOnly;
    }

    @Override
    public Object run() throws Exception
    {
      try
      {

        // for VTBE we need the ability to just unzip:
        if (_unzipOnly)
        {
          // Unzip-only ignores extraction errors and skips all registration and database work.
          installWebApp(true);
          return null;
        }
        BbPersistenceManager bbpm = BbPersistenceManager.getInstance(_vi);
        PlugInDbPersister pip = (PlugInDbPersister) bbpm.getPersister("PlugInDbPersister");
        PlugIn.Status successfulStatus = null;
        PlugIn.Status existingStatus = null; // may be null
        if (null != _existing)
        {
          existingStatus = _existing.getStatus();
          boolean isSameVersion;
          if (existingStatus == PlugIn.Status.CORRUPT)
          {
            // a corrupt PlugIn is always reinstalled
            isSameVersion = false;
          }
          else
          {
            isSameVersion = _existing.getVersion().compare(_installing.getVersion()) == 0;
          }
          successfulStatus = existingStatus;
          // Reuses the existing id so the update replaces the stored plugin instead of adding a
          // second one.
          _installing.setId(_existing.getId());
          // check dependencies
          verifyDependencies(_installing);
          // TODO find out why and when corrupt should ever enter into the picture
          if (!(existingStatus == PlugIn.Status.INACTIVE || existingStatus == PlugIn.Status.CORRUPT))
          {
            _pinMgr.deactivatePlugIn(_installing.getId());
            if (!_duringInstaller)
            {
              // Give the container some time to undeploy the webapp.
              try
              {
                Thread.sleep(_pinMgr.getUndeployDelay());
              }
              catch (InterruptedException e)
              {
                LogServiceFactory.getInstance().logDebug("Interrupted", e);
              }
            }
            // Recorded as inactive so the status restore at the end sees the change from the
            // original status.
            existingStatus = PlugIn.Status.INACTIVE;
          }
          if (isSameVersion)
          {
            _isNewerVersion = false;
            // Keep the existing handle, version, etc. so that the value is not duplicated in the db.
            _installing.setHandle(_existing.getHandle());
            _installing.setVersion(_existing.getVersion());
            _installing.setDeployType(_existing.getDeployType());
          }
          else
          {
            // Clear cached data for update:
            _pinMgr.clearForUpdate(_existing.getId());
          }
        }
        else
        {
          successfulStatus = PlugIn.Status.DEFAULT;
        }
        if (successfulStatus == PlugIn.Status.CORRUPT)
        {
          // never persist corrupt, so default to install default
          successfulStatus = PlugIn.Status.DEFAULT;
        }
        // The plugin is first stored as corrupt; if anything below fails, this status stays and
        // marks the plugin for cleanup.
        _installing.setStatus(PlugIn.Status.CORRUPT);
        // Persist a preliminary status of corrupt, so a failure below leaves the PlugIn marked corrupt.
        pip.persist(_installing);
        _pinMgr.invalidateCaches(_installing);
        // Files are extracted before the database transaction, schema update and reports, which
        // read them from the webapp location.
        installWebApp();
        ConnectionManager connectionManager = BbDatabase.getInstance(_vi).getConnectionManager();
        connectionManager.performTransaction(new PackageInstallTransaction());
        File webAppLoc = _pinMgr.getWebAppLocation(_package.getPlugIn(), _vi);
        updateSchema(webAppLoc);
        _pinMgr.reInit();
        processReports(webAppLoc);
        // If the existing plugin was running and had a status of e.g. available, then return
        // plugin to available state.
        if (null != existingStatus && successfulStatus != existingStatus)
        {
          if (successfulStatus == PlugIn.Status.AVAILABLE)
          {
            _pinMgr.enablePlugIn(_installing.getId());
          }
          else if (successfulStatus == PlugIn.Status.UNAVAILABLE)
          {
            _pinMgr.disablePlugIn(_installing.getId());
          }
          else
          {
            _pinMgr.deactivatePlugIn(_installing.getId());
          }
        }
        else
        {
          _installing.setStatus(successfulStatus);
          pip.persist(_installing);
          _pinMgr.invalidateCaches(_installing);
        }
        return null;
      }
      catch (PersistenceException e)
      {
        // Unwrapper:
        final Throwable nested = e.getCause();
        // If we failed because of a bad package def and not an underlying problem,
        if (null != nested && nested instanceof BadPackageDefException)
        {
          // A bad package definition is rethrown as itself so install() can report its message.
          throw (BadPackageDefException) nested;
        }
        final String handle = _installing.getUniqueHandle();
        LogServiceFactory.getInstance().logError("Error persisting plugin: " + handle, e);
        throw e;
      }

    }

    private void verifyDependencies(PlugIn plugin) throws DependencyException
    {
      Set<PlugIn> plugins = new HashSet<PlugIn>(_pinMgr.getPlugIns());
      // Remove old version of plugin to ensure proper version test:
      plugins.remove(plugin);
      plugins.add(plugin);
      SimpleDependencySorter<PlugIn> sorter = new SimpleDependencySorter<PlugIn>();
      // sorting fails on cycles in the dependency graph and on missing or incompatible dependencies
      sorter.sort(plugins);
    }

    /**
     * Process report definitions contained in this PlugIn
     * 
     * @param webAppLoc
     *          the webapp location of the PlugIn
     * @throws ImportValidationException
     */
    private void processReports(File webAppLoc) throws ImportValidationException
    {

      File webinfDir = new File(webAppLoc, WEB_INF_DIR_NAME);
      File reportsLoc = new File(webinfDir, REPORTS_DIR_NAME);
      if (!reportsLoc.exists())
      {
        // this is the old 8x location for reports
        reportsLoc = new File(webAppLoc, REPORTS_DIR_NAME);
      }
      for (String report : _package.getReportPackageFileNames())
      {

        File reportLoc = new File(reportsLoc, report);
        ReportDefinitionPackageImporter importer = new ReportDefinitionPackageImporter(reportLoc);
        importer.setPluginId(_installing.getId());
        importer.execute();
      }
    }

    private void updateSchema(File webAppLoc) throws SQLException, ParserConfigurationException, SAXException,
        IOException, InitializationException
    {
      File schemaBaseDirLoc = _package.getSchemaBaseDir(webAppLoc);
      Map<SchemaDatabase, List<String>> schemaDirMap = _package.getSchemaDirs();
      for (final Entry<SchemaDatabase, List<String>> entry : schemaDirMap.entrySet())
      {
        List<File> schemaDirs = new ArrayList<File>();
        for (final String schemaDir : entry.getValue())
        {
          File schemaDirLoc = new File(schemaBaseDirLoc, schemaDir);
          schemaDirs.add(schemaDirLoc);
        }
        // update logic can be different based on the type of database
        DbSchemaUpdater updater = null;
        switch (entry.getKey())
        {
          case Stats:
            updater = DbSchemaUpdaterFactory.getStatsInstance(schemaDirs);
            break;
          case Default:
            updater = DbSchemaUpdaterFactory.getInstance(schemaDirs);
            break;
          // A null key, left by an unknown database name, lands here; its directories are only
          // logged.
          default:
            break;
        }
        if (null != updater)
        {
          updater.setLogger(new PlugInLoggerImpl());
          updater.update();
        }
        else
        {
          LogService svc = LogServiceFactory.getInstance();
          svc.logInfo("No database instance found for schema directory " + schemaDirs);
        }
      }
    }

    /**
     * Handles database record updates associated with the new package
     */
    private class PackageInstallTransaction extends DatabaseTransaction
    {
      private final PlugInDbPersister _pip = PlugInDbPersister.Default.getInstance();
      private final ContentHandlerDbPersister _chp = ContentHandlerDbPersister.Default.getInstance();

      private final NavigationApplicationDbPersister _appPersister = NavigationApplicationDbPersister.Default
          .getInstance();

      private final NavigationApplicationDbLoader _appLoader = NavigationApplicationDbLoader.Default.getInstance();
      private final NavigationItemDbPersister _navPersister = NavigationItemDbPersister.Default.getInstance();
      private final NavigationItemDbLoader _navLoader = NavigationItemDbLoader.Default.getInstance();
      private final EntitlementDbLoader _entitlementLoader = EntitlementDbLoader.Default.getInstance();
      private final EntitlementDbPersister _entitlementPersister = EntitlementDbPersister.Default.getInstance();

      private final CourseRoleEntitlementDbLoader _ceLoader = CourseRoleEntitlementDbLoader.Default.getInstance();
      private final CourseRoleEntitlementDbPersister _cePersister = CourseRoleEntitlementDbPersister.Default
          .getInstance();

      private final SystemRoleEntitlementDbLoader _seLoader = SystemRoleEntitlementDbLoader.Default.getInstance();
      private final SystemRoleEntitlementDbPersister _sePersister = SystemRoleEntitlementDbPersister.Default
          .getInstance();

      private final ModuleTypeDbPersister _mtp = ModuleTypeDbPersister.Default.getInstance();
      private final ModuleTypeDbLoader _mtl = ModuleTypeDbLoader.Default.getInstance();
      private final ChannelDbLoader _channelLoader = ChannelDbLoader.Default.getInstance();
      private final ChannelDbPersister _channelPersister = ChannelDbPersister.Default.getInstance();
      private final ModuleDbLoader _ml = ModuleDbLoader.Default.getInstance();
      private final ModuleDbPersister _mp = ModuleDbPersister.Default.getInstance();
      private final ModuleModuleGroupDbPersister _modModGroupPersister = ModuleModuleGroupDbPersister.Default
          .getInstance();
      private final ModuleModuleGroupDbLoader _modModGroupLoader = ModuleModuleGroupDbLoader.Default.getInstance();
      
      private final DataIntegrationHandlerManager _dataIntegrationHandlerManager = DataIntegrationHandlerManagerFactory.getInstance();

      public PackageInstallTransaction() throws PersistenceException
      {
        super("PackageInstallTransaction");
      }

      @Override
      public void run(Connection conn) throws PersistenceException
      {
        try
        {
          // On a same-version reinstall nothing in the database is changed; components are kept as
          // stored.
          if (_isNewerVersion)
          {
            // persist all now if it's a new version:
            _pip.persist(_installing, conn);
            // Every update runs even when an earlier one found components, because |= does not
            // short-circuit.
            boolean hasComponents = false;
            hasComponents |= updateEntitlements(conn);
            hasComponents |= updateScoreProviders();
            hasComponents |= updateNavApps(conn);
            hasComponents |= updateContentHandlers(conn);
            hasComponents |= updateNavItems(conn);
            hasComponents |= updateModuleTypes(conn);
            hasComponents |= updateChannels(conn);
            hasComponents |= updateModules(conn);
            hasComponents |= updateDataIntegrationHandlers();
            hasComponents |= updateWebServiceEntitlements();
            // Schema directories count as a component even though the schema is updated outside
            // this transaction.
            hasComponents |= !_package.getSchemaDirs().isEmpty();
            if (!hasComponents)
            {
              // warn that the PlugIn contributes no components
              String warning = _bundle.getString("plugin.warning.no.components");
              _manifestWarnings.add(new ValidationWarning(warning, ""));
            }
          }
        }
        catch (PersistenceException e)
        {
          final String handle = _installing.getUniqueHandle();
          throw new PersistenceException("Error persisting plugin: " + handle, e);
        }
        catch (Exception e)
        {
          final String handle = _installing.getUniqueHandle();
          throw new PersistenceException("Error persisting plugin: " + handle, e);
        }
      }
      
      private boolean updateDataIntegrationHandlers()
      {
        
        // delete all old Data Integration Handlers and thier links
        if (null != _existing)
        {
          // Handlers are deleted and recreated on every upgrade; their ids and links are not kept.
          _dataIntegrationHandlerManager.deleteHandlersByPluginId(_existing.getId());
        }
        
        // now update with current
        for (DataIntegrationHandler handler : _package.getDataIntegrationHandlers())
        {
          handler.setPluginsId(_installing.getId());
          List<DataIntegrationHandlerLink> customLinks = _package.getDataIntegrationHandlerLinks(handler);
          _dataIntegrationHandlerManager.saveHandlerAndCustomLinks(handler, customLinks);
        }
        
        return !_package.getDataIntegrationHandlers().isEmpty();
      }

      private boolean updateContentHandlers(Connection conn) throws PersistenceException, ValidationException
      {
        List<ContentHandler> packageHandlers = _package.getContentHandlers();
        List<ContentHandler> oldHandlers = new ArrayList<ContentHandler>();
        if (null != _existing)
        {
          for (ContentHandler ch : _pinMgr.getContentHandlers())
          {
            if (ch.getPlugInId().equals(_existing.getId()))
            {
              // Handlers removed from the package are deleted; kept ones are matched by handle so
              // their id and state survive.
              if (null == findContentHandler(packageHandlers, ch))
              {
                _chp.deleteById(ch.getId(), conn);
              }
              else
              {
                oldHandlers.add(ch);
              }
            }
          }
        }
        for (ContentHandler ch : packageHandlers)
        {
          if (null != _existing)
          {
            ContentHandler oldHandler = findContentHandler(oldHandlers, ch);
            if (null != oldHandler)
            {
              ch.setId(oldHandler.getId());
              // Availability and enabled state carry over from the installed handler instead of
              // the new defaults.
              ch.setAvailable(oldHandler.isAvailable());
              ch.setEnabledState(oldHandler.getEnabledState());
            }
          }
          ch.setPlugInId(_installing.getId());
          _chp.persist(ch, conn);
        }
        return !packageHandlers.isEmpty();
      }

      /**
       * Finds the content handler in haystack with the same handle as needle, or null.
       */
      private ContentHandler findContentHandler(List<ContentHandler> haystack, ContentHandler needle)
      {
        for (ContentHandler ch : haystack)
        {
          if (ch.getHandle().equals(needle.getHandle()))
          {
            return ch;
          }
        }
        return null;
      }

      private boolean updateScoreProviders() throws PersistenceRuntimeException
      {
        ScoreProviderDAO dao = ScoreProviderDAO.get();
        // Providers without a plugin whose handle matches are adopted by reusing their id; others
        // get no id.
        List<ScoreProvider> noPluginScoreProviders = dao.getAllWithNullPluginId();
        Map<String, Id> handleToPk1Map = new HashMap<String, Id>(noPluginScoreProviders.size());
        
        for (ScoreProvider sp : noPluginScoreProviders) {
          handleToPk1Map.put(sp.getHandle(), sp.getId());
        }
        
        for (ScoreProvider scoreProvider : _package.getScoreProviders()) {
          scoreProvider.setPluginId(_installing.getId());
          // A handle with no match gives a null id.
          scoreProvider.setId(handleToPk1Map.get(scoreProvider.getHandle()));
          dao.persist(scoreProvider);
        }
        return !_package.getScoreProviders().isEmpty();
      }

      private boolean updateNavApps(Connection conn) throws ValidationException, PersistenceException
      {
        List<NavigationApplication> packageNavApps = _package.getApplications();
        List<NavigationApplication> oldNavApps = new ArrayList<NavigationApplication>();
        if (null != _existing)
        {
          oldNavApps.addAll(_appLoader.loadByPluginId(_existing.getId(), conn));
          // remove old, that we will not need:
          for (final NavigationApplication oldNavApp : oldNavApps)
          {
            // Applications are matched by "vendor-handle"; ones no longer declared are deleted.
            if (null == findNavApp(packageNavApps, oldNavApp))
            {
              _appPersister.deleteById(oldNavApp.getId(), conn);
            }
          }
        }
        for (final NavigationApplication app : packageNavApps)
        {
          app.setPlugInId(_installing.getId());
          if (null != _existing)
          {
            NavigationApplication oldNavApp = findNavApp(oldNavApps, app);
            if (null != oldNavApp)
            {
              // Masks and enabled states carry over so settings made in the installed plugin
              // survive the upgrade.
              app.setId(oldNavApp.getId());
              app.setIsEnabledMask(oldNavApp.getIsEnabledMask());
              app.setAllowGuestMask(oldNavApp.getAllowGuestMask());
              app.setAllowObserverMask(oldNavApp.getAllowObserverMask());
              app.setCourseEnabledState(oldNavApp.getCourseEnabledState());
              app.setOrgEnabledState(oldNavApp.getOrgEnabledState());
            }
          }
          _appPersister.persist(app, conn);
        }
        return !packageNavApps.isEmpty();
      }

      /**
       * Finds the application in haystack with the same application handle as needle, or null.
       */
      private NavigationApplication findNavApp(List<NavigationApplication> haystack, NavigationApplication needle)
      {
        for (final NavigationApplication app : haystack)
        {
          // TODO eventually could do a more robust check so that the same application can't be reused against
          // different owners.
          if (app.getApplication().equals(needle.getApplication()))
          {
            return app;
          }
        }
        return null;
      }

      private boolean updateNavItems(Connection conn) throws ValidationException, PersistenceException
      {
        List<NavigationItem> packageNavItems = _package.getNavigationLinks();
        List<NavigationItem> oldNavItems = new ArrayList<NavigationItem>();
        if (null != _existing)
        {
          List<NavigationApplication> apps = _appLoader.loadByPluginId(_existing.getId(), conn);
          for (NavigationApplication app : apps)
          {
            oldNavItems.addAll(_navLoader.loadByApplication(app.getApplication(), conn));
          }
          // remove old, that we will not need:
          for (final NavigationItem oldNavItem : oldNavItems)
          {
            if (null == findNavItem(packageNavItems, oldNavItem))
            {
              _navPersister.deleteById(oldNavItem.getId(), conn);
            }
          }
        }
        // Tracks the highest number used per base handle so several new items in one upgrade get
        // different numbers.
        Map<String, Integer> maxIndices = new HashMap<String, Integer>();
        for (final NavigationItem ni : _package.getNavigationLinks())
        {
          if (null != _existing)
          {
            NavigationItem oldNavItem = findNavItem(oldNavItems, ni);
            if (null != oldNavItem)
            {
              // copy old properties
              ni.setId(oldNavItem.getId());
              // The stored handle is kept, which may differ from the new position-based one.
              ni.setInternalHandle(oldNavItem.getInternalHandle());
              ni.setIsEnabledMask(oldNavItem.getIsEnabledMask());
              ni.setIsVisible(oldNavItem.getIsVisible());
              ni.setLaunchInd(oldNavItem.getLaunchInd());
            }
            else if (!oldNavItems.isEmpty())
            {
              // give a new numbered item a number past those already in use
              String replacementHandle = checkForDuplicateNavItemName(oldNavItems, maxIndices, ni);
              if (null != replacementHandle)
              {
                ni.setInternalHandle(
                    replacementHandle);
              }
            }
          }
          _navPersister.persist(ni, conn);
        }
        return !_package.getNavigationLinks().isEmpty();
      }

      private String checkForDuplicateNavItemName(List<NavigationItem> oldNavItems, Map<String, Integer> maxIndices,
          NavigationItem ni)
      {
        Matcher matcher = NUMBERED_NAV_ITEM_SECTION_PATTERN.matcher(ni.getInternalHandle());
        if (matcher.matches())
        {
          String baseNavItemName = matcher.group(1);
          // The stored handles are scanned only the first time a base is seen; later calls
          // continue from the cached maximum.
          int maxIndex = (null == maxIndices.get(baseNavItemName)) ? -1 : maxIndices.get(baseNavItemName);
          if (maxIndex == -1)
          {
            // The base is put into the pattern as is, so regex characters in an application handle
            // would be read as regex syntax.
            Pattern navItemNumberPattern = Pattern.compile(baseNavItemName + "-nav-(\\d+$)");
            for (NavigationItem item : oldNavItems)
            {
              Matcher navItemNumberPatternMatcher = navItemNumberPattern.matcher(item.getInternalHandle());
              if (navItemNumberPatternMatcher.matches())
              {
                maxIndex = Math.max(maxIndex, Integer.parseInt(navItemNumberPatternMatcher.group(1)));
              }
            }
          }
          // If no stored handle shares the base, the handle stays unchanged; e.g. stored
          // "acme-tool-nav-2" and "-nav-5" turn a new "acme-tool-nav-3" into "acme-tool-nav-6".
          if (maxIndex > -1)
          {
            maxIndex++;
            maxIndices.put(baseNavItemName, maxIndex);
            return baseNavItemName + "-nav-" + maxIndex;
          }
        }
        return null;
      }

      /**
       * Finds the navigation item in haystack matching needle, or null.
       */
      private NavigationItem findNavItem(List<NavigationItem> haystack, NavigationItem needle)
      {
        // Position-based handles such as "x-nav-3" cannot identify a link because they shift when
        // links are reordered, so only explicit handles match by equality.
        final boolean defaultHandle = needle.getInternalHandle().matches(".*-nav-\\d+$");
        for (final NavigationItem ni : haystack)
        {
          final boolean handlesEqual = ni.getInternalHandle().equals(needle.getInternalHandle());
          if (handlesEqual && !defaultHandle)
          {
            return ni;
          }
          // otherwise match on family, component type, navigation type and label
          if (ni.getFamily().equals(needle.getFamily()) && ni.getComponentType() == needle.getComponentType()
              && ni.getNavigationType() == needle.getNavigationType())
          {
            if (ni.getPersistentLabel().equals(needle.getPersistentLabel()))
            {
              return ni;
            }
          }
        }
        return null;
      }

      private boolean updateEntitlements(Connection conn) throws ValidationException, PersistenceException
      {
        // remove entitlements no longer in the package and persist the new ones
        List<Entitlement> packageEntitlements = _package.getEntitlements();
        // Loads by the new plugin's id, which equals the existing id on upgrade, so stale
        // entitlements are removed.
        Entitlements preExistingEntitlements = _entitlementLoader.loadByPlugInId(_installing.getId());
        Iterator<Entitlement> entitlementsItr = preExistingEntitlements.iterator();

        while (entitlementsItr.hasNext())
        {
          Entitlement e = entitlementsItr.next();
          if (!packageEntitlements.contains(e))
          {
            _entitlementPersister.deleteById(e.getId(), conn);
          }
        }

        for (Entitlement e : packageEntitlements)
        {
          // Only entitlements not in the database at all are created; an existing uid, even one
          // owned elsewhere, is left as it is.
          Entitlement preExistingEntitlement = _entitlementLoader.loadByEntitlementUid(e.getEntitlementUid());
          if (null == preExistingEntitlement)
          {
            e.setPlugInId(_installing.getId());
            _entitlementPersister.persist(e, conn);
            final String template = _package.getEntitlementTemplate(e.getEntitlementUid());
            // The new entitlement is granted to every course and system role that holds the
            // template entitlement.
            if (StringUtil.notEmpty(template))
            {
              List<RoleEntitlement> courseRoles = _ceLoader.loadByEntitlementId(template, conn);
              for (RoleEntitlement oldRoleEnt : courseRoles)
              {
                RoleEntitlement newRoleEnt = new RoleEntitlement(e.getEntitlementUid());
                newRoleEnt.setRoleIdentifier(oldRoleEnt.getRoleIdentifier());
                _cePersister.persist(newRoleEnt, conn);
              }
              List<RoleEntitlement> sysRoles = _seLoader.loadByEntitlementId(template, conn);

              for (RoleEntitlement oldRoleEnt : sysRoles)
              {
                RoleEntitlement newRoleEnt = new RoleEntitlement(e.getEntitlementUid());
                newRoleEnt.setRoleIdentifier(oldRoleEnt.getRoleIdentifier());
                _sePersister.persist(newRoleEnt, conn);
              }
            }
          }

        }
        return !packageEntitlements.isEmpty();
      }

      private boolean updateChannels(Connection conn) throws ValidationException, PersistenceException
      {
        for (Channel channel : _package.getChannels())
        {
          try
          {
            // A channel is stored only when loading by ext-ref throws; existing channels are never
            // updated.
            _channelLoader.heavyLoadByExtRef(channel.getExtRef());
          }
          catch (PersistenceException pe)
          {
            channel.setPlugInId(_installing.getId());
            _channelPersister.persist(channel, conn);
          }
        }
        return !_package.getChannels().isEmpty();
      }

      private boolean updateModuleTypes(Connection conn) throws KeyNotFoundException, PersistenceException,
          ValidationException
      {
        List<ModuleType> packageModuleTypes = _package.getModuleTypes();
        List<ModuleType> oldModuleTypes = new ArrayList<ModuleType>();
        if (null != _existing)
        {
          oldModuleTypes.addAll(_mtl.loadByPluginId(_existing.getId(), conn));
          for (final ModuleType oldModuleType : oldModuleTypes)
          {
            if (null == findModuleType(packageModuleTypes, oldModuleType))
            {
              _mtp.deleteById(oldModuleType.getId(), conn);
            }
          }
        }
        for (ModuleType type : packageModuleTypes)
        {
          type.setPlugInId(_installing.getId());
          if (null != _existing)
          {
            ModuleType oldMt = findModuleType(oldModuleTypes, type);
            if (null != oldMt)
            {
              // Enabled state carries over for matched types; new types use their defaults.
              type.setId(oldMt.getId());
              // preserve state across changes
              type.setEnabledInd(oldMt.getEnabledInd());
            }
          }
          _mtp.persist(type, conn);
        }
        return !packageModuleTypes.isEmpty();
      }

      /**
       * Finds the module type in haystack with the same ext-ref as needle, or null.
       */
      private ModuleType findModuleType(List<ModuleType> haystack, ModuleType needle)
      {
        for (ModuleType m : haystack)
        {
          if (m.getExtRef().equals(needle.getExtRef()))
          {
            return m;
          }
        }
        return null;
      }

      private boolean updateModules(Connection conn) throws KeyNotFoundException, PersistenceException,
          ValidationException
      {
        List<Module> packageModules = _package.getModules();
        List<Module> oldModules = new ArrayList<Module>();
        if (null != _existing)
        {
          oldModules.addAll(_ml.loadHeavyByPluginId(_existing.getId(), conn));
          for (final Module oldModule : oldModules)
          {
            if (null == findModule(packageModules, oldModule))
            {
              // Modules whose ext-ref equals their own pk1 are user created and kept even when the
              // package drops them.
              if (!isUserCreatedModule(oldModule))
              {
                _mp.deleteById(oldModule.getId());
              }
            }
          }
        }
        for (final Module module : packageModules)
        {
          module.setPlugInId(_installing.getId());
          // this is the driver for whether a user may see the module:
          final boolean moduleAvailable = !_package.getModuleGroups(module).isEmpty();
          module.setEnabledInd(moduleAvailable);
          if (null != _existing)
          {
            Module oldM = findModule(oldModules, module);
            if (null != oldM)
            {
              module.setId(oldM.getId());
              // preserve state across change:
              module.setEnabledInd(oldM.getEnabledInd() && moduleAvailable);
              if (null != module.getPortalExtraInfo() && null != oldM.getPortalExtraInfo())
              {
                module.getPortalExtraInfo().setId(oldM.getPortalExtraInfo().getId());
              }
              // if no module groups currently requested will be persisted, then we don't want existing
              // module modulegroups with this module:
              if (!moduleAvailable)
              {
                // Without requested groups, the module's stored group links are removed.
                _modModGroupPersister.deleteByModuleId(module.getId());
              }
            }
          }
          // Registered before group links are added, since those links need the module's id.
          _pinMgr.registerModule(module, conn);
          // create the missing ModuleModuleGroups
          for (final ModuleGroup mg : _package.getModuleGroups(module))
          {
            ModuleModuleGroup existingMmg;
            try
            {
              existingMmg = _modModGroupLoader.loadByModuleIdAndModuleGroupId(module.getId(), mg.getId());
            }
            catch (PersistenceException e)
            {
              // suppress any logging
              existingMmg = null;
            }
            if (null == existingMmg)
            {
              ModuleModuleGroup mmg = new ModuleModuleGroup();
              mmg.setModuleId(module.getId());
              mmg.setModuleGroupId(mg.getId());
              _modModGroupPersister.persist(mmg, conn);
            }
          }
        }
        return !packageModules.isEmpty();
      }

      /**
       * Answer true if the module's ext-ref is its own pk1, which marks a user-created module.
       */
      private boolean isUserCreatedModule(Module module)
      {
        return module.getExtRef().equals(IdWrapper.getPk1AsString(module.getId()));
      }

      /**
       * Finds the module in haystack matching needle by ext-ref, then by title and type, or null.
       */
      private Module findModule(List<Module> haystack, Module needle)
      {
        // The primary way to match modules should be by extref:
        for (final Module m : haystack)
        {
          // Ext-ref is tried across the whole list first; title plus type is only a fallback.
          if (m.getExtRef().equals(needle.getExtRef()))
          {
            return m;
          }
        }
        // the secondary way to match modules is by name + type
        for (final Module m : haystack)
        {
          if (m.getPersistentTitle().equals(needle.getPersistentTitle())
              && m.getModuleTypeExtRef().equals(needle.getModuleTypeExtRef()))
          {
            return m;
          }
        }
        return null;
      }
      
      /**
       * Updates wsTool entitlements
       * 
       * @throws PersistenceException
       */
      private boolean updateWebServiceEntitlements() throws PersistenceException {
        WsToolEntitlementsDAO wstDao = WsToolEntitlementsDAO.get();
        
        if (null != _existing) {
          // Tool entitlements are replaced on each upgrade, not merged.
          wstDao.deleteAllForPlugin(_existing.getId(), UsageType.Tool);
        }
        
        for (String entitlementUid : _package.getRequiredToolEntitlements()) {
          WsToolEntitlements ent = new WsToolEntitlements();
          ent.setEntitlementUid(entitlementUid);
          ent.setPluginId(_installing.getId());
          ent.setUsage(UsageType.Tool);
          wstDao.persist(ent);
        }
        return !_package.getRequiredToolEntitlements().isEmpty();
      }

    }
  }

  /**
   * Answer true if this plugin has webservice jars and they have been installed
   * 
   * @return <code>true</code> if this plugin contains webservice jars, and they have been installed.
   */
  public boolean isWebservicesIncluded()
  {
    return _webservicesIncluded;
  }

  /**
   * Answer true if this plugin has database schema elements and they have been installed
   * 
   * @return <code>true</code> if the schema for this plugin has been installed
   */
  public boolean isSchemaIncluded()
  {
    return _schemaIncluded;
  }

  /**
   * @return true if the PackageInstaller is created for installing and the package is unsigned, false otherwise
   */
  public boolean isUnsigned()
  {
    // Signed packages, and any installer in ReadOnly mode, answer false.
    return InstallerMode.Install.equals(_mode) && !_isSigned;
  }
}
