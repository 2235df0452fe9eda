/*
 * Deploys and undeploys a plug-in's web app through the container adapter taken from the plug-in
 * manager. deploy works out the web app directory, the context path and the dependency paths, then
 * registers the web app. For JAVA_EXT_WEBAPP plug-ins whose status is AVAILABLE, it then validates
 * the signature and registers extension templates parsed from the modules directory and from the
 * definitions in bb-manifest.xml. makeAvailable and makeUnavailable switch only the extension
 * registration. undeploy flushes caches and removes extensions before it removes the web app.
 * Container failures are logged rather than thrown, so one failed step does not stop the next.
 */
package blackboard.platform.plugin;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.platform.log.LogService;
import blackboard.platform.servlet.ContainerAdapter;
import blackboard.platform.servlet.NullContainerAdapter;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.SingletonManager;
import blackboard.util.singleton.SingletonOperation;
import blackboard.xml.XmlUtil;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helps manage/perform the deploy/undeploy proces for a PlugIn.
 *
 */
class Deployer {
    
    private PlugInManager _pinMgr;
    /**
     * Read once from the manager at construction, so every later call uses this same adapter
     * instance.
     */
    private ContainerAdapter _adapter;
    private LogService _logSvc;
    /**
     * Takes effect only when the adapter is a NullContainerAdapter, and only when extensions are
     * registered.
     */
    private boolean _ignoreMissing = false;

    /**
     * pinMgr must be non-null, because the adapter is fetched from it straight away.
     */
    Deployer(PlugInManager pinMgr, LogService log) {
        _pinMgr = pinMgr;
        _adapter = _pinMgr.getContainerAdapter();
        _logSvc = log;
    }
    
    /**
     * @param ignoreMissing If true then ignore missing extension classes.
     */
    public void setIgnoreMissing(boolean ignoreMissing)
    {
        _ignoreMissing = ignoreMissing;
    }
    
    /**
     * Package-private factory that deploy uses for JAVA_EXT_WEBAPP plug-ins, so a subclass can
     * supply different source info.
     */
    ExtensionSourceInfo createSourceInfo(PlugIn plugIn, String path, File webAppLocation) {
        return new ExtensionSourceInfo(plugIn, path, webAppLocation);
    }
    
    /**
     * Deploy types other than JAVA_WEBAPP and JAVA_EXT_WEBAPP fall through both branches and
     * deploy nothing.
     */
    void deploy(PlugIn plugIn, VirtualInstallation vi, List<PlugIn> dependencies) {
        File webAppLocation = _pinMgr.getWebAppLocation(plugIn, vi);
        String path = getContextPath(plugIn, vi);
        List<String> dependencyPaths = getDependencyPaths(plugIn, dependencies, vi);
        PlugInManifest manifest = plugIn.getManifest();

        if(plugIn.getDeployType()==PlugIn.DeployType.JAVA_WEBAPP) {
            // this is the final step of deploying the webapp so we can register all of its packages.
            registerWebApp(webAppLocation, path, null, dependencyPaths, manifest.getProvidedPackages(), manifest.isRequiresBeanInfo());
        } else if(plugIn.getDeployType()==PlugIn.DeployType.JAVA_EXT_WEBAPP) {
            // this is the final step of deploying the webapp so we can register all of its packages.
            ExtensionSourceInfo esi = createSourceInfo(plugIn, path, webAppLocation);
            // The web app is registered before its extensions, so the extensions are added to a
            // context that already exists in the container.
            registerWebApp(webAppLocation, path, esi, dependencyPaths, manifest.getProvidedPackages(), manifest.isRequiresBeanInfo());
            
            // Calling equals on the constant keeps a null status from throwing; such a plug-in
            // simply gets no extensions yet.
            if(PlugIn.Status.AVAILABLE.equals(plugIn.getStatus())) {
                // The validation result does not block registration; it only sets the signed flag
                // carried in the extension source info.
                boolean signed = new PlugInSignatureValidator().validate(_pinMgr, plugIn, vi);
                registerWebExtensions(signed, webAppLocation, path, plugIn);
            }
        }
    }

