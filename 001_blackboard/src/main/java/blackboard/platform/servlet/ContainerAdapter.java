package blackboard.platform.servlet;

import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ModuleTemplate;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * A ContainerAdapter is a simplified API which provides access to a limited set
 * of configurable servlet application containers.  ContainerAdapter provides
 * a consistent API for Application registered that functionally works on
 * various supported containers.
 *
 */
public interface ContainerAdapter
{
    /**
     * Registers a new web application (war or exploded war directory) with the
     * container.
     *
     * @param webAppDirectory path to the war or exploded war dir
     * @param contextPath context path relative to the container root (ie "/myApp" for /webapps/myApp)
     * @param info the ExtensionSourceInfo for the app
     */
    public void registerWebApp(File webAppDirectory, String contextPath, ExtensionSourceInfo info)
        throws IOException;

    /**
     * Registers a new web application (war or exploded war directory) with the
     * container.
     *
     * @param webAppDirectory path to the war or exploded war dir
     * @param contextPath context path relative to the container root (ie "/myApp" for /webapps/myApp)
     * @param info the ExtensionSourceInfo for the app
     * @param dependencies list of BL webapp context path dependencies for this app. May be optionally
     *                     used by the container to provide enhanced class loading capabilities. May be
     *                     ignored if dependency support is not available.
     * @param listeners list of {@code ServletContextListener} classes for the app
     * @param requiresBeans boolean that specifies whether or not this app needs to have its beans introspected.
     */
    public void registerWebApp(File webAppDirectory, String contextPath, ExtensionSourceInfo info,
            Collection<String> dependencies, Collection<String> listeners, boolean requiresBeans)
        throws IOException;

    /**
     * Removes an existing web application from the container.
     *
     * @param webAppDirectory the directory of the web app
     * @param contextPath the context path of the web app
     */
    public void removeWebApp(File webAppDirectory, String contextPath) throws IOException;

    /**
     * Returns the container specific working directory.
     *
     * @param contextPath context of the app
     */
    public File getWorkingDir(String contextPath) throws IOException;

    /**
     * Returns the container ClassLoader for the web app container.
     *
     * @param contextPath context of the app
     */
    public ClassLoader getClassLoader(String contextPath);

    /**
     * Returns the extended context configuration of the web app, if any.
     *
     * @param contextPath context of the app
     */
    public Optional<ExtendedContextConfig> getContextConfig(String contextPath);

    /**
     * Make the specified web bundles available to all of the container's currently running contexts.
     *
     * @param libraries library bundles to register
     * @param info ExtensionSourceInfo describing the source of these extensions
     */
    public void registerExtensions(List<ModuleTemplate> libraries, ExtensionSourceInfo info);

    /**
     * Unregister all of the specified bundles so they will not be loaded by the web container in the future.
     *
     * @param libraries library bundles to unregister
     * @param info ExtensionSourceInfo describing the source of these extensions
     */
    public void unregisterExtensions(List<ModuleTemplate> libraries, ExtensionSourceInfo info);

    /**
     * Register all of the extended libraries with that are marked lib/extended in the environment.
     *
     * @param contextPath context path relative to the container root (ie "/myApp" for /webapps/myApp)
     * @param extendedLibraries location of the extended libraries
     * @param dependencies dependencies of the app
     */
    public void registerExtendedLibraries(String contextPath, File extendedLibraries,
            Collection<String> dependencies);
}
