package com.bridelin.installer.util.j2ee;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.InstallerUtil;

import java.io.File;
import java.io.IOException;

//SUPPORTING JARS AND CLASSES GO INTO A SEPARATE CODE ZIP INSTEAD OF THE EAR
public class WarOnlyEarFile extends EarFile
	{
	private ArchiveFile m_zip;

	public WarOnlyEarFile(File p_dir, String p_name)
		{
		super(p_dir, p_name);
		// THE CODE ZIP IS WRITTEN IN THE SAME DIRECTORY AS THE EAR AND IS NAMED "bridelin" + RELEASE
		// VERSION + "-code.zip".
		m_zip=new ArchiveFile(p_dir, RELEASE_PREFIX + HotfixVersion.getReleaseVersion() + RELEASE_SUFFIX);
		}

	@Override
	public void addSupportingJar(File p_file)
		{
		m_zip.internalAddEntry(p_file, LIB);
		}

	@Override
	public void addSupportingJarTree(File p_dir)
		{
		// ALL FILES IN THE TREE ARE TAKEN, NOT ONLY .jar.
		m_zip.internalAddTree(p_dir, "*", LIB);
		}

	@Override
	public void addSupportingClass(File p_file)
		{
		m_zip.internalAddEntry(p_file, CLASSES);
		}

	@Override
	public void addSupportingClassTree(File p_dir)
		{
		m_zip.internalAddTree(p_dir, "*", CLASSES);
		}

	@Override
	public String getClassPath()
		{
		// THE JARS ARE NOT IN THE EAR, SO THE WARS GET NO CLASS-PATH.
		return "";
		}

	public void announceCreationEnd()
		{
		super.announceCreateEnd();
		InstallerUtil.print("CREATING", new String[]{m_zip.getAbsolutePath()});
		}

	@Override
	public void create() throws IOException
		{
		// THE EAR IS WRITTEN FIRST. IF IT FAILS, THE CODE ZIP IS NOT WRITTEN.
		super.create();
		m_zip.create();
		}

	private static final String RELEASE_PREFIX="bridelin";
	private static final String RELEASE_SUFFIX="-code.zip";

	private static final String LIB="lib";
	private static final String CLASSES="classes";

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/j2ee/WarOnlyEarFile.java#13 $");
		}
	}
