/*
 * Checks SMB share connections and user logons for the JLAN server. authenticateUser treats the
 * client as an SMBBridelinClientInfo and tries the sent password against each of its candidate
 * users through validatePassword. It records each result on the client, then turns the combined
 * result into a status code, and anonymous clients get a guest or failure code instead.
 * validatePassword either decrypts the locally stored authenticator and checks it against the sent
 * bytes using the class-wide challenge key, or, when LDAP is on, passes the decoded text to the
 * directory service for the server group's SMB workgroup domain.
 */
package com.bridelin.storageServer.smb;

import com.starla.smb.server.Authenticator;
import com.starla.smb.server.ClientInfo;
import com.starla.smb.server.SMBSrvSession;
import com.starla.smb.server.SharedDevice;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.EncryptionRoutine;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.DomainImpl;
import com.bridelin.util.XSSLog;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Authenticates clients which connect to the SMB server.
 * 
 */

public class SMBAuthenticator extends Authenticator
{
	/**
	 * This array is filled once by the static initializer and shared by every instance, so the key
	 * used to check a response is the same one getChallengeKey hands out.
	 */
	private static byte[] m_challengeKey = new byte[8];
	private static SecureRandom m_secureRandom = new SecureRandom();
	/**
	 * This is fetched once at class load and used to decrypt each user's stored authenticator when
	 * LDAP is off.
	 */
	private static EncryptionRoutine m_er = Parameters.getEncryptionRoutine();
	
	/**
	 * Constructor for SMB authenicator and setup.
	 */
	public SMBAuthenticator()
	{
		setAccessMode(1);

		// Encrypted passwords are turned on in the base class before any logon is handled.
		setEncryptedPasswords(true);
	}

	/**
	 * Returns 1 for any non-null client, whatever the share or share password. A null client gets
	 * 1 only when allowGuest is true, otherwise 0.
	 */
	public int authenticateShareConnect(ClientInfo client, SharedDevice share, String sharePwd, SMBSrvSession sess)
	{
		// Debug
		if ( XSSLog.m_bAdminTrace )
			XSSLog.log( 35, "SMBAuthenticator:119", "authenticateShareConnect called" );
		
		// A null client passes through this cast unchanged and is handled by the null check below.
		SMBBridelinClientInfo bridelinClient = (SMBBridelinClientInfo) client;
		
		if ( XSSLog.m_bAdminTrace )
			XSSLog.log( 35, "SMBAuthenticator:119", "clientinfo = " + bridelinClient + ", allowguest = " + ((allowGuest()) ? "true" : "false") );

		if( bridelinClient == null )
		{
			if( allowGuest() == true )
				return 1;

			return 0;
		}

		return 1;
	}
	
	/**
	 * Returns 0 when the client reports success after all users are tried, and -2 when it does not
	 * or when no password was sent. A null or unauthenticated-principal client gets 268435456 if
	 * guests are allowed, otherwise -3. The switch below only logs and never changes the status.
	 */
	public int authenticateUser( ClientInfo p_client, SMBSrvSession p_sess, int p_alg )
	{
		int l_authStatus = -1 ;		//default to failure
		SMBBridelinClientInfo l_xyClient = (SMBBridelinClientInfo) p_client;
		
		UserBase[] l_xyUsers = null;
		
		if ( XSSLog.m_bAdminTrace )
			XSSLog.log( 35, "SMBAuthenticator:119", "authenticateUser called" );
				
		// Anonymous principals skip password checking here and are handled by the guest branch
		// below.
		if ( p_client != null && ! l_xyClient.isUnauthenticatedPrincipal() ){
		
		//password is not null or its password type is ANSI
			if ( p_client.getPassword() != null || p_client.hasANSIPassword() ) {
														
			//determine if unicode or ANSI authentication should occur
				boolean l_unicodeAuth = !p_client.hasANSIPassword(); 
					
				byte[] l_sentPasswordBytes ;
				String l_encoding;
				
				// A Unicode response uses getPassword with UTF-8. An ANSI response uses
				// getANSIPassword with US-ASCII and forces the algorithm to 0, so the caller's
				// p_alg is ignored for ANSI.
				if ( l_unicodeAuth ){	//Unicode
					l_sentPasswordBytes 		= p_client.getPassword();
					l_encoding 							= StandardCharsets.UTF_8.name();
				} else {							//ANSI
					l_sentPasswordBytes 		= p_client.getANSIPassword();
					l_encoding 							= StandardCharsets.US_ASCII.name();	
					p_alg 									= 0; 										
				}
				
				// Every candidate user is tried, not just the first match. Each result goes to
				// setAuthSuccessful, and didAuthSucceed decides the final status.
				l_xyUsers = l_xyClient.getUsers();
				
				for( int i=0; i < l_xyUsers.length; i++ ) {
				
				//attempt to authenticate
					UserBase l_xyUser = l_xyUsers[i];
				
					boolean l_passedAuth = validatePassword( l_xyUser, l_unicodeAuth, l_sentPasswordBytes, p_alg, l_encoding );
				
					l_xyClient.setAuthSuccessful( l_xyUser,  l_passedAuth );
				}
				
				l_authStatus = ( l_xyClient.didAuthSucceed() ? 0 : -2 );
									
			} else {
				//User must send a password
				l_authStatus = -2;
			}
		}
		
		// This test runs after the password branch, so it overrides any earlier status for
		// anonymous clients. When p_client is null the || short-circuits and l_xyClient is not
		// dereferenced.
		if( p_client == null || l_xyClient.isUnauthenticatedPrincipal() ) {
			
		//ANON user	
			l_authStatus = ( allowGuest() ? 268435456 : -3 );
		}

	//debugging
		switch(l_authStatus){
			case 0:
				if( l_xyClient.isUnauthenticatedPrincipal() ){			//shouldn't ever happen here.
					XSSLog.log( 37, "SMBAuthenticator:140", "Expected authenticated principal" );				
				} else {
					if ( XSSLog.m_bAdminTrace )
						XSSLog.log( 35, "SMBAuthenticator:141","Authenticated '" + l_xyClient.getUserName() + "'" );
				}
				break;
			case -1:
				if ( XSSLog.m_bAdminTrace )
					XSSLog.log( 35, "SMBAuthenticator:146","Guest login not permitted" );
				break;
			case 268435456:
				if( ! l_xyClient.isUnauthenticatedPrincipal() ){		//shouldn't ever happen here.
					XSSLog.log( 37, "SMBAuthenticator:143", "Expected unauthenticated principal" );				
				} else {
					if ( XSSLog.m_bAdminTrace )
						XSSLog.log( 35, "SMBAuthenticator:144","Guest authentication '" + l_xyClient.getUserName() + "'" );
				}
				break;
			case -2:
				if ( XSSLog.m_bAdminTrace )
					XSSLog.log( 35, "SMBAuthenticator:186","Authentication failure:  Bad Password for '" + l_xyClient.getUserName() + "'" );

				break;
			case -3:
				if ( XSSLog.m_bAdminTrace )
					XSSLog.log( 35, "SMBAuthenticator:191","Authentication failure:  Bad Username for '" + l_xyClient.getUserName() + "'" );
				break;
			default:
				if ( XSSLog.m_bAdminTrace )
					XSSLog.log( 35, "SMBAuthenticator:196","Authentication failure: " + l_authStatus + " for '" + l_xyClient.getUserName() + "'" );
				break;		
		}
	
		return l_authStatus;	
	}
	
