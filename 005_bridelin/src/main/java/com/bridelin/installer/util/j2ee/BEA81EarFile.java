/*
 * EAR BUILDER THAT SENDS SUPPORTING JARS TO APP-INF/lib AND CLASSES TO APP-INF/classes. IT ADDS
 * weblogic.xml TO THE xythosadmin.war, SETS BASIC AUTH IN THE ADMIN web.xml AND PRINTS AN EXTRA
 * MESSAGE WHEN THE EAR IS DONE.
 */
package com.bridelin.installer.util.j2ee;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.xml.WebXmlFile;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.io.File;
import java.io.IOException;

public class BEA81EarFile extends EarFile
	{
	private File m_wfsDir;
	
	public BEA81EarFile(File p_dir, String p_name)
		{
		super(p_dir, p_name);
		m_wfsDir=p_dir;
		}
		
	/**
	 * THESE OVERRIDES DON'T CALL EarFile'S VERSIONS. NO JAR NAMES ARE RECORDED AND THE LOOSE-CLASS
	 * FLAG STAYS UNSET.
	 */
	@Override
	public void addSupportingJar(File p_file)
		{
		internalAddEntry(p_file, LIB_LOCATION);
		}	
	
	@Override
	public void addSupportingJarTree(File p_dir)
		{
		internalAddTree(p_dir, ".jar", LIB_LOCATION);
		}
	
	@Override
	public void addSupportingClass(File p_file)
		{
		internalAddEntry(p_file, CLASS_LOCATION);
		}
		
	@Override
	public void addSupportingClassTree(File p_dir)
		{
		internalAddTree(p_dir, "*", CLASS_LOCATION);
		}		
		
	/**
	 * EMPTY, SO WarFile.create(String) WOULD WRITE NO Class-Path ATTRIBUTE.
	 */
	@Override
	public String getClassPath()
		{
		return "";
		}
	
	@Override
	public void configureAdminWebXml(WebXmlFile p_webxml) throws InstallModelException
		{
		p_webxml.setAuthMethod("BASIC");
		}
		
	@Override
	public void preWarCreateHook(WarFile p_war, String p_adminRealmName) throws IOException
		{
		// THE NAME MATCH IS EXACT AND CASE-SENSITIVE. THE DESCRIPTOR IS READ FROM j2ee/bea UNDER
		// THE EAR'S OWN DIRECTORY.
		if (p_war.getName().equals("xythosadmin.war"))
			{
			File l_weblogicDescriptor=new File(m_wfsDir, "j2ee/bea/weblogic.xml");
			p_war.addEntry(l_weblogicDescriptor, "WEB-INF");
			}
		}
		
	@Override
	public void announceCreateEnd()
		{
		InstallerUtil.println();
		InstallerUtil.println("J2EE_NO_DIGEST_AUTH_SUPPORT");
		}
		
	//LIBRARIES AND CLASSES GO INTO THE EAR'S APP-INF FOLDER
	private static final String LIB_LOCATION="/APP-INF/lib";
	private static final String CLASS_LOCATION="/APP-INF/classes";
		
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/j2ee/BEA81EarFile.java#16 $");
		}
	}
