package blackboard.platform.plugin;

import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.platform.dataintegration.framework.DataIntegrationHandler;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerLink;
import blackboard.platform.extension.source.ExtensionTemplate;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.security.Entitlement;
import blackboard.portal.data.Channel;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Everything a Building Block package defines, as read from its manifest: the plug-in itself, its
 * tools, content handlers, entitlements, portal modules and channels, extensions, schema folders
 * and requirements.
 */
public class PackageDef
{
  /** What to do when a required component (the content system) is missing. */
  public enum MissingRequirementAction
  {
    /**
     * DEFAULT is the starting value of the content system action, kept apart from an explicit FAIL
     * or WARN.
     */
    DEFAULT, FAIL, WARN
  }

  /** The database a schema folder is installed into. */
  public enum SchemaDatabase
  {
    /**
     * The external names are the lowercase strings "default" and "stats", not the constant names.
     */
    Default("default"), Stats("stats");

    private final String _external;

    private SchemaDatabase(String external)
    {
      _external = external;
    }

    public String getExternalName()
    {
      return _external;
    }

    /** @throws EnumConstantNotPresentException for an unknown name */
    public static SchemaDatabase getFromExternal(String name)
    {
      for (SchemaDatabase db : values())
      {
        // The match is exact and case-sensitive, so "Stats" or a null name falls through to the
        // exception.
        if (db._external.equals(name))
        {
          return db;
        }
      }
      throw new EnumConstantNotPresentException(SchemaDatabase.class, name);
    }
  }

  /** Folder of the web application that holds the schema folders. */
  public static final String SCHEMA_DIR = "WEB-INF/schema";

  private PlugIn _plugIn;
  /**
   * The getters below return these collections themselves, not copies, so callers see and can
   * change the stored contents.
   */
  private final List<VersionRange> _supportedVersions = new ArrayList<VersionRange>();
  private Version _requiredContentSystemVersion;
  private MissingRequirementAction _contentSystemMissingAction = MissingRequirementAction.DEFAULT;
  private final List<NavigationApplication> _applications = new ArrayList<NavigationApplication>();
  private final List<NavigationItem> _navigationLinks = new ArrayList<NavigationItem>();
  private final List<ContentHandler> _contentHandlers = new ArrayList<ContentHandler>();
  private final List<ScoreProvider> _scoreProviders = new ArrayList<ScoreProvider>();
  private final List<Entitlement> _entitlements = new ArrayList<Entitlement>();
  /**
   * Holds one template per entitlement; adding a second template for the same uid replaces the
   * first.
   */
  private final Map<String, String> _entitlementTemplates = new HashMap<String, String>();
  private final List<ModuleType> _moduleTypes = new ArrayList<ModuleType>();
  private final List<Module> _modules = new ArrayList<Module>();
  /**
   * Keyed by identity: a lookup needs the same Module instance that was added, not an equal one.
   */
  private final Map<Module, List<ModuleGroup>> _moduleGroups = new IdentityHashMap<Module, List<ModuleGroup>>();
  private final List<Channel> _channels = new ArrayList<Channel>();
  private final List<ExtensionTemplate> _extensionDefinitions = new ArrayList<ExtensionTemplate>();
  private final List<DataIntegrationHandler> _dataIntegrationHandlers = new ArrayList<DataIntegrationHandler>();
  /**
   * Keyed by identity, like the module groups: only the handler instance that was added finds its
   * links.
   */
  private final Map<DataIntegrationHandler, List<DataIntegrationHandlerLink>> _dataIntegrationHandlerLinks =
      new IdentityHashMap<DataIntegrationHandler, List<DataIntegrationHandlerLink>>();
  private final List<String> _reportPackageFileNames = new ArrayList<String>();
  /**
   * Keeps databases in the order of their first schema folder, and folders in the order added.
   */
  private final Map<SchemaDatabase, List<String>> _schemaDirs = new LinkedHashMap<SchemaDatabase, List<String>>();
  /**
   * These sets drop duplicates and keep manifest order.
   */
  private final Set<String> _requiredWebservices = new LinkedHashSet<String>();
  private final Set<String> _requiredToolEntitlements = new LinkedHashSet<String>();
  private final Set<String> _requiredTicketEntitlements = new LinkedHashSet<String>();

  public PlugIn getPlugIn() { return _plugIn; }
  public void setPlugIn(PlugIn plugIn) { _plugIn = plugIn; }

  public List<VersionRange> getSupportedVersions() { return _supportedVersions; }
  public void addSupportedVersion(VersionRange range) { _supportedVersions.add(range); }

  public Version getRequiredContentSystemVersion() { return _requiredContentSystemVersion; }
  public void setRequiredContentSystemVersion(Version version) { _requiredContentSystemVersion = version; }
  public MissingRequirementAction getContentSystemMissingAction() { return _contentSystemMissingAction; }
  public void setContentSystemMissingAction(MissingRequirementAction action) { _contentSystemMissingAction = action; }

  public List<NavigationApplication> getApplications() { return _applications; }
  public void addApplication(NavigationApplication app) { _applications.add(app); }
  public List<NavigationItem> getNavigationLinks() { return _navigationLinks; }
  public void addNavigationLink(NavigationItem item) { _navigationLinks.add(item); }
  public List<ContentHandler> getContentHandlers() { return _contentHandlers; }
  public void addContentHandler(ContentHandler handler) { _contentHandlers.add(handler); }
  public List<ScoreProvider> getScoreProviders() { return _scoreProviders; }
  public void addScoreProvider(ScoreProvider provider) { _scoreProviders.add(provider); }

