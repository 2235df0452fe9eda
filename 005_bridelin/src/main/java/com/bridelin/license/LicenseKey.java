package com.bridelin.license;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.Hex;
import com.bridelin.common.bootstrap.StartupParameters;
import com.bridelin.util.XSSLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Checks a key of the form TYPE-digest-users-yyyy/mm/dd, or OEM-name-digest-users-yyyy/mm/dd. The
 * digest must equal digestString of the type, OEM name, date, user count and m_random joined in
 * that order.
 */
public class LicenseKey {

    public final static int EVAL = 0;
    public final static int PRODUCT = 1;
    public final static int OEM = 2;

    public final static String EVALSTRING = "EVAL";
    public final static String PRODUCTSTRING = "PRODUCTION";
    public static final String OEMSTRING = "OEM";

    private final static int OFFSET_DAYS_PRODUCT = 62;	// How many days ahead of today a production license date may lie
    private final static int OFFSET_DAYS_EVAL = 182;	// How many days ahead of today an eval license date may lie

    private String m_key;
    private int m_type;
    private int m_users;
    private String m_date;

    
    public LicenseKey(String p_keyText) {
        int      l_index1     = 0;
        int      l_index2     = 0;
        m_valid  = true;
        String   l_type       = "";

        // A null key text throws here, and getLicensedUserCount turns that into 0. An unrecognised
        // prefix leaves m_type at 0, which equals EVAL, with m_valid false.
        if (p_keyText.startsWith(PRODUCTSTRING)) {
            m_type  = PRODUCT;
            l_type  = PRODUCTSTRING;
            l_index1 = PRODUCTSTRING.length();
        } else if (p_keyText.startsWith(EVALSTRING)) {
            m_type  = EVAL;
            l_type  = EVALSTRING;
            l_index1 = EVALSTRING.length();
        } else if (p_keyText.startsWith(OEMSTRING)) {
            m_type = OEM;
            l_type = OEMSTRING;
            l_index1 = OEMSTRING.length();
            // The OEM name runs up to the next dash. l_index1 then points at that dash, so the
            // shared parsing below starts at the same position as for the other types.
            l_index2 = p_keyText.indexOf("-", l_index1 + 1);
            m_oem = p_keyText.substring(l_index1 + 1, l_index2);
            l_index1 = l_index2;
            l_index2 = 0;
        } else  {
            m_valid = false;
        }
        
        if (m_valid) {
            String l_digest = "";
            String l_toEncrypt = "";
            try {
    			// A missing dash gives -1, which makes substring throw
    			// StringIndexOutOfBoundsException and marks the key invalid.
    			l_index2 = p_keyText.indexOf("-", l_index1 + 1);
    			l_digest = p_keyText.substring(l_index1 + 1, l_index2);
    			l_index1 = p_keyText.indexOf("-", l_index2 + 1);
    			m_users  = Integer.parseInt(p_keyText.substring(l_index2 + 1, l_index1));
    			m_date   = p_keyText.substring(l_index1 + 1);
    			// The digest input is rebuilt from the parsed values, so users "025" in the key is
    			// hashed as "25". Non-OEM keys contribute an empty OEM name.
    			l_toEncrypt = l_type + m_oem + m_date + m_users + m_random;
            }
            catch(StringIndexOutOfBoundsException l_se) {
            	m_valid = false;
            }
            try {
    			if (m_valid) {	
                    m_valid = l_digest.equals(digestString(l_toEncrypt));

    				if (m_valid) {
    					m_key = p_keyText;
    				}
    			}
            } catch (Exception l_e) {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
                m_valid=false;
            }
        }
    }

    public int getLicenseType() {
        return m_type;
    }
    
    public int getLicenseUsers() {
        return m_users;
    }


    /**
     * @return TRUE if this licenseKey is valid and will work for license evaluations
     */
    public boolean isValidToRun() {
        // PRODUCTION keys are not checked for expiry here, only that their date lies within the
        // allowed window ahead. OEM keys skip all date checks.
        if (m_type == PRODUCT) {
            return isDigestValid() && isValidDate();
        } else if (m_type == EVAL) {
            return isDigestValid() && isValidDate() && isBeforeDate();
        } else if (m_type == OEM) {
            return isDigestValid();
        } else {
            return false;
        }
    }


    /**
     * @return TRUE if this licenseKey will work for installing
     */
    public boolean isValidToInstall() {
        if (m_type == OEM) {
        	// Licenses should only work on or before their expiration date
            return isDigestValid() && isBeforeDate();
        } {
            return isDigestValid() && isValidDate() && isBeforeDate();
        }
    }


    /**
     * @return TRUE if this <code>LicenseKey</code> represents a valid digest key.
     */
    public boolean isDigestValid() {
        return m_valid;
    }