    /**
     * Get the context path that looks up a plug-in resource.
     * @param plugIn PlugIn.
     * @param vi VirtualInstallation.
     * @return The context path.
     */
    String getContextPath(PlugIn plugIn, VirtualInstallation vi) {
        //if the plugin is signed use the signer assigned context path, otherwise, use the default
        if(null != plugIn.isSigned() && plugIn.isSigned()) {
            // isSigned returns a Boolean, so null is treated as unsigned; a signed plug-in with an
            // empty manifest context path also falls back to the default.
            String path = plugIn.getManifest().getContextPath();
            if(StringUtil.notEmpty(path)) {
                return path;
            }
        }
        // For example, unique handle "abc" and installation uid "xyz" give "/webapps/abc-xyz".
        return "/webapps/" + plugIn.getUniqueHandle() + "-" + vi.getBbUid();
    }
    
    /**
     * The order is: the plug-in's own path, only if it has WEB-INF/libext; then each dependency's
     * path in the given order; then "/courses", which always comes last. A plug-in with libext and
     * one dependency gets [own, dep, "/courses"]; a null list throws NullPointerException.
     */
    private List<String> getDependencyPaths(PlugIn plugin, List<PlugIn> dependencies, VirtualInstallation vi) {
        Preconditions.checkNotNull(dependencies);
        List<String> dependencyPaths = new ArrayList<String>();
        if (this.providesExtendedLibraries(plugin, vi))
        {
            String ajaxContextPath = this.getContextPath(plugin, vi);
            dependencyPaths.add(ajaxContextPath);
        }
        for (PlugIn dependency : dependencies) {
            dependencyPaths.add(this.getContextPath(dependency, vi));
        }
        dependencyPaths.add("/courses");
        return dependencyPaths;
    }
    
    /**
     * The signature is validated again on each call, so the signed flag reflects the files as they
     * are now.
     */
    void makeAvailable(PlugIn plugIn, VirtualInstallation vi) {
        if(plugIn.getDeployType()!=PlugIn.DeployType.JAVA_EXT_WEBAPP)
            return;
        
        boolean plugInWasSigned = new PlugInSignatureValidator().validate(_pinMgr, plugIn, vi);
        registerWebExtensions(plugInWasSigned, _pinMgr.getWebAppLocation(plugIn, vi), getContextPath(plugIn, vi), plugIn);
    }

    void makeUnavailable(PlugIn plugIn, VirtualInstallation vi) {
        if(plugIn.getDeployType()!=PlugIn.DeployType.JAVA_EXT_WEBAPP)
            return;
        unregisterWebExtensions(_pinMgr.getWebAppLocation(plugIn, vi), getContextPath(plugIn, vi), plugIn);
    }
    
    /**
     * Caches are flushed first, so cached objects tied to this vendor and handle are dropped
     * before the container lets go of the web app.
     */
    void undeploy(PlugIn plugIn, VirtualInstallation vi) {
        flushCaches(plugIn);
        
        String path = getContextPath(plugIn, vi);
        if(plugIn.getDeployType()==PlugIn.DeployType.JAVA_WEBAPP) {
            unregisterWebApp(_pinMgr.getWebAppLocation(plugIn, vi), path);
        } else if(plugIn.getDeployType()==PlugIn.DeployType.JAVA_EXT_WEBAPP) {
            // Extensions are removed while the web app is still registered, the reverse of the
            // order used in deploy.
            unregisterWebExtensions(_pinMgr.getWebAppLocation(plugIn, vi), path, plugIn);
            unregisterWebApp(_pinMgr.getWebAppLocation(plugIn, vi), path);
        }
        
        System.gc();
    }
    
    /**
     * Returns true if the plug-in utilizes extended libraries.
     * @param plugIn PlugIn.
     * @param vi VirtualInstallation.
     * @return True if it provides libs.
     */
    boolean providesExtendedLibraries(PlugIn plugIn, VirtualInstallation vi) {
        File rootDir = _pinMgr.getWebAppLocation(plugIn, vi);
        // exists() is true for a file or a directory of that name, so either one makes the plug-in
        // count as providing extended libraries.
        return new File(rootDir, "WEB-INF/libext").exists();
    }

