package com.bridelin.common.api;

import com.bridelin.common.VirtualServerImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;

import java.util.Map;

/**
 * When connecting to a server to obtain resources, a VirtualServer is used to identify the server.  Each VirtualServer has a name,
 * network addresses, and a set of parameters which define how content within that VirtualServer will be treated.
 *
 */

public abstract class VirtualServer
{

	// CLASSIFICATION
	public static String CLASSIFICATION_ADMIN_GROUP_PRINCIPALID="classificationAdminGroupPrincipalID";
	/**
	 * These two keys are public and not final, so any code can reassign them.
	 */
	public static String CLASSIFICATION_USERS_GROUP_PRINCIPALID="classificationUsersGroupPrincipalID";
	
	// BRANDING
	public static final String BRANDING_SITE_TITLE = "brandingSiteTitle"; // The VS Branding Site Title
	public static final String BRANDING_LOGO_PATH = "brandingLogoPath"; // The VS Branding Logo Path
	public static final String BRANDING_LOGO_LINK_HREF = "brandingLogoLinkHref"; // The HREF to go to when clicking on the logo
	/**
	 * Unlike the entries above, the DEFAULT values here are paths and not parameter keys.
	 */
	public static final String BRANDING_DEFAULT_LOGO_PATH = "/logo.png";  // The default HREF for logo images
	public static final String BRANDING_DEFAULT_LOGO_DIR = "/images";  // The default directory for logo images
	public static final int BRANDING_LOGO_WIDTH = 82;
	public static final int BRANDING_LOGO_HEIGHT = 35;

	// MOBILE BRANDING
	public static final String MOBILE_BRANDING_SITE_TITLE = "mobileBrandingSiteTitle"; // The Mobile Branding Site Title
	public static final String MOBILE_BRANDING_SITE_TITLE_DEFAULT = "Bridelin"; // The Mobile Default Branding Site Title
	public static final String MOBILE_BRANDING_LOGO_PATH = "mobileBrandingLogoPath"; // The Mobile Branding Logo Path
	public static final String MOBILE_BRANDING_LOGO_LINK_HREF = "mobileBrandingLogoLinkHref"; // The HREF to go to when clicking on the mobile logo
	public static final String MOBILE_BRANDING_DEFAULT_LOGO_PATH = "/bridelinMobileLogo.png";  // The default HREF for mobile logo images
	public static final String MOBILE_BRANDING_DEFAULT_LOGO_DIR = "/css/images";  // The default directory for mobile logo images
	public static final int MOBILE_BRANDING_LOGO_WIDTH = 147;
	public static final int MOBILE_BRANDING_LOGO_HEIGHT = 169; 	
	
	/**
	 * Finds and returns an array of all VirtualServers in the database
	 */
	static public VirtualServer[] findVirtualServers()
    {
		// All lookups are delegated to VirtualServerImpl, and the URL form goes through
		// NetworkAddress.
		return VirtualServerImpl.findVirtualServers();
    }

	/**
	 * add a new virtual server to the database
     * @param p_serverName is the name of the server to be added
     * @throws BridelinException if there is a failure adding the virtual server
	 */
	static public void addNewVirtualServer(String p_serverName) throws BridelinException
	{
		VirtualServerImpl.internalAddNewVirtualServer(p_serverName);
	}

	/**
	 * finds the VirtualServer based on the name
	 */
    static public VirtualServer find(String p_name)
    {
		return VirtualServerImpl.find(p_name);
    }

	/**
	 * finds the VirtualServer for the URL
	 */
    static public VirtualServer find(URL p_URL)
    {
    	return NetworkAddress.findVirtualServer(p_URL);
    }

	/**
	 * Get the ID of this VirtualServer.
	 * @return the ID of this VirtualServer
	 */
	public abstract int getID();

	/**
	 * Get the name of the VirtualServer
	 * 
	 * @return the name of the virtual server
	 */
	public String getName()
	{
		return m_vsString;
	}

	/**
	 * Get the windows NetBIOS domain name for this server
	 * @return the windows NetBIOS domain name
	 */
	public abstract String getNetBIOSName();
	
	/**
	 * check if this is the default server
	 * @return true if this is the default server
	 */
	public abstract boolean isDefaultVirtualServer();

	/** 
	 * Check for VirtualServer equivalence
	 * @param p_obj is the object to be compared to this VirtualServer
	 * @return true if this virtualServer is equal to (or "the same" as) p_obj, else false
	 */
	public abstract boolean equals(Object p_obj);

	/**
	 * returns the default VirtualServer, or the first VirtualServer if no default is found
	 */
	static public VirtualServer getDefaultVirtualServer()
	{
		// If no server has the configured default ID, the first one found is used instead; this
		// throws ArrayIndexOutOfBoundsException when no servers exist.
		VirtualServerImpl l_default = (VirtualServerImpl)VirtualServerImpl.find(Parameters.getDefaultVirtualServerID());
		if (l_default==null)
			l_default = (VirtualServerImpl)VirtualServer.findVirtualServers()[0];
		return l_default;
	}

	/**
	 * Allows access to specific parameters set for this VS.
     * @param p_parameterName is the Constant name defining the requested parameter.
     * @return a String representing the value for the requested parameter, null if not found.
	 */
	public abstract String getVirtualServerParameter(String p_parameterName);

	/**
	 * If the context user is not an administrator, this will throw an exception.
     * @param p_context is the Context being used for checking security at the admin level.
     * @param p_isDefault is the boolean setting which determines whether or not to set this VS as the default VirtualServer
     * @throws BridelinException if there is a failure to set the VS as default
     * @throws AdministratorAccessException if the Context user does not have adequate permissions
	 */
	public abstract void setVirtualServerIsDefault(Context p_context, boolean p_isDefault) throws BridelinException;

	/**
     * @param p_newName
     * @param p_context
     * @throws AdministratorAccessException
     * @throws DuplicateObjectException
     */
    public abstract void changeVirtualServerName(String p_newName, Context p_context) throws BridelinException;

	/**
     * 
     * @param p_type
     * @param p_address
     * @param p_port
     * @param p_context
     * @throws AdministratorAccessException
     * @throws DuplicateObjectException
     */
    public abstract void addNewNetworkAddress(int p_type, String p_address, int p_port, Context p_context) throws BridelinException;

	/**
     * 
     * @param p_type
     * @param p_address
     * @param p_port
     * @param p_context
     * @throws LastAccessException
     * @throws AdministratorAccessException
     */
    public abstract void deleteNetworkAddress(int p_type, String p_address, int p_port, Context p_context) throws BridelinException;

	/**
     * Returns array of networkAddresses associated with virtualServer
     */
    public abstract NetworkAddress [] findAllNetworkAddresses() throws BridelinException;

	/**
	 * Sets the value of the specified virtualServer parameter.
     * @param p_parameterName is the Constant name defining the requested parameter.
     * @param p_value is the String value for the parameter requested.
     * @param p_context is the Context being used for checking security at the admin level.
     * @throws BridelinException if a database failure occurs.
     * @throws AdministratorAccessException if the context user does not have adequate permissions
	 */
	public abstract void setVirtualServerParameter(String p_parameterName, String p_value, Context p_context) throws BridelinException;


	/** The name of the virtual server */
	protected String m_vsString;
	/**The netBIOS name*/
	protected String m_netBIOSName;
	/** Map of Parameter values associated with this virtualServer*/
	protected Map<String,String> m_vsparameter;
	
	/**
	 * Protected so that only subclasses such as VirtualServerImpl create instances.
	 */
	protected VirtualServer() {};


	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/VirtualServer.java#47 $");
	}
}
