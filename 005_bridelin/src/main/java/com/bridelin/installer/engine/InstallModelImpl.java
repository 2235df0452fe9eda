/*
 * Keeps the installer's working state and relays install progress to registered listeners. The
 * state covers the chosen global schema, the list of document stores, the bundled and J2EE server
 * settings, admin server info, the license text and the default web app module.
 * setGlobalSchemaType must be called first: listing, creating or loading document stores throws
 * NotReadyException while no global schema is set. Database-specific schema objects are built by
 * reflection from a numeric type, where 0, 1 and 2 select the Postgres, Oracle and MSSQL classes.
 * Listing document stores connects to the global schema, picks a query by the installed core
 * version, adds one document store per row and then drops entries that compare equal.
 */
package com.bridelin.installer.engine;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.DocstoreSchemaInfoInternal;
import com.bridelin.installer.events.GenericMessageEvent;
import com.bridelin.installer.events.IndexCreatedEvent;
import com.bridelin.installer.events.PercentDoneEvent;
import com.bridelin.installer.events.ReferenceKeyCreatedEvent;
import com.bridelin.installer.events.RowInsertedEvent;
import com.bridelin.installer.events.StoredFunctionDroppedEvent;
import com.bridelin.installer.events.StoredFunctionHeaderDroppedEvent;
import com.bridelin.installer.events.TableCreatedEvent;
import com.bridelin.installer.events.TableDroppedEvent;
import com.bridelin.installer.events.UpdateEvent;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.license.LicenseKey;
import com.bridelin.license.LicenseManager;
import com.bridelin.storageServer.api.installer.AdminServerInfo;
import com.bridelin.storageServer.api.installer.AlreadyInstalledException;
import com.bridelin.storageServer.api.installer.BundledServer;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DefaultWebAppModuleInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.J2EEServer;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.storageServer.api.installer.events.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Create new installer objects.
 *
 */
public class InstallModelImpl extends InstallModel{
	/**
	 * Returns the shared observable holder itself, so callers set the license by changing its
	 * value; saveLicense reads the text back from here.
	 */
	public ObservableString getLicense(){
		return m_license;
	}

	/**
	 * @see com.bridelin.storageServer.api.installer.InstallModel#setGlobalSchemaType(int)
	 */
	public GlobalSchemaInfo setGlobalSchemaType(int p_type) throws BridelinException {
		// Loads the table handler class for this type first, so a missing database package
		// surfaces as InstallerClassNotFoundException before any schema object is built.
		this.ensureDatabaseSupportLoaded(p_type);
		GlobalSchemaInfo l_newGlobalSchema = this.getGlobalSchemaInfo(p_type);
		// An existing schema object of the same class is kept and the newly built one is dropped,
		// so settings already entered survive a repeat call; e.g. calling with 1 twice returns the
		// same Oracle object, while switching from 1 to 0 replaces it.
		if(m_globalSchema == null || !m_globalSchema.getClass().equals(l_newGlobalSchema.getClass())){
			m_globalSchema = l_newGlobalSchema;
		}
		return m_globalSchema;
	}
	

	/**
	 * @see com.bridelin.storageServer.api.installer.InstallModel#getGlobalSchema()
	 */
	public GlobalSchemaInfo getGlobalSchema() throws NotReadyException{
		// saveLicense and isWebUIParameterOn reach the global schema through this getter, so they
		// fail here too when none is set.
		if(m_globalSchema == null){
			throw new NotReadyException("InstallModelImpl:88", "Error: setGlobalSchemaType(int) must be called first.");
		}
		return m_globalSchema;
	}

	/**
	 * table type constant for GlobalSchemaInfo
	 */
	private static final int GLOBAL_SCHEMA_TYPE=0;
	/**
	 * table type constant for DocStoreInfo
	 */
	private static final int DOCSTORE_SCHEMA_TYPE=1;
	
