package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The application server shipped with Bridelin and its settings.
 */
public interface BundledServer
{
	/** The Bridelin distribution directory. */
	public File getBridelinHome();

	/** Set the Bridelin distribution directory; fails if it is not a valid distribution. */
	public void setBridelinHome(File p_bridelinHome) throws FileNotFoundException;

	/**
	 * The JDK directory is held as a string, unlike getBridelinHome which is a File.
	 */
	public ObservableString getJDKHome();

	public ObservableInteger getHTTPPort();

	public ObservableInteger getShutdownPort();

	public ObservableBoolean getAutoReloadOfChanges();

	public ObservableString getMaximumJavaHeapSize();

	/**
	 * Admin login name; throws NoValueException when no value is set.
	 */
	public String getAdminUsername() throws NoValueException;

	public String getAdminRealm() throws NoValueException;

	/**
	 * This interface offers no getter for the password itself; only whether it is blank can be
	 * read.
	 */
	public boolean isAdminPasswordBlank() throws NoValueException, InstallModelException;

	/**
	 * Set the admin login of the server; the password is given in clear text and stored encoded.
	 */
	public void setAdminCredentialsTextPassword(String p_adminRealm, String p_adminUsername, String p_clearTextPassword) throws InstallModelException;
}
