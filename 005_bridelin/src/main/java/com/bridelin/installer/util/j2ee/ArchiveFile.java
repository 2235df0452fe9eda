/*
 * BUILDS A JAR OR ZIP AT THIS FILE'S OWN PATH FROM SOURCE FILES AND THE ENTRY NAMES THEY ARE
 * GIVEN. SUBCLASSES QUEUE FILES THROUGH internalAddEntry AND internalAddTree, WHICH SHAPE THE PATH
 * AND APPEND AN InternalFile TO m_entries. NOTHING IS READ OR WRITTEN UNTIL create RUNS. create
 * OPENS A JarOutputStream, WITH OR WITHOUT A MANIFEST, LETS addSpecialEntries QUEUE LAST ENTRIES,
 * THEN WRITES EVERY QUEUED FILE UNCOMPRESSED IN ADD ORDER. THE announce AND showProgress METHODS
 * ARE OUTPUT HOOKS THAT SUBCLASSES MAY REPLACE.
 */
package com.bridelin.installer.util.j2ee;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.ExtensionFilter;
import com.bridelin.installer.util.InstallerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.apache.commons.lang3.StringUtils;

public class ArchiveFile extends File
	{
	private static final int BUFFER_SIZE=16384;

	/**
	 * PACKAGE-PRIVATE, SO A PLAIN ArchiveFile CAN ONLY BE MADE INSIDE THIS PACKAGE.
	 */
	ArchiveFile(File p_dir, String p_name)
		{
		super(p_dir, p_name);
		}

	/**
	 * CALLED BY create BEFORE ANYTHING IS WRITTEN. ENTRIES QUEUED HERE GO AFTER ALL EARLIER ONES,
	 * SINCE m_entries KEEPS ADD ORDER.
	 */
	public void addSpecialEntries() throws IOException
		{
		//DEFAULT IMPLEMENTATION DOES NOTHING
		}

	public void showProgress()
		{
		//DEFAULT IMPLEMENTATION DOES NOTHING
		}

	public void announceCreateStart()
		{
		InstallerUtil.print("CREATING", new String[]{getAbsolutePath()});
		}

	public void announceCreateEnd()
		{
		InstallerUtil.println();
		}

	public void announceDuplicateManifestSkipped()
		{
		InstallerUtil.logln("");
		InstallerUtil.logln("DUPLICATE_MANIFEST_FOUND");
		}

	public void create(Attributes p_atts) throws IOException, FileNotFoundException
		{
		// THESE TWO VALUES OVERWRITE ANY SAME-NAMED ONES IN p_atts, AND THE CALLER'S OBJECT IS
		// CHANGED.
		p_atts.putValue("Manifest-Version", "1.0");
		p_atts.putValue("Created-By", "WFS " + HotfixVersion.getReleaseVersion());

		Manifest l_manifest=new Manifest();
  		l_manifest.getMainAttributes().putAll(p_atts);

		JarOutputStream l_jos=new JarOutputStream(new FileOutputStream(this), l_manifest);
		create(l_jos);
		}

	public void create() throws IOException, FileNotFoundException
		{
		// NO MANIFEST IS WRITTEN, AND internalAddEntry STILL DROPS ANY META-INF/MANIFEST.MF, SO
		// THE RESULT HAS NONE.
		JarOutputStream l_jos=new JarOutputStream(new FileOutputStream(this));
		create(l_jos);
		}

	/**
	 * A NON-BLANK p_fileName REPLACES THE SOURCE FILE'S NAME. EXAMPLE: p_path "/APP-INF/lib" AND
	 * a.jar BECOME "APP-INF/lib/" AND THEN "APP-INF/lib/a.jar". AN EMPTY p_path PUTS THE FILE AT
	 * THE ROOT.
	 */
	protected void internalAddEntry(File p_entry, String p_path, String p_fileName)
		{
		//FILES THAT CAN'T BE READ ARE SILENTLY SKIPPED
		if (p_entry.canRead())
			{
			//SKIP ANYTHING UNDER A .default OR .template DIRECTORY
			if (p_path.indexOf("/.default")>-1 || p_path.indexOf("/.template")>-1)
				{
				// THE CHECK LOOKS AT THE PATH AS PASSED IN, BEFORE ANY SLASH IS ADDED OR REMOVED.
				return;
				}

			//MAKE SURE THE PATH ENDS WITH A SLASH AND DOESN'T START WITH ONE
			if (p_path.length()>0 && !p_path.endsWith("/"))
				p_path+="/";
			// ONLY ONE LEADING SEPARATOR IS REMOVED. OTHER BACKSLASHES ARE TURNED INTO SLASHES BY
			// InternalFile.
			if (p_path.startsWith("/") || p_path.startsWith("\\"))
				p_path=p_path.substring(1);

			//ADD ONTO THE PATH THE NAME OF THE FILE ITSELF, OR THE GIVEN NAME
			String s_newPath = p_path + (StringUtils.isBlank(p_fileName) ? p_entry.getName() : p_fileName);

			//NEVER ADD ANOTHER MANIFEST, THE JarOutputStream WOULD FAIL WITH A DUPLICATE ENTRY
			if (s_newPath.equals("META-INF/MANIFEST.MF"))
				{
				announceDuplicateManifestSkipped();
				}
			else
				{
				// REPEATED ENTRY NAMES ARE NOT CHECKED HERE. THE JarOutputStream REJECTS A SECOND
				// ENTRY OF THE SAME NAME WHEN create WRITES IT.
				m_entries.add(new InternalFile(p_entry, s_newPath));
				}
			}
		}

	protected void internalAddEntry(File p_entry, String p_path)
		{
		internalAddEntry(p_entry, p_path, null);
		}

	/**
	 * QUEUES EACH FILE UNDER p_path PLUS ITS DIRECTORY RELATIVE TO p_root. EXAMPLE: ROOT /w/lib,
	 * FILE /w/lib/x/a.jar AND p_path "/lib" GIVE "/lib/x", AND THEN "lib/x/a.jar". A FILE DIRECTLY
	 * IN /w/lib GIVES "lib/a.jar". THE RETURNED ARRAY HOLDS EVERY FILE FOUND, INCLUDING ANY THAT
	 * internalAddEntry SKIPPED.
	 */
	protected File [] internalAddTree(File p_root, String p_extension, String p_path)
		{
		int len=p_root.getPath().length();
		File [] l_files=retrieveTree(p_root, p_extension);

		for (int i=0; i<l_files.length; i++)
			{
			String l_path=l_files[i].getParentFile().getPath();
			if (l_path.length()>=len)
				l_path=l_path.substring(len);
			if (l_path.startsWith("\\") || l_path.startsWith("/"))
				l_path=l_path.substring(1);
			// DROPS A TRAILING SEPARATOR SO THE JOIN GIVES NO DOUBLE SLASH. WITH p_path "" THE
			// JOINED PATH STARTS WITH "/", WHICH internalAddEntry STRIPS.
			if (p_path.endsWith("\\") || p_path.endsWith("/"))
				p_path=p_path.substring(0, p_path.length()-1);
			internalAddEntry(l_files[i], p_path + "/" + l_path);
			}

		return l_files;
		}

	private void create(JarOutputStream p_jos) throws IOException, FileNotFoundException
		{
		announceCreateStart();

		addSpecialEntries();

		//STORE ENTRIES WITHOUT COMPRESSION
		p_jos.setMethod(JarOutputStream.STORED);

			{
			Enumeration l_entries=m_entries.elements();
			while (l_entries.hasMoreElements())
				{
				InternalFile l_file=(InternalFile) l_entries.nextElement();
				addEntry(p_jos, l_file.m_file, l_file.m_path);
				showProgress();
				}
			}

		// CLOSING WRITES THE ZIP'S CENTRAL DIRECTORY. THE FILE IS ONLY COMPLETE AFTER THIS.
		p_jos.close();

		announceCreateEnd();
		}

	private void addEntry(JarOutputStream p_jos, File p_file, String p_name) throws IOException
		{
		// IN STORED MODE THE STREAM NEEDS BOTH SIZES SET BEFORE putNextEntry AND CHECKS THEM
		// AGAINST THE BYTES WRITTEN. BOTH ARE THE FILE LENGTH, SINCE NOTHING IS COMPRESSED.
		ZipEntry l_entry = new ZipEntry(p_name);
		l_entry.setSize(p_file.length());
		l_entry.setCompressedSize(p_file.length());
		l_entry.setTime(p_file.lastModified());

		//STORED ENTRIES NEED THEIR CRC BEFORE THEY ARE WRITTEN
		FileInputStream l_fis=new FileInputStream(p_file);
		CRC32 l_crc=new CRC32();
		byte buffer[] = new byte[BUFFER_SIZE];

		int len;
		// FIRST PASS ONLY FEEDS THE CHECKSUM. NOTHING IS WRITTEN YET.
		while ((len=l_fis.read(buffer))!=-1)
			{
			l_crc.update(buffer, 0, len);
			}
		l_entry.setCrc(l_crc.getValue());

		p_jos.putNextEntry(l_entry);
		l_fis.close();

		//REOPEN THE FILE TO WRITE ITS CONTENTS
		l_fis=new FileInputStream(p_file);
		while ((len=l_fis.read(buffer))!=-1)
			{
			p_jos.write(buffer, 0, len);
			}
		l_fis.close();
		p_jos.closeEntry();
		}

	//RECURSIVELY COLLECTS THE FILES MATCHING THE SUFFIX, OR ALL FILES FOR "*"
	private File [] retrieveTree(File p_dir, String p_suffixMatch)
		{
		ArrayList l_files=new ArrayList();

		File [] l_libs;
		if ("*".equals(p_suffixMatch))
			{
			l_libs=p_dir.listFiles();
			}
		else
			{
			l_libs = p_dir.listFiles(new ExtensionFilter(p_suffixMatch));
			}

		// listFiles GIVES NULL WHEN p_dir IS NOT A LISTABLE DIRECTORY, AND AN EMPTY ARRAY COMES
		// BACK. WITH A SUFFIX, WHETHER SUBDIRECTORIES ARE ENTERED DEPENDS ON WHAT ExtensionFilter
		// LETS THROUGH.
		if (l_libs!=null)
			{
			for (int i=0; i<l_libs.length; i++)
				{
				if (l_libs[i].isDirectory())
					{
					l_files.addAll(Arrays.asList(retrieveTree(l_libs[i], p_suffixMatch)));
					}
				else
					{
					l_files.add(l_libs[i]);
					}
				}
			}

		return (File [])(l_files.toArray(new File[0]));
		}


	private static class InternalFile
		{
		InternalFile(File p_file, String p_path)
			{
			m_file=p_file;
			// ZIP ENTRY NAMES USE FORWARD SLASHES, SO WINDOWS SEPARATORS ARE CONVERTED.
			m_path=p_path.replace('\\', '/');
			}

		private File m_file;
		private String m_path;
		}

	/**
	 * InternalFile QUEUE IN ADD ORDER. NOTHING HERE CLEARS IT AFTER create.
	 */
	private Vector m_entries=new Vector(10);

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/j2ee/ArchiveFile.java#16 $");
		}
	}