  public List<Entitlement> getEntitlements() { return _entitlements; }
  public void addEntitlement(Entitlement entitlement) { _entitlements.add(entitlement); }

  /** Records that a new entitlement is granted to the roles that hold the template entitlement. */
  public void addEntitlementTemplate(String entitlementUid, String templateUid)
  {
    _entitlementTemplates.put(entitlementUid, templateUid);
  }

  /** @return the template entitlement of the entitlement, or null */
  public String getEntitlementTemplate(String entitlementUid) { return _entitlementTemplates.get(entitlementUid); }

  public List<ModuleType> getModuleTypes() { return _moduleTypes; }
  public void addModuleType(ModuleType type) { _moduleTypes.add(type); }
  public List<Module> getModules() { return _modules; }
  public void addModule(Module module) { _modules.add(module); }

  public void addModuleGroupsToModule(Module module, List<ModuleGroup> groups)
  {
    // Stores a copy, so later changes to the caller's list are not seen here.
    _moduleGroups.put(module, new ArrayList<ModuleGroup>(groups));
  }

  /** @return the module groups of the module (empty when none) */
  public List<ModuleGroup> getModuleGroups(Module module)
  {
    List<ModuleGroup> groups = _moduleGroups.get(module);
    // With no groups, the empty list returned is immutable. When groups exist, the stored list
    // itself is returned.
    return (groups == null) ? Collections.<ModuleGroup>emptyList() : groups;
  }

  public List<Channel> getChannels() { return _channels; }
  public void addChannel(Channel channel) { _channels.add(channel); }
  public List<ExtensionTemplate> getExtensionDefinitions() { return _extensionDefinitions; }
  public void addExtensionDefinition(ExtensionTemplate template) { _extensionDefinitions.add(template); }

  public List<DataIntegrationHandler> getDataIntegrationHandlers() { return _dataIntegrationHandlers; }
  public void addDataIntegrationHandler(DataIntegrationHandler handler) { _dataIntegrationHandlers.add(handler); }

  public void addDataIntegrationHandlerLinks(DataIntegrationHandler handler, List<DataIntegrationHandlerLink> links)
  {
    // Unlike the module groups, the list is stored as given, so later changes by the caller show
    // through.
    _dataIntegrationHandlerLinks.put(handler, links);
  }

  /** @return the custom links of the handler (empty when none) */
  public List<DataIntegrationHandlerLink> getDataIntegrationHandlerLinks(DataIntegrationHandler handler)
  {
    List<DataIntegrationHandlerLink> links = _dataIntegrationHandlerLinks.get(handler);
    // With no links, the empty list returned is immutable.
    return (links == null) ? Collections.<DataIntegrationHandlerLink>emptyList() : links;
  }

  public List<String> getReportPackageFileNames() { return _reportPackageFileNames; }
  public void addReportPackageFileName(String fileName) { _reportPackageFileNames.add(fileName); }

  public void addSchemaDir(SchemaDatabase database, String dirName)
  {
    List<String> dirs = _schemaDirs.get(database);
    // The list for a database is created with its first folder; the same folder name added twice
    // is kept twice.
    if (dirs == null)
    {
      dirs = new ArrayList<String>();
      _schemaDirs.put(database, dirs);
    }
    dirs.add(dirName);
  }

  public Map<SchemaDatabase, List<String>> getSchemaDirs() { return _schemaDirs; }

  public File getSchemaBaseDir(File webAppDir)
  {
    // Only resolves the path and does not check that it exists. For example, webAppDir /srv/app
    // gives /srv/app/WEB-INF/schema.
    return new File(webAppDir, SCHEMA_DIR);
  }

  /**
   * Reads the requirements under the plug-in element: "webservice" elements (name attribute) into
   * the required web services, and the "entitlement" elements (uid attribute) of
   * "tool-entitlements" and "ticket-entitlements".
   */
  public void parseRequiredWebservices(Element pinElem)
  {
    collect(pinElem, "webservices", "webservice", "name", _requiredWebservices);
    collect(pinElem, "tool-entitlements", "entitlement", "uid", _requiredToolEntitlements);
    collect(pinElem, "ticket-entitlements", "entitlement", "uid", _requiredTicketEntitlements);
  }

  private static void collect(Element root, String group, String item, String attr, Set<String> into)
  {
    // getElementsByTagName matches all descendants, not just direct children. Items under nested
    // or repeated groups are all collected, and the set drops repeats.
    NodeList groups = root.getElementsByTagName(group);
    for (int i = 0; i < groups.getLength(); i++)
    {
      NodeList items = ((Element) groups.item(i)).getElementsByTagName(item);
      for (int j = 0; j < items.getLength(); j++)
      {
        // DOM returns an empty string for a missing attribute. Blank values are skipped, and
        // trimming makes " a " and "a" the same entry.
        String value = ((Element) items.item(j)).getAttribute(attr);
        if (value != null && value.trim().length() > 0)
        {
          into.add(value.trim());
        }
      }
    }
  }

  public Set<String> getRequiredWebservices() { return _requiredWebservices; }
  public Set<String> getRequiredToolEntitlements() { return _requiredToolEntitlements; }
  public Set<String> getRequiredTicketEntitlements() { return _requiredTicketEntitlements; }
}
