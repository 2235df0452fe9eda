/*
 * Authenticates a login either through a MAC-signed request or, when no MAC parameter is present,
 * through the base module's standard login. For a MAC request, doAuthenticate reads coll_id,
 * class_id and MAC from the request and loads the shared key from the datatel-gateway plug-in's
 * config.properties. It passes them to authenticateDatatel, which recomputes the MAC from coll_id,
 * class_id and the key. It then loads the user whose batch UID equals coll_id and returns that
 * user's name only if the MAC matched.
 */
package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.plugin.PlugInConfig;
import blackboard.util.PropertiesUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DatatelAuthModule extends BaseAuthenticationModule {

	private static final String DATATEL_AUTH_TYPE = "datatel";

	/**
	 * Looked up under exactly this name in config.properties.
	 */
	private final static String SHAREDKEYPROP = "datatal.sharedkey";

	private static final String DATATEL_PROP_KEYS[] = { "impl" };

	public String[] getPropKeys() {
		return DATATEL_PROP_KEYS;
	}

	public boolean isExternalAuth() {
		return false;
	}

	/**
	 * The MAC path is taken whenever a MAC parameter exists, even an empty one; an empty MAC then
	 * fails as missing credentials, because getDatatelAuthParams returns null.
	 */
	public String doAuthenticate(HttpServletRequest request, HttpServletResponse response) throws BbAuthenticationFailedException,
			BbSecurityException, BbCredentialsNotFoundException {

		String strCollId;
		String strClassId;
		String strMAC;
		String authUser;
		String secretKey = null;

		
		Map<String, String> authenticateParams = null;
		//check if Datatel Mac parameter set
		if ( request.getParameter("MAC") != null  ) {
				_logger.logDebug("Attempting Datatel authentication");
				
				authenticateParams = getDatatelAuthParams( request );
	
				if ( authenticateParams == null ) {
					throw new BbCredentialsNotFoundException();
				}
	
				//Get the user account information
				strCollId = authenticateParams.get("coll_id");
				strClassId = authenticateParams.get("class_id");
				strMAC = authenticateParams.get("MAC");
	
				try {
					// getSecretKey catches its own errors and returns null, so a missing key
					// surfaces as an invalid-credentials failure in authenticateDatatel rather
					// than as an exception here.
					secretKey = getSecretKey();
				} catch ( Exception ex ) {
					_logger.logError("DatatelAuthModule: Error loading config file");
				}
	
				authUser = authenticateDatatel(strCollId, strClassId, strMAC, secretKey);
				return authUser;
		} else {
			//do standard Bb authentiatation
			_logger.logDebug("Attempting BB Database authentication");
			getUseChallenge();
			return super.doAuthenticate(request, response);
		}
	}
	
	
	
	protected String authenticateDatatel(String collId, String classId, String Mac, String sharedSecret) throws BbAuthenticationFailedException,
			BbSecurityException {

		_logger.logDebug("Entering authenticateDatatel");
		String userName = collId;
		boolean goodCredentials = false;

		UserDbLoader userDbLoader = null;
		User user = null;
		try {

			// With a null key neither the MAC check nor the user lookup runs, so goodCredentials
			// stays false and the method throws InvalidCredentialsException below.
			if (null != sharedSecret) {
				goodCredentials = validateCredentials(collId, classId, Mac, sharedSecret);
			
				userDbLoader = UserDbLoader.Default.getInstance();
				// coll_id is used as the batch UID. The lookup runs before the MAC result is acted
				// on, and that result only takes effect after the try block.
				user = userDbLoader.loadByBatchUid(userName);
				if (null == user) {
					
					throw new BbAuthenticationFailedException(getBundle().getString("auth.impl.invalid.username"));
				}
			}
		} catch (PersistenceException pe) {
			_logger.logError("Error processing authentication request: ", pe);
			throw new BbAuthenticationFailedException(getBundle().getString("auth.impl.general.error"), pe);

		} catch (Exception ve) {
			_logger.logError("Error processing external credentials: ", ve);
			throw new BbSecurityException(getBundle().getString("auth.impl.general.error"));
		}

		if (!goodCredentials) {
			
			throw new InvalidCredentialsException(getBundle().getString("auth.impl.invalid.credentials"));
		}

		
		_logger.logDebug("Leaving authenticateDatatel");
		return user.getUserName();
	}

	private String getSecretKey()  {
		
		String sharedKey = null;
		try {
			PlugInConfig pic = new PlugInConfig( "bb", "datatel-gateway" );
			File configFile = new File(pic.getConfigDirectory(), "config.properties");
			
			// A missing file is logged and leaves the key null.
			if ( configFile.exists() ) {
				Properties props = PropertiesUtil.loadFromFile(configFile);
				sharedKey = props.getProperty(SHAREDKEYPROP);
			} else {
				_logger.logError("Unable to find config file");
			}
			
		} catch (Exception ex) {
			_logger.logError("DatatelAuthModule:getSecretKey: Error loading plugin config file", ex);
		}
	
		return sharedKey;
	}
	
	private Map<String, String> getDatatelAuthParams(HttpServletRequest request) {
		
		_logger.logDebug("Entering getDatatelAuthParams");
		
		Map<String, String> authParams = null;

		String collId = request.getParameter("coll_id");
		String classId = request.getParameter("class_id");
		String mac = request.getParameter("MAC");

		//this is so its just the course id and doesn't have a NULL vlaue being passed in
		if (classId == null || classId.length() == 0) {
			classId = "NOCOURSE";
		}

		//verify coll_id is set
		if (collId == null || collId.length() == 0) {
			return null; //coll_id parameter not passed in.
		}

		//verify that MAC is set
		if (mac == null || mac.length() == 0) {
			return null;
		}

		authParams = new Hashtable<String, String>();
		authParams.put("class_id", classId);
		authParams.put("coll_id", collId);
		authParams.put("MAC", mac);

		_logger.logDebug("Exiting getDatatelAuthParams");
		return authParams;
	}

	private boolean validateCredentials(String collId, String classId, String mac, String sharedSecret) throws UnsupportedEncodingException {

		byte[] _key = sharedSecret.getBytes("UTF-8");
		// The signed text is coll_id directly followed by class_id with no separator, so coll_id
		// 123 with class_id BIO101 gives 123BIO101.
		byte[] authString = (collId + classId).getBytes("UTF-8");
		byte[] macDigest = getKeyedDigest(authString, _key);

		String macString = getHexStringFromByteArray(macDigest);
		 
		
		_logger.logDebug("Comparing incoming MAC with computed MAC");

		// Case is ignored, so an incoming MAC in upper- or lower-case hex matches the lower-case
		// hex built here.
		return macString.equalsIgnoreCase(mac);

	}
	
	private byte[] getKeyedDigest(byte[] buffer, byte[] key) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(buffer);
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException("DatatelAuthModule: No such Algorithm (md5)");
		}
		// digest(key) adds the key after the auth string before finishing, so the result is MD5
		// over the auth string followed by the key.
		return md5.digest(key);
	}
	
	private String getHexStringFromByteArray(byte[] digest) {
		StringBuilder hexString = new StringBuilder();

		for (int i = 0; i < digest.length; i++)
		{
			// Masking with 0xFF maps a negative byte into 0 to 255, so -1 gives ff. A one-digit
			// result such as a for 10 gets a leading zero, so each byte yields two characters and
			// the 16-byte MD5 yields 32.
			String hex = Integer.toHexString(0xFF & digest[i]);
			if (hex.length() == 1) {
				hexString.append("0" + hex);
			} else {
				hexString.append(hex);
			}
		}
		
		return hexString.toString();
	}

	public String getAuthType() {
		return DATATEL_AUTH_TYPE;
	}
	
}
