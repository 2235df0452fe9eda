package blackboard.util;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * File system helpers.
 */
public class FileUtil
{
  /** Characters that are not allowed in file names on common file systems. */
  private static final String UNSAFE_CHARS = "\\/:*?\"<>|";
  private static final char ENCODE_CHAR = '%';

  private FileUtil()
  {
  }

  // ---------------------------------------------------------------- queries

  public static boolean exists( File f )
  {
    return f != null && f.exists();
  }

  /**
   * @return true if the directory has no entries (also when it does not exist).
   */
  public static boolean isDirectoryEmpty( File dir )
  {
    // list() gives null for a missing path, a plain file or a read error. All three count as
    // empty.
    String[] names = dir == null ? null : dir.list();
    return names == null || names.length == 0;
  }

  /**
   * @return the paths of the directory's entries (the directory's path and the entry's name), or null if it is not a
   *         readable directory.
   */
  public static String[] getDirectoryListing( File dir )
  {
    File[] entries = dir == null ? null : dir.listFiles();
    return entries == null ? null : Arrays.stream( entries ).map( File::getPath ).toArray( String[]::new );
  }

  /**
   * @return the total size in bytes of the file, or of all files below the directory; 0 if missing.
   */
  public static long size( File f )
  {
    if ( f == null || !f.exists() )
    {
      return 0;
    }
    if ( !f.isDirectory() )
    {
      return f.length();
    }
    long total = 0;
    File[] children = f.listFiles();
    if ( children != null )
    {
      for ( File c : children )
      {
        total += size( c );
      }
    }
    return total;
  }

  /**
   * @return true if file lies below dir (compared by canonical paths).
   */
  public static boolean isFileInsideDirectory( File file, File dir ) throws IOException
  {
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The separator is appended so "/data/ab" is not taken as inside "/data/a". The directory
    // itself is not inside itself. Canonical paths resolve ".." and links.
    return filePath.startsWith( dirPath.endsWith( File.separator ) ? dirPath : dirPath + File.separator );
  }

  /**
   * @return true if both files exist and hold the same bytes.
   */
  public static boolean isSameFileContent( File f1, File f2 ) throws IOException
  {
    // Sizes are compared before reading. Both files are then read fully into memory.
    if ( !f1.isFile() || !f2.isFile() || f1.length() != f2.length() )
    {
      return false;
    }
    return Arrays.equals( Files.readAllBytes( f1.toPath() ), Files.readAllBytes( f2.toPath() ) );
  }

  // ---------------------------------------------------------------- names

