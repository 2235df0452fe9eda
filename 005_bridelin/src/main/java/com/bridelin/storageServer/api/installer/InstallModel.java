package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.storageServer.api.installer.events.ProgressListener;

import java.io.IOException;

/**
 * Base class of the install system: it holds the global schema, the document stores, the
 * application servers and the admin server settings of one installation, and announces progress
 * to registered listeners while they are installed or upgraded.
 */
public abstract class InstallModel implements ProgressAnnouncer, com.bridelin.installer.engine.ProgressAnnouncer
{
    /** Name of the properties file, found on the class path, that holds a saved installation. */
    private static final String PROPERTIES_FILE_NAME = "bridelin.properties";

    /**
     * Get a new model with nothing filled in.
     */
    public static InstallModel getCleanInstallModel()
    {
        // Both factories hand out this engine implementation; callers see it only through this
        // base type.
        return new com.bridelin.installer.engine.InstallModelImpl();
    }

    /**
     * Get a model filled in from the saved bridelin.properties file; values it lacks keep their defaults.
     */
    public static InstallModel getSavedInstallModel() throws IOException, BridelinException
    {
        InstallModel l_model = getCleanInstallModel();
        // If reading throws, the partly filled model is dropped and the exception reaches the
        // caller.
        BridelinPropertiesFile.readFromFile(l_model, PROPERTIES_FILE_NAME);
        return l_model;
    }

    /** The license key; its value is null when no key was entered. */
    public abstract ObservableString getLicense();

    /** Write the license key to the global schema. */
    public abstract void saveLicense() throws BridelinException;

    /**
     * Choose the database type of the global schema and create its settings.
     *
     * @param p_type the database type id
     */
    public abstract GlobalSchemaInfo setGlobalSchemaType(int p_type) throws BridelinException;

    /** The global schema; fails if no global schema type was chosen yet. */
    public abstract GlobalSchemaInfo getGlobalSchema() throws NotReadyException;

    /** The document stores installed in the global schema. */
    public abstract DocstoreInfo[] getDocumentStores() throws BridelinException;

    /**
     * Create the settings of a new document store of the given database type.
     */
    public abstract DocstoreInfo newDocumentStore(int p_type) throws NotReadyException, InstallModelException, InstallerClassNotFoundException;

    /**
     * Declares no checked exception, unlike getGlobalSchema, which throws until a schema type is
     * chosen.
     */
    public abstract AdminServerInfo getAdminServerInfo();

    public abstract BundledServer getBundledServer();

    /** Write the configuration files of the bundled server. */
    public abstract void configureBundledServer() throws BridelinException;

    public abstract J2EEServer getJ2EEServer();

    /** Build the application archives for a J2EE server. */
    public abstract void configureJ2EEServer() throws BridelinException, IOException;

    /**
     * Build the portlet installation package.
     *
     * @param p_singleserver true when everything runs on a single server
     */
    public abstract void createPortletInstallationPackage(boolean p_singleserver) throws IOException;

    public abstract DefaultWebAppModuleInfo getDefaultWebAppModule();

    /** Register a listener that receives every progress event of this model. */
    public abstract void registerProgressListener(ProgressListener p_listener);
}
