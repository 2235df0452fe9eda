/*
 * Carries the path of a disabled content area. The message has that path appended after a space.
 */
package blackboard.platform.filesystem;

public class DisabledContentAreaFileSystemException extends FileSystemException
{
	
	public DisabledContentAreaFileSystemException(String msg, String p_path)
	{
		super(msg + " " + p_path);
		_path = p_path;
	}
	
	public String getPath()
	{
		return _path;
	}

	private String _path;
}
