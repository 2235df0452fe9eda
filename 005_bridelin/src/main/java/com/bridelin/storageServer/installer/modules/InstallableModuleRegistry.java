/*
 * Passes each installable module straight to the installer engine's registry of the same name,
 * adding no checks of its own.
 */
package com.bridelin.storageServer.installer.modules;

import com.bridelin.common.api.ClassVersionCache;

public class InstallableModuleRegistry {
    static {
        // Runs once as the class loads, recording its identifier string in the shared version
        // cache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/installer/modules/InstallableModuleRegistry.java#1 $");
    }

    public static void registerInstallableModule(InstallableModule p_module) {
        com.bridelin.installer.engine.InstallableModuleRegistry.registerInstallableModule(p_module);
    }

}