    /**
     * Registers extended libraries for the PlugIn within the target container.
     * @param plugIn PlugIn.
     * @param vi VirtualInstallation.
     */
    void registerExtendedLibraries(PlugIn plugIn, VirtualInstallation vi) {
        String contextPath = getContextPath(plugIn, vi);
        File rootDir = _pinMgr.getWebAppLocation(plugIn, vi);
        // The same context path and directory that deploy uses, with the manifest's provided
        // packages.
        _adapter.registerExtendedLibraries(contextPath, rootDir, plugIn.getManifest().getProvidedPackages());
        
    }

    void flushCaches(PlugIn plugIn) {
        // flush all caches
        PluginObjectCache.flushCaches(plugIn.getVendorId(), plugIn.getHandle());
    }
    
    File getWebXml(File webappDir) {
        return new File(webappDir, Constants.STR_WEB_XML);
    }
    
    /**
     * Deploys DWR TagLib dwr.xml files to the webapp if required.
     *
     * @param webappDir web app location
     */
    protected void deployTagLibAjax(final File webappDir, final String contextPath) {
        // deploy dwr.xml file to each plugin
        AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                // The copy runs inside a privileged block, so file access is checked against this
                // code's permissions rather than the caller's; the work is routed through
                // SingletonManager by run().
                new TagLibAjaxDeployer(webappDir, contextPath).run();
                return Boolean.TRUE;
            }
        });
    }
    
    /**
     * Registers the deployed webapp with the given container adapter.
     *
     * @param webappDir web app location
     * @param contextPath context path
     * @param sourceInfo extension source info (optional)
     * @param dependencyPaths a list of dependency paths (optional)
     */
    protected final void registerWebApp(final File webappDir, final String contextPath, final ExtensionSourceInfo sourceInfo, final Collection<String> dependencyPaths, final Collection<String> providedPackages, final boolean requiresBeanInfo) {
        // Nothing happens unless there is an adapter and a web.xml in the web app directory. The
        // DWR config is copied before registration. Any exception is logged and swallowed, so
        // deploy still goes on to register extensions.
        try
        {
            File webXml = getWebXml(webappDir);
            if (null != _adapter && webXml.exists())
            {
                deployTagLibAjax(webappDir, contextPath);

                // register webapp
                _adapter.registerWebApp(webappDir, contextPath, sourceInfo, dependencyPaths, providedPackages, requiresBeanInfo);
            }  //if
        }
        catch (Exception e)
        {
            String msg = "Could not register webapp for %s. Reason: %s";
            _logSvc.logError(String.format(msg, contextPath, e.getMessage()), e);
        }
    }
    
    /**
     * Called at deploy time to install all Bb web extensions
     *
     * @param webappDir
     */
    void registerWebExtensions(boolean signed, File webappDir, String contextPath, PlugIn plugIn)
    {
        try {
            // Parsed from the plug-in's own files, unlike unregisterWebExtensions, which takes its
            // templates from PlugInUtilEx.
            List<ModuleTemplate> extensionTemplates = getPluginExtensions(webappDir);
            // The context path fills two separate fields of the source info.
            ExtensionSourceInfo pluginInfo = new ExtensionSourceInfo(plugIn.getVendorId(),
                                                                     plugIn.getHandle(),
                                                                     signed,
                                                                     contextPath,
                                                                     contextPath,
                                                                     webappDir);
            // The flag is written into the adapter's own state and stays set after this call.
            if(_adapter instanceof blackboard.platform.servlet.NullContainerAdapter)
            {
        	((NullContainerAdapter)_adapter).setIgnoreMissing(_ignoreMissing);
            }
            _adapter.registerExtensions(extensionTemplates, pluginInfo);
        }
        catch(Exception e) {
            String msg = "Could not register extensions for %s. Reason: %s";
            _logSvc.logError(String.format(msg, contextPath, e.getMessage()), e);
        }
    }

    void unregisterWebExtensions(File webappDir, String contextPath, PlugIn plugIn) {
        try {
            // Unregistration always passes signed=false, since no signature check is made here.
            ExtensionSourceInfo pluginInfo = new ExtensionSourceInfo(plugIn.getVendorId(), plugIn.getHandle(),
                    false, contextPath, contextPath, webappDir);
            List<ModuleTemplate> extensionTemplates = PlugInUtilEx.getPlugInExtensions(plugIn);
            _adapter.unregisterExtensions(extensionTemplates, pluginInfo);
        }
        catch(Exception e) {
            String msg = "Could not unregister extensions for %s. Reason: %s";
            _logSvc.logError(String.format(msg, contextPath, e.getMessage()), e);
        }
    }

    
    List<ModuleTemplate> getPluginExtensions(File webappDir) throws IOException, SAXException {
        ModuleXmlParser xmlHandler = new ModuleXmlParser();
        return getPluginExtensions(webappDir, xmlHandler);
    }

    File getManifestXml(File webappDir) {
        return new File(webappDir, "WEB-INF/bb-manifest.xml");
    }
    
    /**
     * Templates from the modules directory come first, then every "definition" element of the
     * manifest, at any depth, in document order.
     */
    List<ModuleTemplate> getPluginExtensions(File webappDir, ModuleXmlParser xmlHandler) throws IOException, SAXException {
        List<ModuleTemplate> result = new LinkedList<ModuleTemplate>();

        result.addAll(xmlHandler.parseModulesDirectory(new File(webappDir, Constants.STR_MODULES_DIR)));
        
        File manifestXml = getManifestXml(webappDir);
        Document doc = XmlUtil.createDocFromFile(manifestXml.getAbsolutePath());
        NodeList defList = doc.getElementsByTagName("definition");
        for(int loop1=0; loop1<defList.getLength(); loop1++) {
            Element defNode = (Element)defList.item(loop1);
            ModuleTemplate moduleTemplate = xmlHandler.parseModule(defNode);
            result.add(moduleTemplate);
        }
        
        return result;
    }

    final void unregisterWebApp(File webappDir, String contextPath) {
        try
        {
            // With no adapter, unregistering does nothing and logs nothing.
            if( null != _adapter )
            {
                _adapter.removeWebApp(webappDir, contextPath);
            }
        }
        catch( Exception e )
        {
            String msg = "Could not unregister webapp for %s. Reason: %s";
            _logSvc.logError(String.format(msg, contextPath, e.getMessage()), e);
        }// try
    }

    /**
     * Internal class - Deploys DWR TagLib dwr.xml file to the root of the
     * web app
     */
    private static class TagLibAjaxDeployer implements SingletonOperation {
        /**
         * Prefix of the singleton lock id; the context path is appended to it.
         */
        private static final String LOCK_ID = "bb.dwr.deployer";
        
        private final File _webDir;
        private final String _contextPath;
        
        public TagLibAjaxDeployer(File webappDir, String contextPath) {
            _webDir = webappDir;
            _contextPath = contextPath;
        }
        
        /* (non-Javadoc)
         * @see blackboard.util.singleton.SingletonOperation#execute()
         */
        public void execute() throws IOException {
            // PrivilegedAction.run cannot throw checked exceptions, so the IOException is returned
            // as the value and rethrown once the block has finished.
            IOException ioe = AccessController.doPrivileged(new PrivilegedAction<IOException>() {
                public IOException run() {
                    try {
                        // copy dwr open file
                        File dwrTarget = new File(_webDir, Constants.STR_DWR_XML);
                        String filename = "config/internal/dwr-open.xml";
                        File dwrSource = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "config/internal/dwr-open.xml");
                        // The file is copied only when the target is missing or its content
                        // differs from the source, so an up-to-date copy is not rewritten.
                        if(!FileUtil.exists(dwrTarget) || !FileUtil.isSameFileContent(dwrSource, dwrTarget)) {
                            FileUtil.copyFile(dwrSource, dwrTarget);
                        }
                        return null;
                    } catch (IOException e) {
                        return e;
                    }
                }
            });
            if(null!=ioe) throw ioe;
        }
        
        /* (non-Javadoc)
         * @see blackboard.util.singleton.SingletonOperation#getInterval()
         */
        public int getInterval() {
            return 0;
        }
        
        /* (non-Javadoc)
         * @see blackboard.util.singleton.SingletonOperation#getLockId()
         */
        public String getLockId() {
            // Slashes become dots, so "/webapps/abc-xyz" gives "bb.dwr.deployer.webapps.abc-xyz",
            // one lock id for each context path.
            return String.format("%s%s", LOCK_ID, _contextPath.replace('/', '.'));
        }
        
        /**
         * Acts as a wrapper for the SingletonManager.execute() method.
         */
        public void run() {
            // SingletonManager is given this operation, and its execute() is called through it
            // rather than directly.
            SingletonManager.execute(this);
        }
        
    }
    
}
