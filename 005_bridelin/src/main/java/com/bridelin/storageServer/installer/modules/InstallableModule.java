package com.bridelin.storageServer.installer.modules;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

/**
 * A part of the product that installs, adds and upgrades its own database objects in a schema.
 * The installer sets the schema with setDatabaseInfo before calling any other method.
 */
public interface InstallableModule
{
	/** Set the schema this module works on. */
	public void setDatabaseInfo(DatabaseInfo p_dbInfo);

	/** Is this module already installed in the schema? */
	public boolean isInstalled() throws InstallModelException, NoValueException;

	/** Can this module be upgraded from the given installed version? */
	public boolean supportsVersion(int p_version1, int p_version2, int p_version3);

	/**
	 * Install the module into a new schema.
	 *
	 * @param p_force install even if the schema is already in use
	 */
	public void install(boolean p_force) throws InstallModelException, BridelinException;

	/** Add the module to a schema that already holds the core at the given version. */
	public void add(int p_version1, int p_version2, int p_version3) throws InstallModelException, BridelinException;

	/** Upgrade the module from the given installed version. */
	public void upgrade(int p_version1, int p_version2, int p_version3) throws InstallModelException, BridelinException;

	/** Drop database objects of this module left over from earlier versions. */
	public void dropOld() throws InstallModelException, NoValueException;

	/**
	 * Hook that goes with install(boolean). Like every other method, it needs the schema to have
	 * been set with setDatabaseInfo first.
	 */
	public void postInstallHook() throws InstallModelException, NoValueException;

	/**
	 * Hook that goes with add(int, int, int), for a schema that already holds the core.
	 */
	public void postAddHook() throws InstallModelException, NoValueException;

	/**
	 * Hook that goes with upgrade(int, int, int). Only upgrades from a version that
	 * supportsVersion accepts should get this far.
	 */
	public void postUpgradeHook() throws InstallModelException, NoValueException;
}
