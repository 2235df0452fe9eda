/*
 * Contract for adding a CSS file reference, published under the extension point name below.
 */
package blackboard.platform.plugin;

public interface StyleExtension {
    String EXTENSION_POINT = "blackboard.platform.styleExtensionImpl";

    void addCssFile(String id, String href, String mediaQuery, boolean prepend);
}
