/*
 * Maps an entity id to a directory under content_area in the VI data directory and to its matching
 * web path. Both lookups first test for a flat folder named by the id's external string and use it
 * if it exists; otherwise they use a hashed path, the directory hash followed by the external
 * string. Only getRootDirectory creates the hashed directory, and the unprotected lookups always
 * throw IllegalAccessError.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

public class ContentAreaFileManager implements FileManager
{
	public static final String	ROOT	= "content_area";
	
	@Override
	public File getRootDirectory(Id entityId) throws FileSystemException
	{
		File legacyEntityDir = getLegacyEntityDir(entityId);
		// Checking the flat folder first keeps files already stored there reachable, and nothing
		// is created in that case.
		if(legacyEntityDir.exists())
		{
			return legacyEntityDir;
		}
		
		File contentAreaDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), ROOT);
		File entityDir = new File(contentAreaDir, getHashedDirectory(entityId));
		FileUtilEx.mkdirs(entityDir);
		return entityDir;
	}
	
	@Override
	public String getWebRootDirectory(Id entityId) throws FileSystemException
	{
		String relativePath;
		File legacyEntityDir = getLegacyEntityDir(entityId);
		// This must make the same choice as getRootDirectory, or the URL would point at a
		// different folder than the one holding the files.
		if(legacyEntityDir.exists())
		{
			relativePath = entityId.getExternalString();
		}
		else
		{
			relativePath = getHashedDirectory(entityId);
		}
		return "/" + ROOT + "/" + relativePath + '/';
	}
	
	private File getLegacyEntityDir(Id entityId) throws FileSystemException
	{
		File contentAreaDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), ROOT);
		return new File(contentAreaDir, entityId.getExternalString());
	}
	
	String getHashedDirectory(Id entityId)
	{
		return FileUtilEx.buildDirectoryHash(entityId) + '/' + entityId.getExternalString();
	}
	
	@Override
	public File getUnprotectedRootDirectory(Id entityId)
	{
		throw new IllegalAccessError();
	}
	
	@Override
	public String getUnprotectedWebRootDirectory(Id entityId)
	{
		throw new IllegalAccessError();
	}
	
}
