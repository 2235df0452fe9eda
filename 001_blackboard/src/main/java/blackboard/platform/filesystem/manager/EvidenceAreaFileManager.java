/*
 * Maps an entity id to a flat folder, evidence_area/<external id>, in the VI data directory,
 * creating it on lookup, and to the web path "/evidence_area/<external id>/". The unprotected
 * lookups always throw IllegalAccessError.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

public class EvidenceAreaFileManager implements FileManager
{
	public static final String ROOT = "evidence_area";

	@Override
	public File getRootDirectory(Id entityId) throws FileSystemException
	{
		File contentAreaDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), ROOT);
		File entityDir = new File(contentAreaDir, entityId.getExternalString());
		// The web path is built without touching the disk, so only this call makes sure the folder
		// exists before files are written.
		FileUtilEx.mkdirs(entityDir);
		return entityDir;
	}

	@Override
	public String getWebRootDirectory(Id entityId)
	{
		return "/" + ROOT + "/" + entityId.getExternalString() + '/';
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
