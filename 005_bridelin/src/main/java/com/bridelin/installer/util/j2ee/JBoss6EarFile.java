/*
 * EVERY SUPPORTING-FILE METHOD OF EarFile IS OVERRIDDEN, SO NONE OF THEM TOUCHES EarFile'S JAR
 * LIST OR LOOSE-CLASS FLAG. getClassPath RETURNS ONE FIXED STRING WHATEVER WAS ADDED. JAR NAMES
 * ARE KEPT IN THIS CLASS'S OWN SET INSTEAD.
 */
package com.bridelin.installer.util.j2ee;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

//PUTS LIBRARIES UNDER "lib" AND CLASSES UNDER "classes", AND KEEPS THE jboss-web.xml HANDLING OF JBOSS4EARFILE
public class JBoss6EarFile extends JBoss4EarFile 
	{	
	public JBoss6EarFile(File p_dir, String p_name)
		{
		super(p_dir, p_name);
		}
		
	/**
	 * The classpath is:
	 * Class-Path: classes lib
	 */
	@Override
	public String getClassPath()
		{
		return CLASSPATH;
		}
		
	@Override
	public void addSupportingJar(File p_file) throws IOException
		{
		if (p_file.getName().endsWith(".jar"))
			{
			if (!m_depends.contains(p_file.getName()))
				m_depends.add(p_file.getName());
			}

		// internalAddEntry NORMALIZES "/lib", SO a.jar BECOMES lib/a.jar.
		internalAddEntry(p_file, LIB_LOCATION);
		}

	@Override
	public void addSupportingJarTree(File p_dir) throws IOException
		{
		// A JAR IN p_dir/x BECOMES lib/x/a.jar, BUT ONLY THE BARE NAME a.jar IS RECORDED.
		File [] l_files=internalAddTree(p_dir, ".jar", LIB_LOCATION);

		for (int i=0; i<l_files.length; i++)
			{
			String l_fileName = l_files[i].getName();
			if (!m_depends.contains(l_fileName))
				m_depends.add(l_fileName);
			}
		}

	@Override
	public void addSupportingClass(File p_file) throws IOException
		{
		internalAddEntry(p_file, CLASS_LOCATION);
		}

	@Override
	public void addSupportingClassTree(File p_dir) throws IOException
		{
		// SUBDIRECTORIES ARE KEPT. EXAMPLE: p_dir/com/A.class BECOMES classes/com/A.class.
		internalAddTree(p_dir, "*", CLASS_LOCATION);
		}

	/**
	 * EACH JAR NAME IS HELD ONCE, IN NO SET ORDER, APART FROM THE PRIVATE LIST IN EarFile.
	 */
	private Set<String> m_depends=new HashSet<String>();

	private static final String CLASSPATH="classes lib";
	private static final String LIB_LOCATION="/lib";
	private static final String CLASS_LOCATION="/classes";

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/j2ee/JBoss6EarFile.java#2 $");
		}
	}