    /**
    * Find the installed document stores
    */
    public DocstoreInfo[] getDocumentStores() throws BridelinException{
    	// Checked here as well so the caller gets a message about listing document stores rather
    	// than the connection message from fillInFromGlobalSchema.
    	if(m_globalSchema == null){
    		throw new NotReadyException("InstallModelImpl:116", "You must install a global schema before getting the installed document stores.");
    	}
    	try{
    		// Rereads the document store rows from the database on every call, appending them to
    		// m_docstores, so the result reflects the global schema at this moment.
    		this.fillInFromGlobalSchema();
    	} catch(ClassNotFoundException l_cnfe){
    		throw new InstallerClassNotFoundException("InstallModelImpl:145", "The JDBC driver for the global schema can't be found.", l_cnfe);
    	}
    	//Need to extricate the uninstalled docstores here.
    	ArrayList l_installedDocstores = new ArrayList();
    	
    	// m_docstores also holds stores added through newDocumentStore that are not installed yet;
    	// only those whose isInstalled() is true are copied out.
    	for(int i=0; i<m_docstores.size(); i++){
    		if(((DocstoreInfo)m_docstores.get(i)).isInstalled()){
    			l_installedDocstores.add(m_docstores.get(i));
    		}
    	}
    	DocstoreInfo[] l_docstoreArray = new DocstoreInfo[l_installedDocstores.size()];
    	l_installedDocstores.toArray(l_docstoreArray);
		return l_docstoreArray;
    }
    
    /**
    * Find the uninstalled document stores
    */
    public DocstoreInfo[] getNotSetupDocumentStores() throws BridelinException{
		// Going through getDocumentStores also refreshes m_docstores from the database, and throws
		// NotReadyException when no global schema is set.
		DocstoreInfo[] l_installedDocstores = this.getDocumentStores();

		ArrayList l_uninstalledDocstoreList = new ArrayList();
		// Copies the full list so that removing installed entries below leaves m_docstores
		// untouched.
		Iterator l_docStoreInterator = m_docstores.iterator();
		while( l_docStoreInterator.hasNext() ) {
			l_uninstalledDocstoreList.add(l_docStoreInterator.next());
		}
		for(int i=0; i<l_installedDocstores.length; i++){
    		// ArrayList.remove drops only the first element equal to the installed store; since
    		// the refresh culled entries that compare equal, one removal per installed store
    		// leaves just the uninstalled ones.
    		l_uninstalledDocstoreList.remove(l_installedDocstores[i]);
    	}
		
		DocstoreInfo[] l_docstoreArray = new DocstoreInfo[l_uninstalledDocstoreList.size()];
		l_uninstalledDocstoreList.toArray(l_docstoreArray);
		return l_docstoreArray;
    }
    
	/**
	 * @see com.bridelin.storageServer.api.installer.InstallModel#newDocumentStore(int)
	 */
	public DocstoreInfo newDocumentStore(int p_type) throws NotReadyException, InstallModelException, InstallerClassNotFoundException{
		// Run per store because each store takes its own database type, which need not match the
		// global schema's.
		this.ensureDatabaseSupportLoaded(p_type);
		DocstoreInfo l_docstore = this.getDocstoreSchemaInfo(p_type);
		// getDocstoreSchemaInfo returns null when the type is not 0, 1 or 2, which leads to the
		// exception below instead of a null entry in m_docstores; it throws NotReadyException when
		// no global schema exists.
		if(l_docstore != null){
			m_docstores.add(l_docstore);
			return l_docstore;
		}
		throw new InstallModelException("InstallModel:174", "Unable to create docstore for unknown reason");
	}

	/**
	 * @see com.bridelin.storageServer.api.installer.InstallModel#removeDocumentStore(com.bridelin.storageServer.api.installer.DocstoreInfo)
	 */
	public void removeDocumentStore(DocstoreInfo p_docstore) throws BridelinException{
		// Installed stores can only change through the database refresh, not through this call; an
		// uninstalled store is removed by equals match.
		if( p_docstore.isInstalled() ) {
			throw new AlreadyInstalledException("InstallModel:191", "Can't remove Document Store that's already installed.");
		}
		m_docstores.remove(p_docstore);
	}

	
	/**
	 * return the four version numbers for this code
	 * @return int[4], from HotfixVersion V1 through V4
	 */
	public int[] getCodeVersion(){
		// A new array is built on each call, so a caller may change it without affecting later
		// results.
		return new int[] {HotfixVersion.getV1(), HotfixVersion.getV2(), HotfixVersion.getV3(), HotfixVersion.getV4()};
	}

	/**
	 * Store a progress listener that will be notified when progress is made installing things.
	 */
	public void registerProgressListener(ProgressListener p_listener){
		// A listener registered twice is held twice and receives every event twice.
		m_progressListeners.add(p_listener);
	}
	
