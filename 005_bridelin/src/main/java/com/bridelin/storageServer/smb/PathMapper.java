package com.bridelin.storageServer.smb;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.FreshCache;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.util.XSSLog;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The PathMapper class handles the mapping of a file chooser type path (c:\blah\blah) 
 * to a WFS path (/bridelin/company/path). The SMB protocol does not provide the WFS path,
 * so finding the appropriate WFS path is left to us. 
 * 
 * We first try an exact match search to map the path. Successfully mapped paths are
 * kept in a cache for five minutes.
 * 
 * When a user is in say 'c:\blah', it knows about the '\blah' folder, and the path 
 * supplied to us when opening c:\\blah\\blah.txt will be \\blah\\blah.txt. So we 
 * chop off the first token in the path, which is 'blah' in the above case, and use that
 * to search for a matching top level directory. If one is found, we take the remaining
 * path and append it to the path of the top level directory. If there are additional
 * tokens in the remaining path, we recurse into each further sub directory to find
 * the WFS directory or file we are mapping to.
 * 
 */
public class PathMapper
{
	public PathMapper()
	{
	}
	
	public void map( VirtualServer vs, String path, UserBase user )
	{
		try
		{
			Context context = ContextFactory.create( user, new Properties() );
			try
			{
				internalMap( vs, path, context );
			}
			finally 
			{
				if( context != null )
					context.rollbackContext();
			}
		}
		catch( BridelinException xe )
		{
			XSSLog.logException( 37, "PathMapper:31", xe );
			
			m_valid = false;
		}
	}
	
	public void map( VirtualServer vs, String path, Context context )
	{
		internalMap( vs, path, context );
	}
	
	public boolean isMapped()
	{
		return m_valid;
	}
	
	public boolean isMappedDirectory()
	{
		return m_valid && ( m_mappedEntry instanceof FileSystemDirectory );
	}
	
	public boolean isMappedFile()
	{
		return m_valid && ( m_mappedEntry instanceof FileSystemFile );
	}
	
	public String getMappedEntryName()
	{
		return m_mappedEntry.getName();
	}
	
	public FileSystemEntry getMappedEntry()
	{
		return m_mappedEntry;
	}
	
	private void internalMap( VirtualServer vs, String path, Context context )
	{
		m_valid = false;
		m_mappedEntry = null;

		// The mapping depends on the virtual server and on what the user can read, so both are
		// part of the cache key. A session whose user could not be determined maps with no user.
		UserBase user = context.getContextUser();
		String cacheKey = vs.getName() + "//" + ( user == null ? "" : user.getPrincipalID() ) + "//" + path;
		String wfsPath = (String) m_cache.get( cacheKey );
		
		// The mapped path has not been stored, lets do the full search
		if( wfsPath == null )
		{
			wfsPath = path.replace( '\\', '/' );
		}
		
		try
		{
			if( ( m_mappedEntry = FileSystem.findEntry( vs, wfsPath, false, context ) ) != null )
			{
				if( XSSLog.m_bAdminTrace )
					XSSLog.log( 35, "PathMapper:110", "Successfully mapped to exact match [" + m_mappedEntry.getName() + "]" );
				
				m_valid = true;
				return;
			}
		}
		catch( BridelinException xe )
		{
			XSSLog.logException( 37, "PathMapper:116", xe );
			
			m_valid = false;
		}
		
		StringTokenizer tokenizer = new StringTokenizer( path, "\\/" );
			
		// No tokens ?
		if( !tokenizer.hasMoreTokens() )
			return;
		
		try
		{
			int ndx = 0;
			String tmpPath = "/" + tokenizer.nextToken();
			// "%" is replaced by the single-character wildcard "_" in the lookup so that
			// names containing "%" still match.
			String tmpPathEscaped = tmpPath;
			tmpPathEscaped = tmpPathEscaped.replace( '%', '_' );
			
			String[] topLevelDirectories = TopLevelDirectory.getTopLevelDirectories( vs, tmpPathEscaped, context );

			for( ndx = 0; ndx < topLevelDirectories.length; ndx++ )
			{
				if( tmpPath.equalsIgnoreCase( topLevelDirectories[ ndx ] ) )
					break;
			}
			
			// No top level directories match
			if( ndx == topLevelDirectories.length )
			{
				return;
			}
			
			FileSystemTopLevelDirectory tld = FileSystem.findTopLevelDirectoryEntry( vs, topLevelDirectories[ ndx ], context );
			
			if( tld == null )
			{
				XSSLog.log( 37, "PathMapper:52", "Error finding top level directory " + topLevelDirectories[ ndx ] );
				return;
			}
			
			m_mappedEntry = tld.getFileSystemDirectory( false, context );
			
			while( tokenizer.hasMoreTokens() && m_mappedEntry instanceof FileSystemDirectory )
			{
				FileSystemEntry children[] = ( (FileSystemDirectory) m_mappedEntry ).getReadableDirectoryContents( false, false );
				
				tmpPath = tokenizer.nextToken();
				
				for( ndx = 0; ndx < children.length; ndx++ )
				{
					if( tmpPath.equalsIgnoreCase( FileSystemUtil.getBaseName( children[ ndx ].getName() ).toUpperCase() ) )
					{
						// More tokens remain but this entry is not a directory - keep looking.
						if( tokenizer.hasMoreTokens() && !( children[ ndx ] instanceof FileSystemDirectory ) )
							continue;
						
						break;
					}
				}
				
				// No match found.
				if( ndx == children.length )
					return;
				
				m_mappedEntry = children[ ndx ];
			}
			
			m_valid = true;
			m_cache.put( cacheKey, m_mappedEntry.getName() );
			
			if( XSSLog.m_bAdminTrace )
				XSSLog.log( 35, "PathMapper:123", "Successfully mapped to [" + m_mappedEntry.getName() + "]" );
		}
		catch( BridelinException xe )
		{
			XSSLog.logException( 37, "PathMapper:31", xe );
			
			m_valid = false;
		}

		return;
	}
	
	private boolean m_valid = false;
	private FileSystemEntry m_mappedEntry;

	private static int FIVE_MINUTES_IN_MILLIS = 5 * 60 * 1000;

	private static FreshCache m_cache = new FreshCache( FIVE_MINUTES_IN_MILLIS );
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/PathMapper.java#19 $");
	}
}
