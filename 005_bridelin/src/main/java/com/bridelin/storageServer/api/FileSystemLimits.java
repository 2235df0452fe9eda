package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.fileSystem.StorageServerContextFreeException;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
* The class <code>FileSystemLimits</code> contains limits of a content repository.
*/

public class FileSystemLimits
{
    /**
     * Matches zero or more characters from space through tilde, the printable basic Latin range.
     * Control characters, DEL and anything above 0x7e fail the match, so tabs, newlines and
     * accented letters make a content type invalid.
     */
    private static final String ALLOWED_CHARACTERS_REGEX = "[\\x20-\\x7e]*";  // Regex-style range of allowed characters in metadata

    /**
    * Test for the validity of the metadata's content type.  Content
    * types must consist of printable basic Latin characters only;
    * an empty or null content type is valid.
    *
    *
    * @param p_contentType Content type to be checked for validity
    *
    * @return Whether or not the content type is valid
    */
    public static boolean isValidContentType(String p_contentType)
    {
        // isEmpty is tested first, so null and "" count as valid and never reach the matcher.
        // matches() must cover the whole string, so one disallowed character anywhere rejects the
        // value. For example, "text/plain; charset=utf-8" passes and "text/plain\n" fails.
        return StringUtils.isEmpty(p_contentType) || ALLOWED_CHARACTERS_PATTERN.matcher(p_contentType).matches();
    }

    /**
    * Get the maximum length a path (represented by a DirectoryEntry(or 'entry') name) can have.
    *
    * @see com.bridelin.fileSystem.DirectoryEntry
    */

    public static int getMaximumPathLength() throws BridelinException
    {
    	try
    	{
    		// The limit is read from the file system layer on each call rather than cached here.
    		return InternalFileSystemUtil.getMaximumPathLength();
    	}
    	catch(InternalException l_ie)
    	{
    		// The internal failure is rethrown as a BridelinException subtype, so callers of this
    		// API only handle the declared exception.
    		throw new StorageServerContextFreeException(l_ie);
    	}
    }

    /**
     * This is declared after the methods but is a static final initialized at class load, so it is
     * ready before isValidContentType can run. It must stay textually after
     * ALLOWED_CHARACTERS_REGEX, which it reads during static initialization.
     */
    private static final Pattern ALLOWED_CHARACTERS_PATTERN = Pattern.compile(ALLOWED_CHARACTERS_REGEX);

    static
    {
        // Registers this class's version string with the version cache when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/FileSystemLimits.java#1 $");
    }
}
