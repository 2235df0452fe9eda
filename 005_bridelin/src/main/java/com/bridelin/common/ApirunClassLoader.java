/*
 * Launches a named class's main method through a class loader that searches an explicit ordered
 * list of directories and zip or jar archives derived from the Bridelin.Home and Bridelin.Version
 * system properties. main parses the arguments on one shared instance, appends library locations
 * in precedence order, and then loadAndRun makes that instance the thread's context loader and
 * invokes the target's main reflectively. Classes are looked for in the library list first and
 * then in the loader that loaded this class. Resources go the other way, trying the system loader
 * before the library list. Additions to the list copy into a new array.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class loader is used when running apirun.  Instead of using the
 * classes from CLASSPATH, this loader looks explicitly at the files
 * in the Bridelin home directory.
 */
public class ApirunClassLoader extends ClassLoader
{

	public ApirunClassLoader()
	{
		super();
	}

	/**
	 * Ordered search path in which earlier entries win. An entry that is a directory is searched
	 * as a file tree, and any other entry is opened as a zip archive.
	 */
	private File[] m_libs = new File[0];

	/**
	 * Returns the live array rather than a copy, so the caller must call again to see later
	 * additions.
	 */
	public synchronized File[] getLibraries()
	{
		return m_libs;
	}

	public synchronized void setLibraries(File[] p_libs)
	{
		m_libs = p_libs;
	}

	public synchronized void addLibrary(File p_lib)
	{
		// Copies into a new array one longer, so an array already handed out by getLibraries keeps
		// its old contents; with 2 entries, p_lib lands at index 2 of a 3-slot array.
		File[] l_libs = new File[ m_libs.length + 1 ];

		System.arraycopy(m_libs, 0, l_libs, 0, m_libs.length);
		l_libs[m_libs.length] = p_lib;

		m_libs = l_libs;
	}

	public synchronized void addLibraries(File[] p_libs)
	{
		// p_libs must not be null, since its length sizes the new array; its entries are appended
		// after the existing ones in their given order.
		File[] l_libs = new File[ m_libs.length + p_libs.length ];

		System.arraycopy(m_libs, 0, l_libs, 0, m_libs.length);
		System.arraycopy(p_libs, 0, l_libs, m_libs.length, p_libs.length);

		m_libs = l_libs;
	}

	@Override
	public InputStream getResourceAsStream(String p_name)
	{

		// The system loader is consulted first, and the library list is scanned only when that
		// finds nothing; the first entry that yields a stream ends the scan.
		InputStream l_in = getSystemResourceAsStream(p_name);
		if (l_in == null)
		{
			for (int i=0; i < m_libs.length; i++)
			{
				File l_file = m_libs[i];

				if ( l_file.isDirectory() == true )
				{
					l_in = loadResourceFromDirectory( l_file, p_name );
				}
				else
				{
					l_in = loadResourceFromZipfile( l_file, p_name );
				}

				if (l_in != null)
				{
					break;
				}
			}
		}

		return l_in;
	}