  /**
   * @return the last segment of the path, after the last '/' or '\'.
   */
  public static String getFileName( String path )
  {
    if ( path == null )
    {
      return null;
    }
    // The max handles mixed separators. When there are none, -1 gives the whole path.
    int idx = Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( '\\' ) );
    return path.substring( idx + 1 );
  }

  /**
   * @return the text after the last '.' of the file name, or an empty string if it has none.
   */
  public static String getFileExtension( String fileName )
  {
    String name = getFileName( fileName );
    int idx = name == null ? -1 : name.lastIndexOf( '.' );
    // Only the name is looked at, so a dot in a directory is ignored. "a.tar.gz" gives "gz" and
    // ".bashrc" gives "bashrc".
    return idx < 0 ? "" : name.substring( idx + 1 );
  }

  public static String getSystemLineSeparator()
  {
    return System.lineSeparator();
  }

  /**
   * @return the path with both kinds of separator turned into this system's separator.
   */
  public static String formatPath( String path )
  {
    return path == null ? null : path.replace( '/', File.separatorChar ).replace( '\\', File.separatorChar );
  }

  /**
   * @return the path of file relative to base, with '/' separators; the file's own path if it is not below base.
   */
  public static String getRelativePathName( File base, File file )
  {
    String basePath = base.getAbsolutePath();
    String filePath = file.getAbsolutePath();
    if ( filePath.equals( basePath ) )
    {
      return "";
    }
    String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
    // Paths are absolute, not canonical, so ".." parts are compared as written.
    String rel = filePath.startsWith( prefix ) ? filePath.substring( prefix.length() ) : file.getPath();
    return rel.replace( File.separatorChar, '/' );
  }

  /**
   * Encodes a name for the file system: characters not allowed in file names, control characters
   * and '%' itself become '%' followed by two hex digits. Undone by {@link #decodeFileName(String)}.
   */
  public static String encodeFileName( String name )
  {
    if ( name == null )
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for ( char c : name.toCharArray() )
    {
      // '%' is encoded too so decoding is unambiguous: "50%" becomes "50%25" and "a:b" becomes
      // "a%3Ab". All encoded characters are below 0x80, so two hex digits suffice.
      if ( c < 0x20 || c == ENCODE_CHAR || UNSAFE_CHARS.indexOf( c ) >= 0 )
      {
        sb.append( ENCODE_CHAR ).append( String.format( "%02X", (int) c ) );
      }
      else
      {
        sb.append( c );
      }
    }
    return sb.toString();
  }

  /**
   * Reverses {@link #encodeFileName(String)}.
   */
  public static String decodeFileName( String name )
  {
    // A name without '%' cannot hold encoded characters and is returned as is.
    if ( name == null || name.indexOf( ENCODE_CHAR ) < 0 )
    {
      return name;
    }
    StringBuilder sb = new StringBuilder();
    for ( int i = 0; i < name.length(); i++ )
    {
      char c = name.charAt( i );
      // A '%' needs two following characters to be decoded; otherwise it is kept literally.
      if ( c == ENCODE_CHAR && i + 2 < name.length() )
      {
        try
        {
          sb.append( (char) Integer.parseInt( name.substring( i + 1, i + 3 ), 16 ) );
          i += 2;
          continue;
        }
        catch ( RuntimeException e )
        {
          // not an encoded character: keep it as is
        }
      }
      sb.append( c );
    }
    return sb.toString();
  }

  /**
   * The older encoding: every character other than a letter, digit, '.', '-' or '_' becomes the
   * escape character followed by the character's hex code.
   */
  public static String _encodeLegacyFileName( String name, char escapeChar )
  {
    if ( name == null )
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for ( char c : name.toCharArray() )
    {
      // The c < 0x80 test escapes non-ASCII letters. Hex codes have no fixed width: ' ' becomes
      // "@20" and U+4E2D becomes "@4E2D" with '@' as escape.
      if ( ( c < 0x80 && Character.isLetterOrDigit( c ) ) || c == '.' || c == '-' || c == '_' )
      {
        sb.append( c );
      }
      else
      {
        sb.append( escapeChar ).append( Integer.toHexString( c ).toUpperCase() );
      }
    }
    return sb.toString();
  }

  /**
   * @return the name with characters not allowed in file names, and control characters, replaced by '_'.
   */
  public static String escapeFileName( String name )
  {
    if ( name == null )
    {
      return null;
    }
    StringBuilder sb = new StringBuilder( name );
    for ( int i = 0; i < sb.length(); i++ )
    {
      char c = sb.charAt( i );
      if ( c < 0x20 || UNSAFE_CHARS.indexOf( c ) >= 0 )
      {
        // Replacement keeps the length, but different names can map to the same result.
        sb.setCharAt( i, '_' );
      }
    }
    return sb.toString();
  }

  /**
   * @return the name reduced to a single safe file name: no path separators or ".." parts.
   */
  public static String getSafeFile( String name )
  {
    if ( name == null )
    {
      return null;
    }
    // ".." is replaced before escaping, so "../x" becomes "_/x" and then "__x".
    return escapeFileName( name.replace( "..", "_" ) );
  }

  /**
   * @return the file itself if it does not exist, else a file in the same directory, named with a
   *         counter, that does not exist yet: "name(1).ext", "name(2).ext", ...
   */
  public static File getSafeFile( File f )
  {
    if ( f == null || !f.exists() )
    {
      return f;
    }
    String name = f.getName();
    int dot = name.lastIndexOf( '.' );
    // dot > 0 so a leading-dot name has no extension. "a.txt" gives "a(1).txt" and ".profile"
    // gives ".profile(1)".
    String base = dot > 0 ? name.substring( 0, dot ) : name;
    String ext = dot > 0 ? name.substring( dot ) : "";
    File candidate = f;
    for ( int i = 1; candidate.exists(); i++ )
    {
      candidate = new File( f.getParentFile(), base + "(" + i + ")" + ext );
    }
    return candidate;
  }

  /**
   * Finds how a name is stored in a directory: as given, or encoded by one of the file name encodings.
   *
   * @return the name of the existing entry, or null if there is none.
   */
  public static String findEncodedFileName( File dir, String name )
  {
    if ( name == null )
    {
      return null;
    }
    // The order is the lookup priority: the plain name first, then the current, legacy ('@') and
    // escaped forms. The first existing one wins.
    String[] candidates = { name, encodeFileName( name ), _encodeLegacyFileName( name, '@' ), escapeFileName( name ) };
    for ( String candidate : candidates )
    {
      if ( new File( dir, candidate ).exists() )
      {
        return candidate;
      }
    }
    return null;
  }

  /**
   * @return the existing file stored under an encoded form of the file's name, or null.
   */
  public static File findEncodedFileName( File f )
  {
    String name = findEncodedFileName( f.getParentFile(), f.getName() );
    return name == null ? null : new File( f.getParentFile(), name );
  }

  public static URL toURL( File f ) throws MalformedURLException
  {
    return f.toURI().toURL();
  }

  // ---------------------------------------------------------------- changes

  /**
   * Creates the parent directories of the file.
   */
  public static void makeDirs( File f )
  {
    // Taken as absolute so a bare name still has a parent, the working directory.
    File parent = f == null ? null : f.getAbsoluteFile().getParentFile();
    if ( parent != null && !parent.exists() )
    {
      parent.mkdirs();
    }
  }

  /**
   * Creates an empty file, with its parent directories.
   *
   * @param keepExisting true to leave an existing file as it is (e.g. a lock file holding data);
   *        false to replace it by an empty one.
   * @throws IOException if the file cannot be created.
   */
  public static void createNewFile( File f, boolean keepExisting ) throws IOException
  {
    makeDirs( f );
    if ( f.exists() )
    {
      if ( keepExisting )
      {
        return;
      }
      // If f is a directory, this removes it with everything below it.
      delete( f );
    }
    // createNewFile returns false if the file exists again or cannot be made.
    if ( !f.createNewFile() )
    {
      throw new IOException( "Unable to create file: " + f.getAbsolutePath() );
    }
  }

  /**
   * Deletes the file, or the directory with everything below it.
   *
   * @return true if nothing is left.
   */
  public static boolean delete( File f )
  {
    if ( f == null || !f.exists() )
    {
      return true;
    }
    File[] children = f.isDirectory() ? f.listFiles() : null;
    if ( children != null )
    {
      for ( File c : children )
      {
        // Child results are ignored. A leftover child makes the final delete fail, so the return
        // value still tells whether anything is left.
        delete( c );
      }
    }
    return f.delete();
  }

  public static void copyFile( File source, File target ) throws IOException
  {
    makeDirs( target );
    // An existing target is replaced. Only content is copied, not file attributes.
    Files.copy( source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
  }

  /**
   * Copies the directory with everything below it to target (created if needed).
   */
  public static void copyDirectory( File source, File target ) throws IOException
  {
    if ( !source.exists() )
    {
      return; // nothing to copy
    }
    if ( !source.isDirectory() )
    {
      copyFile( source, target );
      return;
    }
    target.mkdirs();
    File[] children = source.listFiles();
    if ( children != null )
    {
      for ( File c : children )
      {
        copyDirectory( c, new File( target, c.getName() ) );
      }
    }
  }

  /**
   * Copies the files directly in the source directory (not its subdirectories) to target.
   */
  public static void copyDirectoryFiles( File source, File target ) throws IOException
  {
    target.mkdirs();
    File[] children = source.listFiles();
    if ( children != null )
    {
      for ( File c : children )
      {
        if ( c.isFile() )
        {
          copyFile( c, new File( target, c.getName() ) );
        }
      }
    }
  }

  public static void moveFile( File source, File target ) throws IOException
  {
    makeDirs( target );
    // renameTo can fail, e.g. across file systems. Then the file is copied and the source deleted.
    // If that delete fails, both copies remain.
    if ( !source.renameTo( target ) )
    {
      copyFile( source, target );
      if ( !source.delete() )
      {
        throw new IOException( "Unable to remove " + source.getAbsolutePath() + " after copying it" );
      }
    }
  }

  public static void moveDirectory( File source, File target ) throws IOException
  {
    makeDirs( target );
    if ( !source.renameTo( target ) )
    {
      copyDirectory( source, target );
      if ( !delete( source ) )
      {
        throw new IOException( "Unable to remove " + source.getAbsolutePath() + " after copying it" );
      }
    }
  }

  /**
   * Moves the file or directory into its mirror directory of the recycle bin, replacing an older copy there.
   */
  public static void recycle( File f ) throws IOException
  {
    try
    {
      File recycleDir = FileSystemServiceFactory.getInstance().getRecycleDirectory( f );
      File target = new File( recycleDir, f.getName() );
      // The older copy is removed first so the move does not land on an existing target.
      delete( target );
      moveDirectory( f, target );
    }
    catch ( FileSystemException e )
    {
      throw new IOException( "Unable to recycle " + f.getAbsolutePath(), e );
    }
  }

  /**
   * Runs the file's text through the HTML filters, rewriting it when the filters change it.
   */
  public static void xssFilterFile( File f ) throws IOException
  {
    String text = readStringFromFile( f );
    String filtered = XSSUtil.filter( text );
    if ( !text.equals( filtered ) )
    {
      writeStringToFile( filtered, f );
    }
  }

  // ---------------------------------------------------------------- content

  /**
   * @return a reader on the stream in the encoding its byte order mark names (skipping the mark), else UTF-8.
   */
  public static Reader getPreparedStreamReader( InputStream in ) throws IOException
  {
    BufferedInputStream bin = new BufferedInputStream( in );
    for ( BbFileEncoding enc : BbFileEncoding.values() )
    {
      byte[] bom = enc.getBOMHeader();
      // The mark lets reset restore the bytes read by a failed match. The first encoding in
      // declaration order that matches wins, so a mark that begins with a shorter one must come
      // before it.
      bin.mark( bom.length );
      byte[] head = new byte[ bom.length ];
      int n = bin.read( head );
      // A short read counts as no match and is reset.
      if ( n == bom.length && Arrays.equals( head, bom ) )
      {
        return new InputStreamReader( bin, enc.getCharset() );
      }
      bin.reset();
    }
    return new InputStreamReader( bin, StandardCharsets.UTF_8 );
  }

  /**
   * @return a reader on the file in the encoding its byte order mark names, else UTF-8.
   */
  public static Reader getPreparedFileReader( File f ) throws IOException
  {
    // The reader owns the file stream; closing the reader closes the file.
    return getPreparedStreamReader( new FileInputStream( f ) );
  }

  public static String readStringFromFile( File f ) throws IOException
  {
    // No byte order mark handling here: a UTF-8 mark stays in the text as U+FEFF.
    return new String( Files.readAllBytes( f.toPath() ), StandardCharsets.UTF_8 );
  }

  public static void writeStringToFile( String text, File f ) throws IOException
  {
    makeDirs( f );
    Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
  }

  public static void writeFileToStream( File f, OutputStream out ) throws IOException
  {
    Files.copy( f.toPath(), out );
  }

  /**
   * Reads the lines of a file below the installation directory, skipping blank lines and '#' comments.
   *
   * @param keepCase false to lowercase every entry
   */
  public static Set<String> readEntriesFromFile( String relativePath, boolean keepCase ) throws IOException
  {
    File f;
    try
    {
      f = ConfigurationServiceFactory.getInstance().resolveFile( relativePath );
    }
    catch ( InitializationException e )
    {
      throw new IOException( "Unable to resolve " + relativePath, e );
    }
    // A set: duplicate lines collapse and file order is lost.
    Set<String> entries = new HashSet<String>();
    try ( BufferedReader r = new BufferedReader( new InputStreamReader( new FileInputStream( f ), StandardCharsets.UTF_8 ) ) )
    {
      for ( String line = r.readLine(); line != null; line = r.readLine() )
      {
        line = line.trim();
        // Only whole-line comments are skipped; "x # y" is kept as one entry.
        if ( line.length() > 0 && !line.startsWith( "#" ) )
        {
          entries.add( keepCase ? line : line.toLowerCase() );
        }
      }
    }
    return entries;
  }

  /**
   * @throws UncheckedIOException when the file cannot be read
   */
  public static Properties loadPropertiesFromFile( File f )
  {
    Properties props = new Properties();
    try ( InputStream in = new FileInputStream( f ) )
    {
      props.load( in );
    }
    catch ( IOException e )
    {
      throw new UncheckedIOException( "Unable to load properties from " + f, e );
    }
    return props;
  }

  /**
   * Adds the properties of the file to props.
   *
   * @param overwrite true to replace values props has already, false to keep them
   */
  public static void addPropertiesFromFile( Properties props, File f, boolean overwrite ) throws IOException
  {
    Properties loaded = loadPropertiesFromFile( f );
    for ( String name : loaded.stringPropertyNames() )
    {
      // containsKey looks only at props' own entries, not its defaults.
      if ( overwrite || !props.containsKey( name ) )
      {
        props.setProperty( name, loaded.getProperty( name ) );
      }
    }
  }

  public static void writePropertyFile( File f, Properties props ) throws IOException
  {
    makeDirs( f );
    try ( OutputStream out = new FileOutputStream( f ) )
    {
      props.store( out, null );
    }
  }
}
