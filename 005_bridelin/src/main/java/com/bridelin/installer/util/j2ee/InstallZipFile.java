/*
 * QUEUES SINGLE FILES, OPTIONALLY RENAMED, AND WHOLE TREES AT CHOSEN PATHS, AND WRITES THEM WITH
 * THE INHERITED create(), WHICH ADDS NO MANIFEST.
 */
package com.bridelin.installer.util.j2ee;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;

/**
 * An archive built from single files and file trees placed at given paths.
 */
public class InstallZipFile extends ArchiveFile
	{
	public InstallZipFile(File p_dir, String p_name)
		{
		super(p_dir, p_name);
		}

	public void addEntry(File p_file, String p_path)
		{
		super.internalAddEntry(p_file, p_path);
		}
	
	/**
	 * A NON-BLANK p_fileName REPLACES THE FILE'S OWN NAME IN THE ENTRY.
	 */
	public void addEntry(File p_file, String p_path, String p_fileName)
		{
		super.internalAddEntry(p_file, p_path, p_fileName);
		}
	
	public void addTreeToPlace(File p_root, String p_destinationDir)
		{
		internalAddTree(p_root, "*", p_destinationDir);
		}

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/j2ee/InstallZipFile.java#2 $");
		}
	}
