/*
 * WEBSPHERE EAR. create QUEUES AN OPTIONAL POLICY FILE BEFORE HANDING OFF TO EarFile. A FILTER ON
 * THE TWO-ARGUMENT internalAddEntry CATCHES FILES FROM SINGLE ADDS AND TREE WALKS ALIKE. THE ADMIN
 * web.xml CHECK ONLY PRINTS.
 */
package com.bridelin.installer.util.j2ee;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.xml.WebXmlFile;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.io.File;
import java.io.IOException;

public class WAS51EarFile extends EarFile
	{
	public WAS51EarFile(File p_dir, String p_name)
		{
		super(p_dir, p_name);
		m_dir=p_dir;
		}

	@Override
	public void configureAdminWebXml(WebXmlFile p_webxml) throws InstallModelException
		{
		//WARN WHEN DIGEST AUTH IS CONFIGURED, WEBSPHERE DOESN'T SUPPORT IT
		if ("DIGEST".equals(p_webxml.getAuthMethod()))
			{
			InstallerUtil.println();
			InstallerUtil.println("XM_J2EE_NO_DIGEST_AUTH_SUPPORT");
			InstallerUtil.println();
			}
		}

	@Override
	public void create() throws IOException
		{
		//INCLUDE THE WEBSPHERE SECURITY POLICY IF THERE IS ONE
		File l_policy=new File(m_dir, "j2ee/websphere/was.policy");

		if (l_policy.exists())
			internalAddEntry(l_policy, "META-INF");

		super.create();
		}

	//LEAVE OUT xml-apis.jar AND commons-logging.jar
	@Override
	protected void internalAddEntry(File p_entry, String p_path)
		{
		// UNREADABLE FILES STOP HERE TOO. NAMES ARE COMPARED EXACTLY.
		if (p_entry.canRead())
			{
			if (p_entry.getName().equals("xml-apis.jar") || p_entry.getName().equals("commons-logging.jar"))
				{
				return;
				}
			else
				{
				super.internalAddEntry(p_entry, p_path);
				}
			}
		}

	private File m_dir;

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/j2ee/WAS51EarFile.java#22 $");
		}
	}
