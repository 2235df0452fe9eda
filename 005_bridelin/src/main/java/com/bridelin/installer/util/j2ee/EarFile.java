/*
 * ASSEMBLES AN EAR WHOSE MODULES AND SUPPORTING FILES ARE QUEUED AT THE ARCHIVE ROOT, WITH .jar
 * NAMES RECORDED IN m_depends FOR getClassPath. create WRITES A MANIFEST, AND addSpecialEntries
 * QUEUES application.xml UNDER META-INF LAST. THE EMPTY HOOK METHODS ARE LEFT FOR SUBCLASSES TO
 * FILL IN.
 */
package com.bridelin.installer.util.j2ee;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.xml.WebXmlFile;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;
import java.util.jar.Attributes;

public class EarFile extends ArchiveFile
	{
	public EarFile(File p_dir, String p_name)
		{
		super(p_dir, p_name);
		}

	/**
	 * AN UNREADABLE FILE IS IGNORED AND ANY EARLIER VALUE KEPT.
	 */
	public void setApplicationXml(File l_appXml)
		{
		if (l_appXml.canRead())
			m_appXml=l_appXml;
		}

	public void addModule(File p_file)
		{
		internalAddEntry(p_file, "");
		}

	public void addSupportingJar(File p_file) throws IOException
		{
		// ONLY .jar NAMES ARE RECORDED, ONCE EACH, IN ADD ORDER. THE FILE IS QUEUED WHATEVER ITS
		// NAME.
		if (p_file.getName().endsWith(".jar"))
			{
			if (!m_depends.contains(p_file.getName()))
				m_depends.add(p_file.getName());
			}

		internalAddEntry(p_file, "");
		}

	public void addSupportingJarTree(File p_dir) throws IOException
		{
		File [] l_files=internalAddTree(p_dir, ".jar", "");

		for (int i=0; i<l_files.length; i++)
			{
			String l_fileName = l_files[i].getName();
			if (!m_depends.contains(l_fileName))
				m_depends.add(l_fileName);
			}
		}

	public void addSupportingClass(File p_file) throws IOException
		{
		internalAddEntry(p_file, "");
		m_containsLooseClasses=true;
		}

	public void addSupportingClassTree(File p_dir) throws IOException
		{
		internalAddTree(p_dir, "*", "");
		m_containsLooseClasses=true;
		}

	/**
	 * SPACE-SEPARATED. EXAMPLE: LOOSE CLASSES PLUS a.jar AND b.jar GIVE "/ . a.jar b.jar " WITH A
	 * TRAILING SPACE. NOTHING ADDED GIVES "".
	 */
	public String getClassPath()
		{
		String l_depends="";

		if (m_containsLooseClasses)
			l_depends="/ . ";

		for (int i=0; i<m_depends.size(); i++)
			l_depends+=m_depends.elementAt(i) + " ";

		return l_depends;
		}

	@Override
	public void create() throws FileNotFoundException, IOException
		{
		super.create(new Attributes());
		}

	@Override
	public void addSpecialEntries() throws IOException
		{
		if (m_appXml!=null)
			{
			// THE FILE KEEPS ITS OWN NAME, SO THE ENTRY IS META-INF/ PLUS THAT NAME.
			internalAddEntry(m_appXml, "META-INF");
			}
		}

	@Override
	public void showProgress()
		{
		InstallerUtil.print(".");
		}

	public void configureAdminWebXml(WebXmlFile p_webxml) throws InstallModelException {}

	public void preWarBuildHook() throws IOException {}

	public void preWarCreateHook(WarFile p_war, String p_adminRealmName) throws IOException {}
	
	private boolean m_containsLooseClasses=false;
	private File m_appXml;
	private Vector m_depends=new Vector();

	private static final String PATH_FOR_LOOSE_CLASSES="/ . ";

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/j2ee/EarFile.java#18 $");
		}
	}