    /**
     * Computes the MD5 digest of the given string as a hex string.
     *
     * @param p_toDigest The string to digest.
     *
     * @return The digested version of the input String
     *
     * @exception Exception if there is an error during the actual digest process.
     */
    public static String digestString(String p_toDigest) throws Exception {
        MessageDigest l_digest = MessageDigest.getInstance("MD5");
        l_digest.update(p_toDigest.getBytes(StandardCharsets.UTF_8));
        byte[] l_result = l_digest.digest();
        return Hex.bytesToHex(l_result);
    }


    /**
     * Creates a <code>String</code> representation of a date in this format: yyyy/mm/dd .
     *
     * @param p_daysFromNow	Number of days from today from which to return the formatted date string.  If
     *												set to zero, date will be of today.  If a date in the past is desired, pass in a negative
     *												number.
     * @return The formatted date.
     */
    public static String createDateString(int p_daysFromNow) {
        TimeZone l_timezone = getUserTimeZone();
        Calendar l_now = Calendar.getInstance(l_timezone);

		if (p_daysFromNow != 0)
		{
			l_now.add(Calendar.DATE, p_daysFromNow);
		}

		// Calendar months are zero-based, hence the +1. Month and day are padded to two digits, so
		// 3 becomes "03".
		String l_month = Integer.toString(l_now.get(Calendar.MONTH) + 1);
		String l_day = Integer.toString(l_now.get(Calendar.DATE));
		String l_year = Integer.toString(l_now.get(Calendar.YEAR));

		if (l_month.length() < 2) {
			l_month = "0" + l_month;
		}
		if (l_day.length() < 2) {
			l_day = "0" + l_day;
		}

		return l_year + "/" + l_month + "/" + l_day;
    }


    /**
     * @return LicenseKey from the environment
     */
    public static LicenseKey getKeyFromProperties() {
        String l_licenseText = StartupParameters.getLicense();
        return new LicenseKey(l_licenseText);
    }


    /**
     * @return The number of licensed users or 0 in the case of an exception
     */
    public static int getLicensedUserCount() {
        int l_count = 0;
        try {
            LicenseKey l_license = getKeyFromProperties();
            l_count = l_license.getLicenseUsers();
        } catch (Exception l_e) {
            XSSLog.logException(0, "LicenseKey:1787" , "Failed to obtain licensed user count" , l_e);
        }
        return l_count;
    }

    
    //////////////////////////////////////////////////////////////////////
    ////// PRIVATE INTERFACE   ///////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    /**
     * This string is used in the hashing of a valid key.
     */
    private static final String m_random = "5a5l1t9s7d7r1a0w2d0e2d0n0a1l5o2r4n1i9b7o7r";


    protected String getKey() {
        return m_key;
    }


    private boolean isValidDate() {
        TimeZone l_timezone = getUserTimeZone();

        Calendar l_licenseDate = getLicenseDate(l_timezone);
        if (l_licenseDate == null) {
            return false;
        }

        Calendar l_now = Calendar.getInstance(l_timezone);
        if (m_type == EVAL) {
            l_now.add(Calendar.DATE, OFFSET_DAYS_EVAL);
        } else if (m_type == PRODUCT) {
            l_now.add(Calendar.DATE, OFFSET_DAYS_PRODUCT);
        } else if (m_type == OEM) {
            return true;
        } else {
            return false;
        }
        // Valid when the license date is no later than today plus the offset; an EVAL date may be
        // at most 182 days ahead.
        return !l_now.before(l_licenseDate);
    }


    private Calendar getLicenseDate(TimeZone p_timezone) {
        if (m_date == null)
        {
            return null;
        }
        // Expects yyyy/mm/dd at fixed positions: year 0-4, month 5-7, day 8-10. Separators are not
        // checked, and months are converted to zero-based.
        int l_year = Integer.parseInt(m_date.substring(0,4));
        int l_month = Integer.parseInt(m_date.substring(5,7)) - 1;
        int l_day = Integer.parseInt(m_date.substring(8,10));

        Calendar l_dateCalendar = Calendar.getInstance(p_timezone);
        l_dateCalendar.set(l_year, l_month, l_day);
        return l_dateCalendar;
    }


    private boolean isBeforeDate() {
        TimeZone l_timezone = getUserTimeZone();

        Calendar l_licenceDate = getLicenseDate(l_timezone);
        if (l_licenceDate == null) {
            return false;
        }
        // Adding one day keeps the license usable through the whole of its stated date.
        l_licenceDate.add(Calendar.DATE, 1);
        Calendar l_now = Calendar.getInstance(l_timezone);

        return l_now.before(l_licenceDate);
    }


    private static TimeZone getUserTimeZone() {
        TimeZone l_tz = null;
        String l_tzString = System.getProperty("user.timezone");
        if(null != l_tzString) {
            // TimeZone.getTimeZone returns GMT for an unknown ID rather than null, so the default
            // zone is used only when the property is unset.
            l_tz = TimeZone.getTimeZone(l_tzString);
        }
        if(null == l_tz) {
            l_tz = TimeZone.getDefault();
        }
        return l_tz;
    }

    
    private String m_oem = "";
    private boolean m_valid;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/license/LicenseKey.java#38 $");
    }
}