	public byte[] getChallengeKey(){
		return m_challengeKey;
	}

	/**
	 * validate if the password from the SMB client is accurate
	 * @return boolean result of authentication attempt
	 */
	private boolean validatePassword( UserBase l_xyUser, boolean l_unicodeAuth, byte[] l_sentPasswordBytes, int p_alg, String l_encoding ){
			
		String l_displayName = null;
		try{
			l_displayName = l_xyUser.getDisplayName();
		}catch( BridelinException xe ){
			// Without a display name neither check below can run, so this user fails at once.
			XSSLog.logException( 37, "SMBAuthenticator:215", "Unable to get username", xe );
			return false;
		}
		
		if ( XSSLog.m_bAdminTrace )
			XSSLog.log( 35, "SMBAuthenticator:219", "Attempting to authenticate user '" + l_displayName + "' (" + l_xyUser + ")" );
			
		//----------------------------------------------------------------------------------------------------------
		// User authentication
		//----------------------------------------------------------------------------------------------------------

	//When LDAP is off authenticate via our self generated password database
		boolean authSuccessful = false;
		try{
			// In local mode the stored authenticator is decrypted and decoded with the same
			// charset as the sent bytes. It is then checked by the inherited four-argument
			// validatePassword against the shared challenge key and algorithm.
			if( !DirectoryServiceUtil.isLdapOn() ){
				//compare the password using the challenge sent to us and the bytes from the local database
				byte[] tcp = m_er.decrypt(l_xyUser.getAuthenticator());	
			
				try {
					String truePassword = new String(tcp, l_encoding);
					authSuccessful = validatePassword(truePassword, l_sentPasswordBytes, getChallengeKey(), p_alg );							
				}
				catch( UnsupportedEncodingException l_uee ) {
					XSSLog.logException( 37, "SMBAuthenticator:176", "Unsupported encoding: " + l_encoding, l_uee );
					authSuccessful = false;
				}

			}else{//attempt to authenticate against domain controller 
				
				//attempt to get server group
				ServerGroup serverGroup = ServerGroup.getCurrentServerGroup();
				// In directory mode the domain is looked up by the current server group's SMB
				// workgroup name. The sent bytes are decoded as text and checked for the display
				// name against that domain.
				String smbDomainName = serverGroup.getSMBWorkgroup();	
				Domain smbDomain = DomainImpl.getDomain(smbDomainName);	
						
				try {
					String truePassword = new String(l_sentPasswordBytes, l_encoding);			
					authSuccessful = DirectoryServiceUtil.authenticateUserActiveDir( l_displayName, smbDomain, truePassword );	
				} catch (UnsupportedEncodingException l_uee) {
					XSSLog.logException(37, "SMBAuthenticator:177", "Unsupported encoding: " + l_encoding, l_uee);
					authSuccessful = false;
				}
				
				if( XSSLog.m_bAdminTrace )
					XSSLog.log( 35, "SMBAuthenticator:175", "DirectoryService authentication for " + smbDomain );

			}
		}catch( BridelinException xe ){
			// Any BridelinException leaves authSuccessful false, so lookup or decryption errors
			// count as a failed password rather than propagating.
			XSSLog.logException( 37, "SMBAuthenticator:264", "Could not authenticate: '" + l_displayName + "'", xe );
		}

		if ( XSSLog.m_bAdminTrace ){
			XSSLog.log( 35, "SMBAuthenticator:279","Attempted authentication of '" + l_displayName + "' (" + l_xyUser + ") " + ( authSuccessful ? "succeeded" : "failed"));
		}

		return authSuccessful;
	}
	
	
	static
	{
		// This runs once when the class loads, so the challenge stays the same for every session
		// while the class stays loaded.
		m_secureRandom.nextBytes(m_challengeKey);
		
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBAuthenticator.java#46 $");
	}
}