	/**
	 * Every announce method follows this pattern: one new event object per listener, delivered in
	 * registration order; an exception thrown by a listener propagates to the caller and the
	 * remaining listeners are not notified.
	 */
	public void announceTableInstalled(String p_tableName, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			TableCreatedEvent l_event = new TableCreatedEvent(p_tableName, p_upgradeStepID);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event);
		}
	}
	
	public void announceIndexInstalled(String p_tableName, String p_indexName, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			IndexCreatedEvent l_event = new IndexCreatedEvent(p_tableName, p_indexName, p_upgradeStepID);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event);
		}
	}
	
	public void announcePercentDone(int p_percentDone){
		for(int i=0; i<m_progressListeners.size(); i++){
			PercentDoneEvent l_event = new PercentDoneEvent(p_percentDone);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event); 
		}
	}
	
	public void announceUpdate(String p_stringUpdated, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			UpdateEvent l_event = new UpdateEvent(p_stringUpdated, p_upgradeStepID);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event); 
		}
	}
	
	public void announceTableDropped(String p_tableName, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			TableDroppedEvent l_event = new TableDroppedEvent(p_tableName, p_upgradeStepID);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event); 
		}
	}
	
	public void announceRowFilledIn(String p_tableName, String p_rowDescription, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			RowInsertedEvent l_event = new RowInsertedEvent(p_tableName, p_rowDescription, p_upgradeStepID);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event); 
		}
	}
	
	public void announceRowFilledIn(String p_rowDescription, String p_upgradeStepID){
		// Delegates with a null table name, for rows that belong to no single table.
		this.announceRowFilledIn(null, p_rowDescription, p_upgradeStepID);
	}
	
	public void announceShowMessage(String p_message, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			// Messages pass 1 as the last event argument and the announceShowWarning methods pass
			// 0; that argument is the only difference between the two kinds of event built here.
			GenericMessageEvent l_event = new GenericMessageEvent(p_message, p_upgradeStepID, 1);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event); 
		}
	}
	/**
	 * Overload that hands listeners a message together with its formatting strings instead of
	 * finished text.
	 */
	public void announceShowMessage(String p_formattedMessage, String[] p_formattingStrings, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			GenericMessageEvent l_event = new GenericMessageEvent(p_formattedMessage, p_formattingStrings, p_upgradeStepID, 1);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event); 
		}
	}
	
	public void announceReferenceKeyInstalled(String p_tableName, String p_refKey, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			ReferenceKeyCreatedEvent l_event = new ReferenceKeyCreatedEvent(p_tableName, p_refKey, p_upgradeStepID);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event); 
		}
	}
	
	/**
	 * @see com.bridelin.storageServer.api.installer.InstallModel#getBundledServer()
	 */
	public BundledServer getBundledServer(){
		// Returns the live object; after discardBundledServerChanges a reference obtained earlier
		// still points to the replaced object, not the new one.
		return m_tomcatInfo;
	}
	
	public void configureBundledServer() throws BridelinException{
		m_tomcatInfo.applyChanges();
		m_tomcatInfo.update();
	}
	
	public void discardBundledServerChanges()throws BridelinException, FileNotFoundException{
		File l_bridelinHome = m_tomcatInfo.getBridelinHome();
		// Pending edits are thrown away by building a new TomcatInfoImpl, with only the Bridelin
		// home directory carried over from the old one.
		m_tomcatInfo = new TomcatInfoImpl(this);
		m_tomcatInfo.setBridelinHome(l_bridelinHome);
	}
	
	/**
	 * @see com.bridelin.storageServer.api.installer.InstallModel#getJ2EEServer()
	 */
	public J2EEServer getJ2EEServer(){
		return m_j2eeInfo;
	}
	
	public void configureJ2EEServer() throws BridelinException, java.io.IOException{
		// Delegates to the J2EE server object; the two portlet package methods below delegate to
		// it the same way.
		m_j2eeInfo.createEARFile();
	}
	
	public void createPortletInstallationPackage(boolean p_singleserver)
	throws java.io.FileNotFoundException, java.io.IOException{
		m_j2eeInfo.createPortletInstallationPackage(p_singleserver);
	}
	
	public void createPortletWAR()
	throws java.io.FileNotFoundException, java.io.IOException{
		m_j2eeInfo.createBridelinPortletWAR();
	}
	
	
	public void announceStoredFunctionHeaderDropped(String p_functionName, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			StoredFunctionHeaderDroppedEvent l_event = new StoredFunctionHeaderDroppedEvent(p_functionName, p_upgradeStepID);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event);
		}
	}
	public void announceStoredFunctionDropped(String p_functionName, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			StoredFunctionDroppedEvent l_event = new StoredFunctionDroppedEvent(p_functionName, p_upgradeStepID);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event);
		}
	}
	
	/**
	 * Warning counterpart of announceShowMessage; the event differs only in passing 0 rather than
	 * 1 as the last argument.
	 */
	public void announceShowWarning(String p_message, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			GenericMessageEvent l_event = new GenericMessageEvent(p_message, p_upgradeStepID, 0);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event); 
		}
	}
	public void announceShowWarning(String p_formattedMessage, String[] p_formattingStrings, String p_upgradeStepID){
		for(int i=0; i<m_progressListeners.size(); i++){
			GenericMessageEvent l_event = new GenericMessageEvent(p_formattedMessage, p_formattingStrings, p_upgradeStepID, 0);
			((ProgressListener)m_progressListeners.get(i)).progress(l_event); 
		}
	}
	
	public AdminServerInfo getAdminServerInfo(){
		return m_adminInfo;
	}
	
	public void saveLicense() throws BridelinException{
		// The license text is read from the observable in m_license, which the caller fills in
		// before this call.
		LicenseKey l_key = new LicenseKey(getLicense().getValue());
		// A key whose license type is 0 is not written, and the method returns without opening a
		// connection.
		if(l_key.getLicenseType() == 0) return;
		
		// save to database
		Connection l_conn = null;
		try {
			try {
				// getGlobalSchema throws NotReadyException when no global schema is set; like
				// every failure in this block it is wrapped into InstallModelException by the
				// outer catch.
				l_conn = ((DatabaseInfoImpl)getGlobalSchema()).createConnection();
				
				LicenseManager l_licenseManager = new LicenseManager(l_conn);
				l_licenseManager.writeLicenceToDB(getLicense().getValue());
				
				// The commit must come before the finally block, whose rollback would otherwise
				// discard the written license; on success that rollback finds nothing pending, on
				// failure it undoes any partial write before the connection closes.
				l_conn.commit();
			}
			finally {
				if (l_conn != null) {
					l_conn.rollback();
					l_conn.close();
				}
			}
		}
		catch (Exception l_e) {
			throw new InstallModelException("InstallModelImpl:462", l_e);
		}
	}
	
	
	public void generateBridelinPropertiesFile(String p_filePath) throws IOException, BridelinException{
		BridelinPropertiesFile.writeToFileForRunning(this, p_filePath);	
	}
	
	
	/**
	 * null means the parameter has not been read yet; after the first successful lookup the result
	 * is cached for the life of this model, so later database changes are not seen.
	 */
	private Boolean m_isWebUIParameterOn = null;
	public boolean isWebUIParameterOn() throws InstallModelException {
		// initialize the parameter the first time it is needed
		if (m_isWebUIParameterOn == null) {
			try {
				Connection l_conn = null;
				PreparedStatement l_stmt = null;
				ResultSet l_rset = null;
				try {
					l_conn = ((DatabaseInfoImpl)getGlobalSchema()).createConnection();
					l_stmt = l_conn.prepareStatement("SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE GROUP_NAME = 'default' AND PARAMETER_NAME = 'Bridelin.WebUI.WebUIEnabled'");
					l_rset = l_stmt.executeQuery();
					l_rset.next();
					// Only the text FALSE, in any letter case, turns the option off; any other
					// value, e.g. true or no, caches TRUE.
					if (l_rset.getString(1).equalsIgnoreCase("FALSE")) m_isWebUIParameterOn = Boolean.FALSE;
					else m_isWebUIParameterOn = Boolean.TRUE;
				}
				finally {
					if (l_rset != null) l_rset.close();
					if (l_stmt != null) l_stmt.close();
					if (l_conn != null) {
						// The connection is only read from, so rolling back before closing ends
						// its transaction without writing anything.
						l_conn.rollback();
						l_conn.close();
					}
				}
			}
			catch (BridelinException l_xe) {
				// Both failure paths leave m_isWebUIParameterOn null, since it is assigned only
				// after the value is read, so the next call repeats the lookup.
				throw new InstallModelException("InstallerModelImpl:508 Error looking up Webui Parameter Value.", l_xe);
			}
			catch (SQLException l_se) {	
				throw new InstallModelException("InstallerModelImpl:510 Error looking up Webui Parameter Value.", l_se);
			}
		}
		
		// Reached only once the cache holds a value, from this call or an earlier one.
		return m_isWebUIParameterOn.booleanValue();
	}
	
	
	public DefaultWebAppModuleInfo getDefaultWebAppModule(){
		return m_defaultWebAppModuleInfo;
	}
	
	/**
	 * Connect to the installed database and retrieve the already installed document stores.
	 */
	private void fillInFromGlobalSchema() throws BridelinException, ClassNotFoundException{
		if(m_globalSchema == null){
			throw new NotReadyException("InstallModelImpl:386", "Not able to connect to the global schema.  It hasn't been defined yet.");
		}
		Connection l_conn = null;
		try{
			try{
				// One connection serves the version checks and the load query; the finally block
				// rolls it back and closes it whatever happens.
				l_conn = ((DatabaseInfoImpl)m_globalSchema).createConnection();
				// The version tests run from oldest to newest, so each branch implies the ones
				// above were false; e.g. an installed core of 5.0.2 fails the 4.3.31 test and
				// passes the 5.1.18 test, so the pre-5.1.18 loader is used.
				if(((DatabaseInfoImpl)m_globalSchema).isCoreInstalledVersionLessThan(4, 3, 31,  l_conn)){
					this.loadInstalledDocstoresPre4331(m_globalSchema, l_conn);
				} else if (((DatabaseInfoImpl)m_globalSchema).isCoreInstalledVersionLessThan(5, 1, 18, l_conn)) { //	check whether this core is below 5.1.18
					this.loadInstalledDocstoresPre5118(m_globalSchema, l_conn);
				} else{
					// Cores at 5.1.18 or later also store a JDBC driver class name for each
					// document store.
					this.loadInstalledDocstoresCurrent(m_globalSchema, l_conn);
				}
			}
			finally{
				 if (l_conn != null) {
					l_conn.rollback();
					l_conn.close();
				 }
			}
		} catch(SQLException l_exSQL){
			// Wraps SQL failures from the version checks, rollback or close; the loaders wrap
			// their own SQL failures before they reach this catch.
			throw new InstallModelException("InstallModelImpl:475",l_exSQL);
		}
	}
	
	/**
	 * Connect to pre 4.3.31 versions of the global schema and retrieve the installed Doc Stores.
	 */
	private void loadInstalledDocstoresPre4331(GlobalSchemaInfo p_dbInfo, Connection p_conn) throws BridelinException, ClassNotFoundException{
		Statement l_stmt = null;
		ResultSet l_rset = null;
		try{
			try{
				((DatabaseInfoImpl)p_dbInfo).setInstalled(true);
				// The global schema, passed in as m_globalSchema by fillInFromGlobalSchema, is
				// marked installed before the query runs; an SQLException in the query or the loop
				// clears the mark in the catch below.
				l_stmt = p_conn.createStatement();
				// Cores before 4.3.31 select document stores by the TYPE column; the later loaders
				// use FILE_SYSTEM_TYPE. Columns are read by position, so the setter calls below
				// must follow this select list.
				l_rset = l_stmt.executeQuery("SELECT NAME, DATABASE_TYPE, DB_USERNAME, DB_PASSWORD, JDBC_CONNECTION_URL, DISPLAY_NAME FROM XY_FILE_SYSTEMS WHERE TYPE = 'DOCUMENT_STORE'");
				while(l_rset.next()){
					// newDocumentStore already appends the new object to m_docstores, so each row
					// adds an entry even when the same store was loaded on an earlier call;
					// InstallerUtil turns the database type text into the numeric type.
					DocstoreInfo l_docstoreInfo = this.newDocumentStore(InstallerUtil.getDatabaseTypeInt(l_rset.getString(2)));
					((DocstoreSchemaInfoInternal)l_docstoreInfo).getDocstoreId().setValue(l_rset.getString(1));
					l_docstoreInfo.getUsername().setValue(l_rset.getString(3));
					l_docstoreInfo.getPassword().setValue(l_rset.getString(4));
					((DatabaseInfoImpl)l_docstoreInfo).setJDBCURL(l_rset.getString(5));
					l_docstoreInfo.getDocstoreName().setValue(l_rset.getString(6));
					((DatabaseInfoImpl)l_docstoreInfo).setInstalled(true);
				}
				// Collapses entries that compare equal, such as a store loaded again on a later
				// refresh, provided its equals and hashCode match the earlier entry.
				this.cullDuplicateDocstores();
			}
			finally{
				if(l_rset != null){
					l_rset.close();
				}
				if(l_stmt != null){
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe){
			((DatabaseInfoImpl)m_globalSchema).setInstalled(false);
			// The mark is cleared on m_globalSchema, the same object fillInFromGlobalSchema passes
			// in as p_dbInfo.
			throw new InstallModelException("InstallModelImpl:476",l_sqe);
		}
	}
	
	
	/**
	 * Connect to pre 5.1.18 versions of the global schema and retrieve the installed Doc Stores.
	 */
	private void loadInstalledDocstoresPre5118(GlobalSchemaInfo p_dbInfo, Connection p_conn) throws BridelinException, ClassNotFoundException{
		Statement l_stmt = null;
		ResultSet l_rset = null;
		try{
			try{
				((DatabaseInfoImpl)p_dbInfo).setInstalled(true);
				l_stmt = p_conn.createStatement();
				// Same loading as for pre-4.3.31 cores, except that the document store rows are
				// selected by FILE_SYSTEM_TYPE.
				l_rset = l_stmt.executeQuery("SELECT NAME, DATABASE_TYPE, DB_USERNAME, DB_PASSWORD, JDBC_CONNECTION_URL, DISPLAY_NAME FROM XY_FILE_SYSTEMS WHERE FILE_SYSTEM_TYPE = 'DOCUMENT_STORE'");
				while(l_rset.next()){
					DocstoreInfo l_docstoreInfo = this.newDocumentStore(InstallerUtil.getDatabaseTypeInt(l_rset.getString(2)));
					((DocstoreSchemaInfoInternal)l_docstoreInfo).getDocstoreId().setValue(l_rset.getString(1));
					l_docstoreInfo.getUsername().setValue(l_rset.getString(3));
					l_docstoreInfo.getPassword().setValue(l_rset.getString(4));
					((DatabaseInfoImpl)l_docstoreInfo).setJDBCURL(l_rset.getString(5));
					l_docstoreInfo.getDocstoreName().setValue(l_rset.getString(6));
					((DatabaseInfoImpl)l_docstoreInfo).setInstalled(true);
				}
				this.cullDuplicateDocstores();
			}
			finally{
				if(l_rset != null){
					l_rset.close();
				}
				if(l_stmt != null){
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe){
			((DatabaseInfoImpl)m_globalSchema).setInstalled(false);
			throw new InstallModelException("InstallModelImpl:476",l_sqe);
		}
	}
	

	
	/**
	 * Connect to current versions of the global schema and retrieve the installed Doc Stores.
	 */
	private void loadInstalledDocstoresCurrent(GlobalSchemaInfo p_dbInfo, Connection p_conn) throws BridelinException, ClassNotFoundException{
		Statement l_stmt = null;
		ResultSet l_rset = null;
		try{
			try{
				((DatabaseInfoImpl)p_dbInfo).setInstalled(true);
				l_stmt = p_conn.createStatement();
		
				// Seven columns: the driver class name sits at position 5, which moves the URL to
				// 6 and the display name to 7 compared with the older loaders.
				l_rset = l_stmt.executeQuery("SELECT NAME, DATABASE_TYPE, DB_USERNAME, DB_PASSWORD, JDBC_DRIVER_CLASS_NAME, JDBC_CONNECTION_URL, DISPLAY_NAME FROM XY_FILE_SYSTEMS WHERE FILE_SYSTEM_TYPE = 'DOCUMENT_STORE'");
				while(l_rset.next()){
					DocstoreInfo l_docstoreInfo = this.newDocumentStore(InstallerUtil.getDatabaseTypeInt(l_rset.getString(2)));
					((DocstoreSchemaInfoInternal)l_docstoreInfo).getDocstoreId().setValue(l_rset.getString(1));
					l_docstoreInfo.getUsername().setValue(l_rset.getString(3));
					l_docstoreInfo.getPassword().setValue(l_rset.getString(4));
					((DatabaseInfoImpl)l_docstoreInfo).getSettableDriverClassName().setValue(l_rset.getString(5));
					((DatabaseInfoImpl)l_docstoreInfo).setJDBCURL(l_rset.getString(6));
					l_docstoreInfo.getDocstoreName().setValue(l_rset.getString(7));
					((DatabaseInfoImpl)l_docstoreInfo).setInstalled(true);
				}
				this.cullDuplicateDocstores();
			}
			finally{
				if(l_rset != null){
					l_rset.close();
				}
				if(l_stmt != null){
					l_stmt.close();
				}
			}
		} catch(SQLException l_sqe){
			((DatabaseInfoImpl)m_globalSchema).setInstalled(false);
			throw new InstallModelException("InstallModelImpl:476",l_sqe);
		}
	}
	
	/**
	 * Finds duplicates and removes them from m_docstores
	 */
	private void cullDuplicateDocstores(){
		// The HashSet keeps one of each group of entries equal by equals and hashCode; list order
		// is not preserved, so m_docstores comes back in hash order.
		HashSet l_docstores = new HashSet();
		l_docstores.addAll(m_docstores);
		m_docstores.clear();
		m_docstores.addAll(l_docstores);
	}
	
	/**
	 * Get the correct GlobalSchemaInfoImpl for the chosen database type
	 * @see #GLOBAL_SCHEMA_TYPE
	 */
	private GlobalSchemaInfo getGlobalSchemaInfo(int p_type) throws InstallModelException{
		// getDatabaseInfo returns null for an unknown type, and the cast lets that null through to
		// the caller.
		return (GlobalSchemaInfo)this.getDatabaseInfo(p_type, GLOBAL_SCHEMA_TYPE);
	}
	
	/**
	 * Get the correct DocstoreInfoImpl for the chosen database type
	 * @see #DOCSTORE_SCHEMA_TYPE
	 */
	private DocstoreInfo getDocstoreSchemaInfo(int p_type) throws InstallModelException{
		return (DocstoreInfo)this.getDatabaseInfo(p_type, DOCSTORE_SCHEMA_TYPE);
	}
	
	/**
	 * Get the correct DatabaseInfo implementation for the given database type
	 * and table type (DocstoreSchemaInfo or GlobalSchemaInfo).
	 */
	private DatabaseInfo getDatabaseInfo(int p_dbType, int p_schemaType) throws InstallModelException{
		// A document store object takes the global schema as a constructor argument, so it cannot
		// be built before one exists.
		if(DOCSTORE_SCHEMA_TYPE==p_schemaType && m_globalSchema==null){
			throw new NotReadyException("InstallModel:700","Unable to create new document store until a global schema has been created.");
		}
		String l_classNeeded = null;
		Exception l_ex = null;
		try{
			
			// Types 0, 1 and 2 select the Postgres, Oracle and MSSQL classes; any other type
			// leaves l_classNeeded null and the method returns null without an exception.
			switch(p_dbType){
				case 0:
					if(GLOBAL_SCHEMA_TYPE==p_schemaType){
						l_classNeeded = "com.bridelin.installer.databases.postgres.PostgresGlobalSchemaInfoImpl";
					} else if(DOCSTORE_SCHEMA_TYPE==p_schemaType){
						l_classNeeded = "com.bridelin.installer.databases.postgres.PostgresDocstoreSchemaInfoImpl";
					}
					break;
				case 1:
					if(GLOBAL_SCHEMA_TYPE==p_schemaType){
						l_classNeeded = "com.bridelin.installer.databases.oracle.OracleGlobalSchemaInfoImpl";
					} else if(DOCSTORE_SCHEMA_TYPE==p_schemaType){
						l_classNeeded = "com.bridelin.installer.databases.oracle.OracleDocstoreSchemaInfoImpl";
					}
					break;
				case 2:
					if(GLOBAL_SCHEMA_TYPE==p_schemaType){
						l_classNeeded = "com.bridelin.installer.databases.mssql.MSSQLGlobalSchemaInfoImpl";
					} else if(DOCSTORE_SCHEMA_TYPE==p_schemaType){
						l_classNeeded = "com.bridelin.installer.databases.mssql.MSSQLDocstoreSchemaInfoImpl";
					}
					break;
				default: 
					l_classNeeded = null;
			}
			if(l_classNeeded != null){
				// Classes are named as strings and loaded here, so only the support for the chosen
				// database has to be on the classpath; a missing one raises
				// ClassNotFoundException, caught below.
				Class l_databaseInfoClass = Class.forName(l_classNeeded);
				Constructor l_constr = null;
				Object l_dbInfo = null;
				if(GLOBAL_SCHEMA_TYPE == p_schemaType){
					// Global schema classes need a public constructor taking the InstallModel;
					// document store classes need one taking the InstallModel and the global
					// schema.
					l_constr = l_databaseInfoClass.getConstructor(new Class[] {InstallModel.class});
					l_dbInfo = l_constr.newInstance(new Object[] {this});
				} else if(DOCSTORE_SCHEMA_TYPE == p_schemaType){
					l_constr = l_databaseInfoClass.getConstructor(new Class[] {InstallModel.class, GlobalSchemaInfo.class});
					l_dbInfo = l_constr.newInstance(new Object[] {this, m_globalSchema});
				}
					
				// An object that does not implement DatabaseInfo falls through to return null
				// rather than causing a ClassCastException.
				if(l_dbInfo instanceof DatabaseInfo){
					return (DatabaseInfo)l_dbInfo;
				}
			}
		} catch(ClassNotFoundException l_cnfe){
			//Keep the exception so it can be rethrown below.
			l_ex = l_cnfe;
		} catch(InvocationTargetException l_ite){
			// InvocationTargetException wraps an exception thrown by the constructor itself.
			l_ex = l_ite;
		} catch(NoSuchMethodException l_nsme){
			l_ex = l_nsme;
		} catch(IllegalAccessException l_iae){
			l_ex = l_iae;
		} catch(InstantiationException l_ite){
			l_ex = l_ite;
		}
		// Each caught reflection failure is rethrown here with the class name, e.g. a missing
		// Oracle package gives Error creating DatabaseInfo followed by the
		// OracleGlobalSchemaInfoImpl class name.
		if(l_ex != null){
			throw new InstallModelException("InstallModelImpl:800","Error creating DatabaseInfo: " + l_classNeeded, l_ex);
		}
		return null;
	}
	
	/**
	 * Make sure we have loaded the table handler class for this kind of database
	 */
	private void ensureDatabaseSupportLoaded(int p_type) throws InstallerClassNotFoundException{
		String l_classNeeded = null;
		try{
			// Same type numbering as getDatabaseInfo; an unknown type loads nothing and does not
			// fail, leaving getDatabaseInfo to return null.
			switch(p_type){
				case 0:
					l_classNeeded = "com.bridelin.installer.databases.postgres.PostgresTableHandler";
					break;
				case 1:
					l_classNeeded = "com.bridelin.installer.databases.oracle.OracleTableHandler";
					break;
				case 2:
					l_classNeeded = "com.bridelin.installer.databases.mssql.MssqlTableHandler";
					break;
				default:
					l_classNeeded = null;
			}
			if(l_classNeeded != null){
				// Class.forName with one argument also initializes the class, so its static
				// initializers run here; the returned Class is not kept.
				Class.forName(l_classNeeded);
			}
		} catch(ClassNotFoundException l_cnfe){
			// The exception carries the class name and the database type that needed it.
			throw new InstallerClassNotFoundException("InstallModelImpl:543", l_classNeeded, p_type, l_cnfe);
		}
	}
	
	/**
	 * Set only by setGlobalSchemaType; while null, creating and listing document stores throw
	 * NotReadyException.
	 */
	private GlobalSchemaInfo m_globalSchema=null;
	/**
	 * Raw list of DocstoreInfo objects holding both stores loaded from the database and those
	 * added by newDocumentStore that are not installed yet.
	 */
	private ArrayList m_docstores = new ArrayList();
	private ArrayList m_progressListeners = new ArrayList();
	/**
	 * Replaced by discardBundledServerChanges, which carries only the Bridelin home directory over
	 * to the new object.
	 */
	private TomcatInfoImpl m_tomcatInfo = new TomcatInfoImpl(this);
	private J2EEServerImpl m_j2eeInfo = new J2EEServerImpl(this);
	private AdminServerInfoImpl m_adminInfo = new AdminServerInfoImpl();
	private ObservableString m_license = new ObservableString();
	private DefaultWebAppModuleInfo m_defaultWebAppModuleInfo = new DefaultWebAppModuleInfoImpl(this);


	static{
		// Registers this class's identifier string with ClassVersionCache once, when the class is
		// loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/engine/InstallModelImpl.java#20 $");
	}
}
