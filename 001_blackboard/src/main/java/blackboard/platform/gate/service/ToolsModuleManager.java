/*
 * Defines the contract for a tools-module manager, whose implementation is looked up through the
 * shared factory bound to this interface's extension point.
 */
package blackboard.platform.gate.service;

import blackboard.platform.extension.util.ExtensionIFactory;

public interface ToolsModuleManager {

    public final static String EXTENSION_POINT = "blackboard.platform.toolsModuleManager";

    public final static ExtensionIFactory<ToolsModuleManager> Factory = ExtensionIFactory
            .getFactory(ToolsModuleManager.class, EXTENSION_POINT, true);

    /**
     * Both exclusion checks return boxed Boolean, which, unlike primitive boolean, can hold null.
     */
    Boolean shouldExcludeFromMyBbToolsSection(String id);
    
    Boolean shouldExcludeFromMyInstitutionToolsModule(String id);

    public RegisteredToolsModuleTool getRegisteredToolsModuleTool();

}
