package com.bridelin.license;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.license.sql.LicenseManagerSql;

import java.sql.Connection;

public class LicenseManager {
	
    public LicenseManager(Connection p_conn) {
    	m_conn = p_conn;
    }

    
    /**
     * @param p_license	License string.
     * 
	 * @return	TRUE if the key is valid and current.  If the key is of EVAL type, only the key itself
	 * 	is checked; otherwise its database key must also match one stored in the database.
     */
    public boolean checkLicense(String p_license) throws Exception {
    	LicenseKey l_key = new LicenseKey(p_license);

		// EVAL keys, including keys with an unrecognised prefix, are judged by the key alone with
		// no database lookup.
		if (l_key.getLicenseType() == LicenseKey.EVAL) {
			return l_key.isValidToRun();
		}
		
		if (!isLicenseInDB()) {
			return false;
		}

		int i = 0;
		String l_generatedKey = generateDBKey(p_license);
		// Linear search; i ends equal to m_dbKeys.length when no stored key matches.
		for( ; (i < m_dbKeys.length) && !(l_generatedKey.equals(m_dbKeys[i])); i++);

		if (i < m_dbKeys.length) {
			return l_key.isValidToRun();
		}
		
		return false;
    }
    
    
    public void writeLicenceToDB(String p_license) throws Exception {
		LicenseManagerSql l_lms = getLMSql();
		// Only a digest of the key is stored. Keys already cached are not reloaded, so
		// checkLicense in this process keeps using them.
		l_lms.setKey(m_conn, generateDBKey(p_license));
    }
	
    
    //////////////////////////////
    // PRIVATE METHODS
    /////////////////////////////
    
    private String[] getKeyFromDB() throws Exception {
    	// Cached keys are shared by all instances. A lookup that returned null is not retried for
    	// the life of the class.
    	if (m_dbKeys != null) {
    		return m_dbKeys;
    	}
    	
    	if (m_lookedInDB) {
    		return null;
    	}
    	
		LicenseManagerSql l_lms = getLMSql();
    	m_dbKeys = l_lms.getKey(m_conn);
    	m_lookedInDB = true;
		return m_dbKeys;
    }
    
    
    private boolean isLicenseInDB() throws Exception {
		return getKeyFromDB() != null;
    }
    
    
    private String generateDBKey(String p_rawKey) throws Exception {
		// The class name is appended before hashing, so the stored value differs from the key's
		// own digest.
		String l_toEncrypt = p_rawKey + m_className;
		String l_return = LicenseKey.digestString(l_toEncrypt);
		return l_return;
    }
    
    
    private LicenseManagerSql getLMSql() throws Exception {
    	// The class is loaded by name and a new instance is made on every call.
    	return (LicenseManagerSql) Class.forName(m_lmSqlName).newInstance();
    }
    
    
    /////////////////////////////
    // PRIVATE VARIABLES
    ////////////////////////////
    
    // Static so the keys are cached for the life of the server, not the
    // session.  This way most of the database operations will be avoided.
    private static String[] m_dbKeys = null;
    private static boolean m_lookedInDB = false;
    private Connection m_conn;
    
    private static final String m_className = "com.bridelin.license.LicenseManager";
	private static final String m_lmSqlName = "com.bridelin.license.sql.LicenseManagerSql";
	
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/license/LicenseManager.java#24 $");
    }
}
