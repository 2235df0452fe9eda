package blackboard.data;

import blackboard.platform.api.PublicAPI;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.Serializable;

@PublicAPI
public class BbFile implements Serializable
{
  private static final long serialVersionUID = -3949412468587583790L;

  public static final long UNKNOWN_SIZE = -1;
  /**
   * Shared empty file with an empty path and UNKNOWN_SIZE.
   */
  public static final BbFile UNSET_FILE = new BbFile();

  private final String _path;
  private final long _size;
  private final File _file;
  private final String _filename;
  private final boolean _bIsMovable;

  private BbFile(String path, long size, File file, String filename, boolean isMovable)
  {
    _path = path;
    _size = size;
    _file = file;
    _filename = filename;
    _bIsMovable = isMovable;
  }

  private BbFile()
  {
    this("", UNKNOWN_SIZE, null, "", true);
  }

  public BbFile( File file, String filename )
  {
    this(file, filename, true);
  }

  public BbFile( File file, String filename, boolean isMovable )
  {
    // Size is read from disk now; File.length() gives 0 for a file that does not exist.
    this(file.getAbsolutePath(), file.length(), file, filename, isMovable);
  }

  public BbFile( String path )
  {
    this(path, UNKNOWN_SIZE);
  }

  /**
   * This chains to (path, filename, size) with an empty filename, not to (path, filename).
   */
  public BbFile( String path, long fileSize )
  {
    this(path, "", fileSize);
  }

  public BbFile( String path, String filename )
  {
    this(path, filename, UNKNOWN_SIZE);
  }

  public BbFile( String path, String filename, long fileSize )
  {
    this(path, fileSize, null, filename, true);
  }

  public File getFile()
  {
    return _file;
  }

  public String getFilename()
  {
    return _filename;
  }

  public String getDisplayFilename()
  {
    if( StringUtil.notEmpty( _filename ) )
    {
      return _filename;
    }
    
    // With no filename given, the display name comes from the path.
    return FileUtil.getFileName( _path );
  }

  public boolean getIsMoveable()
  {
    return _bIsMovable;
  }

  public String getPath()
  {
    return _path;
  }

  public long getSize()
  {
    return _size;
  }
  
  /**
   *  Compare a BbFile object to the specified object.
   *  Two BbFile objects are considered equal if they have the
   *  same size and pathname.
   *
   *  @param obj	the object to compare
   *
   *  @return		Return <code>true</code> if two BbFile objects are 
   *			considered equal.
   */
  public boolean equals(Object obj) 
  {
    if( this == obj ) 
      return true;
      
    if( ( obj instanceof BbFile ) ) 
    {
      BbFile target = ( BbFile ) obj;

      // Filename, file and movability are ignored, so files with different display names but the
      // same path and size are equal.
      return _size == target._size
          && _path.equals( target._path ); 
    }
    
    return false;
  }
  
  /**
   *  The hashCode is implemented to match equals.  Objects that are
   *  equal (as determined by the <code>equals</code> method) will have
   *  the same hashCode.
   *
   *  @return    a hash value for this object
   */
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    
    result = prime * result + ( ( _path == null ) ? 0 : _path.hashCode() );
    // Folds the 64-bit size into 32 bits the same way as Long.hashCode, e.g. size -1 gives 0.
    result = prime * result + (int) ( _size ^ ( _size >>> 32 ) );
    
    return result;
  }
  
  public String toString()
  {
    return String.format( "BbFile{path=%s, size=%d}", _path, _size );
  }
}
