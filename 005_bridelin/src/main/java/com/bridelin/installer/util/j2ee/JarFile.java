/*
 * JAR WHOSE ENTRIES SIT AT THE ROOT UNDER THEIR OWN NAMES. create WRITES A MANIFEST HOLDING JUST
 * THE TWO VALUES ArchiveFile ADDS.
 */
package com.bridelin.installer.util.j2ee;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;

public class JarFile extends ArchiveFile
	{
	public JarFile(File p_dir, String p_name)
		{
		super(p_dir, p_name);
		}

	public void addEntry(File p_entry)
		{
		internalAddEntry(p_entry, "");
		}

	@Override
	public void create() throws IOException
		{
		super.create(new Attributes());
		}

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/j2ee/JarFile.java#12 $");
		}
	}
