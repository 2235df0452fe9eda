/*
 * BUILDS A WAR FROM TREES AND SINGLE FILES, ALWAYS WITH A MANIFEST. A web.xml MET WHILE QUEUING IS
 * PARKED IN m_webXml, THEN PLACED UNDER WEB-INF BY addSpecialEntries AS THE LAST ENTRY BEFORE
 * WRITING.
 */
package com.bridelin.installer.util.j2ee;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.InstallerUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.jar.Attributes;

public class WarFile extends ArchiveFile
	{
	public WarFile(File p_dir, String p_name)
		{
		super(p_dir, p_name);
		}

	public void setWebXml(File p_webXml)
		{
		if (p_webXml.canRead())
			m_webXml=p_webXml;
		}

	public void addTree(File p_root)
		{
		internalAddTree(p_root, "*", "");
		}
	
	public void addTreeToPlace(File p_root, String p_destinationDir)
		{
		internalAddTree(p_root, "*", p_destinationDir);
		}

	public void addEntry(File p_entry, String p_path)
		{
		internalAddEntry(p_entry, p_path);
		}

	@Override
	public void create() throws IOException, FileNotFoundException
		{
		super.create(new Attributes());
		}

	public void create(String p_classPath) throws IOException, FileNotFoundException
		{
		Attributes l_atts=new Attributes();
		// EXAMPLE: "classes lib" GIVES THE MANIFEST LINE Class-Path: classes lib. AN EMPTY STRING
		// ADDS NONE.
		if (p_classPath.length()>0)
			l_atts.putValue("Class-Path", p_classPath);
		super.create(l_atts);
		}

	@Override
	public void addSpecialEntries() throws IOException
		{
		if (m_webXml!=null)
			{
			// super BYPASSES THE OVERRIDE BELOW. OTHERWISE A FILE NAMED web.xml WOULD ONLY BE
			// PARKED AGAIN, NEVER QUEUED.
			super.internalAddEntry(m_webXml, "WEB-INF");
			}
		}

	@Override
	public void showProgress()
		{
		// DOTS FOR THE 1ST, 26TH, 51ST ENTRY AND SO ON. counter IS NOT RESET BETWEEN create CALLS.
		if (counter++ % 25==0)
			InstallerUtil.print(".");
		}

	//ANY "web.xml" IS HELD BACK AND ADDED UNDER WEB-INF BY addSpecialEntries
	@Override
	protected void internalAddEntry(File p_file, String p_path)
		{
		// THE FOLDER IT CAME FROM IS IGNORED. WITH SEVERAL, THE LAST READABLE ONE WINS.
		if (p_file.getName().equals("web.xml"))
			setWebXml(p_file);
		else
			super.internalAddEntry(p_file, p_path);
		}

	private File m_webXml;
	private int counter=0;

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/j2ee/WarFile.java#12 $");
		}
	}