	@Override
	public URL getResource(String p_name)
	{
		// The system loader wins here too; library hits become file: URLs for directories and
		// jar:file:<archive>!/<name> URLs for archives.
		URL l_u = getSystemResource(p_name);
		if (l_u != null) {
			return l_u;
		}

		if( p_name == null ) return null;

		for(int i=0; i<m_libs.length; i++) {
			File l_file = m_libs[i];

			if( !l_file.isDirectory() ) {
				try {
					try (ZipFile l_zipfile = new ZipFile(l_file.getAbsolutePath())) {
						ZipEntry l_entry = l_zipfile.getEntry(p_name);
						if( l_entry != null ) {
							try {
								return new URL("jar:file:" + l_file.getAbsolutePath() + "!/" + p_name);
							} catch( MalformedURLException l_mue ) {
								l_mue.printStackTrace();
								return null;
							}
						}
					}
				} catch( IOException l_ie ) {
					l_ie.printStackTrace();
					return null;
				}

			} else // l_file is a directory
			{
				// Resource names always use '/', so they are converted to the platform separator
				// before being resolved under the directory.
				String l_fileName = p_name.replace( '/', File.separatorChar );

				File l_resourceFile = new File( l_file, l_fileName );

				if( l_resourceFile.exists() ) {
					try {
						URL l_url = new URL( "file", null,
								l_resourceFile.getAbsolutePath() );
						return l_url;
					} catch( MalformedURLException l_mue ) {
						l_mue.printStackTrace();
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Overrides the usual parent-first order by trying this loader's libraries first and falling
	 * back to the loader that loaded this class only on ClassNotFoundException.
	 */
	protected Class<?> loadClass(String p_name, boolean p_resolve)
		throws ClassNotFoundException
	{
		Class<?> l_c = findLoadedClass(p_name);
      	if (l_c == null)
      	{
      		// This loader's own class, and anything named "ApiClassLoader", always come from the
      		// parent, so the running loader class is never defined again from the library list.
      		if ((getClass().getName().equals(p_name)) || ("ApiClassLoader".equals(p_name)))
      		{
      			// Debug output is governed by the shared instance's flag, not by this instance's.
      			if (m_singleton.m_debug) System.out.println("SYSTEM load <" + p_name + ">");
      			l_c = getClass().getClassLoader().loadClass(p_name);
      		}
      		else
      		{
				try
        		{
					l_c = findClass(p_name);
		  		 	if (m_singleton.m_debug) System.out.println("apicl  load <" + p_name + ">");
				}
				catch (ClassNotFoundException e)
				{
					l_c = getClass().getClassLoader().loadClass(p_name);
		  		 	if (m_singleton.m_debug) System.out.println("SYSTEM load <" + p_name + ">");
				}
			}

      	}
      	// Resolution applies whichever path supplied the class, including one already loaded.
      	if (p_resolve)
      	{
			resolveClass(l_c);
      	}
   		return l_c;
	}

	protected Class<?> findClass(String p_name)
		throws ClassNotFoundException
	{
		Class<?> l_c = null;

		// An IOException on one entry counts as not found, and the scan continues with the next
		// entry.
		for (int i=0; i<m_libs.length; i++)
		{
			byte[] l_classData = null;

			File l_file = m_libs[i];
			try
			{
				if ( l_file.isDirectory() )
				{
					l_classData = loadClassFromDirectory(l_file, p_name);
				}
				else
				{
					l_classData = loadClassFromZipfile(l_file, p_name);
				}
			}
			catch (IOException l_ie)
			{
				l_classData = null;
			}

			if (l_classData != null)
			{
				// Defines the package once for a qualified name, for example "com.x.Y" gives
				// "com.x"; classes in the default package skip this step.
				int l_pkgIndex = p_name.lastIndexOf('.');
				if(l_pkgIndex != -1)
				{
		    		String l_pkgname = p_name.substring(0, l_pkgIndex);
		    		Package l_pkg = getPackage(l_pkgname);
		    		if(l_pkg == null){
						definePackage(l_pkgname, null, null, null, null, null, null, null);
		    		}
				}

				// The class is defined from the first entry that holds its bytes, so later entries
				// never shadow it.
				l_c = defineClass(p_name, l_classData, 0, l_classData.length);

				break;
			}
		}

		if (l_c == null)
		{
			// Signals loadClass to fall back to the parent loader.
			throw new ClassNotFoundException(p_name);
		}
		else
		{
			return l_c;
		}
	}

	/**
	 * Unlike getResource, this collects a URL from every entry that holds the name and skips the
	 * system loader; a failure on one entry is printed and skipped. A null name yields an empty
	 * enumeration.
	 */
	protected Enumeration<URL> findResources(String p_name) throws IOException {
		Vector<URL> l_return = new Vector<URL>();

		if (p_name == null) {
			return l_return.elements();
		}

		for( int i = 0; i < m_libs.length; i++ ) {
			File l_file = m_libs[i];

			if( l_file.isDirectory() ) {
				String l_fileName = p_name.replace( '/', File.separatorChar );

				File l_resourceFile = new File(l_file, l_fileName);

				if( l_resourceFile.exists() ) {
					try {
						URL l_url = new URL( "file", null,
								l_resourceFile.getAbsolutePath() );
						l_return.add( l_url );
					} catch( MalformedURLException l_mue ){
							l_mue.printStackTrace();
					}
				}
			} else // l_file is a zipfile
			{
				try (ZipFile l_zipfile = new ZipFile(l_file.getAbsolutePath())){
					ZipEntry l_entry = l_zipfile.getEntry( p_name );

					if(l_entry != null){
						try {
							URL l_url = new URL("jar:file:" + l_file.getAbsolutePath() + "!/" + p_name);
							l_return.add( l_url );

						} catch( MalformedURLException l_mue ){
							l_mue.printStackTrace();
						}
					}
				} catch( IOException l_ie ) {
					l_ie.printStackTrace();
				}
			}
		}

		return l_return.elements();
	}

	private byte[] loadClassFromDirectory(File p_dir,
										  String p_name)
	    throws IOException
	{
		// "com.x.Y" becomes com/x/Y.class under the directory, using the platform separator.
		String l_classFileName = p_name.replace('.', File.separatorChar) +
																".class";

		File l_classFile = new File(p_dir, l_classFileName);
		if (l_classFile.exists())
		{
			try (InputStream l_in = new FileInputStream(l_classFile)) {
				// The file length, cast to int, sets the buffer size, and the stream is closed
				// when the try block exits.
				return loadBytesFromStream(l_in, (int) l_classFile.length());
			}
		}
		else
		{
			return null;
		}
	}

	private byte[] loadClassFromZipfile(File p_file, String p_name) throws IOException {
		// Zip entry names always use '/', whatever the platform.
		String l_classFileName = p_name.replace('.', '/') + ".class";

		try (ZipFile l_zipfile = new ZipFile( p_file )) {
			ZipEntry l_entry = l_zipfile.getEntry( l_classFileName );
			if( l_entry == null ) {
				return null;
			}

			// The entry stream is read fully before the ZipFile is closed by try-with-resources,
			// because the bytes cannot be read after the archive closes.
			return loadBytesFromStream( l_zipfile.getInputStream( l_entry ), (int) l_entry.getSize() );
		}
	}

	/**
	 * Reads exactly p_length bytes unless the stream ends first, in which case the remaining bytes
	 * stay zero; the caller owns and closes the stream.
	 */
	private byte[] loadBytesFromStream(InputStream p_in, int p_length)
        throws IOException
    {
	    byte[] l_buf = new byte[p_length];

	    int l_count = 0;
	    int l_numRead;

	    // read may return fewer bytes than asked; for a length of 10 it might return 6 and then 4,
	    // with the offset moving to 6 in between.
	    while ((p_length > 0) &&
	           ((l_numRead = p_in.read(l_buf, l_count, p_length)) != -1))
        {
	        l_count += l_numRead;
	        p_length -= l_numRead;
	    }
	    return l_buf;
	}

	/**
	 * Returns an open FileInputStream that the caller must close; a file that vanishes between the
	 * exists check and the open yields null.
	 */
	private InputStream loadResourceFromDirectory( File p_dir, String p_name )
	{
		String l_fileName = p_name.replace( '/', File.separatorChar );
		File l_resourceFile = new File( p_dir, l_fileName );

		if( l_resourceFile.exists() ) {
			try {
				return new FileInputStream( l_resourceFile );
			} catch( FileNotFoundException l_fnfe ) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The whole entry is copied into memory so the returned stream stays readable after the
	 * finally block closes the archive.
	 */
	private InputStream loadResourceFromZipfile( File p_file, String p_name )
	{
		ZipFile l_zipfile = null;

		try {
			try {
				l_zipfile = new ZipFile( p_file );
				ZipEntry l_entry = l_zipfile.getEntry( p_name );
				if (l_entry == null) {
					return null;
				}

				byte[] l_buf = loadBytesFromStream( l_zipfile.getInputStream(l_entry), (int) l_entry.getSize() );
				if (l_buf != null) {
					InputStream l_in = new ByteArrayInputStream( l_buf );
					return l_in;
				} else {
					return null;
				}
			} finally {
				if( l_zipfile != null ) {
					l_zipfile.close();
				}
			}
		} catch( IOException l_ie ) {
			return null;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	////////////// START OF CLASS LOADER INITIALIZATION CODE ////////////////
	/////////////////////////////////////////////////////////////////////////

	private String     m_runClassName = null;
	/**
	 * Set by processArgs from the arguments that follow the class name.
	 */
	private String[]   m_runClassArgs = null;
	private boolean    m_debug = false;


	/**
	 * The expected form is [-debug] className args...; ["-debug","Foo","a","b"] sets debug, runs
	 * Foo, and passes ["a","b"].
	 */
	private void processArgs(String[] p_args)
	{
		if ((p_args==null) || (p_args.length < 1))
		{
			System.err.println("No Class Specified, exiting.");
			System.exit(1);
		}

		int l_startingArgumentIndex = 1;

		m_runClassName = p_args[0];
		// -debug is recognized case-insensitively, and only as the first argument.
		if (p_args[0].equalsIgnoreCase("-debug"))
		{
			if (p_args.length == 1)
			{
				System.err.println("No Class Specified, exiting.");
				System.exit(1);
			}

			m_debug = true;
		    m_runClassName = p_args[1];

		    l_startingArgumentIndex++;
		}

		m_runClassArgs = new String[p_args.length - l_startingArgumentIndex];

		for(int i=l_startingArgumentIndex; i<p_args.length; i++)
		{
	    	m_runClassArgs[i-l_startingArgumentIndex] = p_args[i];
		}
	}


	private void loadAndRun()
	    throws Exception
	{
		// The context loader is set before loading so that code in the run class that looks up
		// classes or resources through the thread also searches the library list.
		Thread.currentThread().setContextClassLoader(this);

		Class<?> l_runClass = m_singleton.loadClass( m_runClassName, true);

        // The JVM name "[Ljava.lang.String;" is String[].class, so this finds the standard public
        // static main(String[]).
        Method l_mainMethod = l_runClass.getMethod("main", Class.forName("[Ljava.lang.String;"));
        // The receiver is null because main is static, and the arguments are wrapped in an
        // Object[] so that the String[] is passed as the single parameter.
        l_mainMethod.invoke(null, new Object[] { m_runClassArgs });
	}


	public static void main( String[] p_args )
	{
		String l_bridelinHomePath = System.getProperty("Bridelin.Home");
		String l_bridelinVersion = System.getProperty("Bridelin.Version");

		// Both properties are required; a missing one exits with status 1 before anything is
		// loaded.
		if (l_bridelinHomePath == null)
		{
			System.out.println("Bridelin.Home must be set to run API.");
			System.exit(1);
		}

		if (l_bridelinVersion == null)
		{
			System.out.println("Bridelin.Version must be set to run API.");
			System.exit(1);
		}

		File l_bridelinHome = new File(l_bridelinHomePath);
		// Both directory names end with the version string, e.g. "wfs-7.2" for Bridelin.Version
		// "7.2".
		File l_wfsDir = new File(l_bridelinHome, "wfs-" + l_bridelinVersion);
		File l_serverDir = new File(l_bridelinHome, "server-" + l_bridelinVersion);

		// Arguments are parsed before the libraries are added, so the debug flag is known when the
		// classpath is printed.
		m_singleton.processArgs(p_args);

		// The property is set before the run class is loaded, so its static code can already read
		// it.
		System.setProperty("Bridelin.RunMode", "Application");

		// The addition order below fixes search precedence: the current directory, custom/classes,
		// custom/lib archives, server-<version>/classes and lib, the home directory, and finally
		// wfs-<version>/lib.
		File l_cwd = new File(".");
		m_singleton.addLibrary(l_cwd);

		File l_customClasses = new File(l_bridelinHome, "/custom/classes");
		if (l_customClasses.exists()) { m_singleton.addLibrary(l_customClasses); }

		File l_customLib = new File(l_bridelinHome, "/custom/lib");
		if (l_customLib.exists())
		{
			// Within one directory all .jar files come before all .zip files, and listFiles gives
			// no order among files of the same kind.
			m_singleton.addLibraries( l_customLib.listFiles( m_jarExtensions ) );
			m_singleton.addLibraries( l_customLib.listFiles ( m_zipExtensions ) );
		}

		File l_sharedClasses = new File(l_serverDir, "/classes");
		if (l_sharedClasses.exists()) { m_singleton.addLibrary(l_sharedClasses); }

		File l_sharedLib = new File(l_serverDir, "/lib");
		if (l_sharedLib.exists())
		{
			m_singleton.addLibraries( l_sharedLib.listFiles(m_jarExtensions) );
			m_singleton.addLibraries( l_sharedLib.listFiles(m_zipExtensions) );
		}

		// Resources placed directly in the Bridelin home directory are found as well.
		m_singleton.addLibrary(l_bridelinHome);

		File l_libDir = new File(l_wfsDir, "lib");
		m_singleton.addLibraries( l_libDir.listFiles(m_jarExtensions) );
		m_singleton.addLibraries( l_libDir.listFiles(m_zipExtensions) );

  		if (m_singleton.m_debug)
		{
			System.out.println("Classpath:");
			File[] l_libs = m_singleton.getLibraries();
			for (int i=0; i < l_libs.length; i++)
			{
				// Entries are numbered from 1 in the order they are searched.
				System.out.println(((i+1) + "\t[" + l_libs[i].getAbsolutePath() + "]"));
			}
		}

		try
		{
			m_singleton.loadAndRun();
		}
		catch (Exception l_e)
		{
			// Any failure in loading or running the class, including one thrown by the target's
			// main, is printed and ends the process with status 1.
			System.out.println(l_e);
			l_e.printStackTrace();
			System.exit(1);
		}
	}

	// Filename filter to grab all the files in a directory with a specific extension.

	private static class ExtensionFilter implements FilenameFilter {
		private String m_ext;

		public ExtensionFilter(String p_ext) {
			// Both the extension and each file name are lowercased, so the match ignores case and,
			// for example, "LIB.JAR" matches ".jar".
			m_ext = p_ext.toLowerCase();
		}

		public boolean accept(File l_dir, String l_name) {
			return l_name.toLowerCase().endsWith(m_ext);
		}
	}

	private static ExtensionFilter m_jarExtensions = new ExtensionFilter(".jar");
	private static ExtensionFilter m_zipExtensions = new ExtensionFilter(".zip");

	// The single instance of this class.
	private static ApirunClassLoader m_singleton = new ApirunClassLoader();


  	static{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/ApirunClassLoader.java#22 $" );
  	}
}
