package com.bridelin.storageServer.search.content;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactory;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Utility class for content parsers
 */

public class ContentParserUtil
{

/** Returns a content parser given the extension and mime type **/
public static ContentParser getContentParser(FileSystemFile p_file, Context p_context) throws BridelinException
	{

	ContentParserFactory l_cpf = null;
	String l_mimeType = "";
	String l_extension = "";

	// Empty files and files over the configured maximum size are never parsed, so callers must
	// treat null as "do not index".
	long l_size = p_file.getEntrySize();
	if (l_size == 0 || l_size > SearchConfiguration.getInstance().getMaxFileSizeToIndex())
		return null;

	String l_fileName = ServletUtil.getBaseName(p_file.getName());
	int l_pos = l_fileName.lastIndexOf(".");
	// A dot at position 0 (such as ".profile") or as the last character yields no extension,
	// leaving it empty.
	if (l_pos > 0 && l_pos < l_fileName.length() - 1)
		l_extension = l_fileName.substring(l_pos + 1).toLowerCase();

	if (SearchConfiguration.getInstance().getExtentionsToSkip().contains(l_extension))
		return null;

	try
		{
		// The mime type stays empty if the lookup fails, so the mime table lookup below misses and
		// the extension is used instead.
		l_mimeType = p_file.getFileMimeType();
		}
	catch (BridelinException l_xe)
		{
		// Fall back to the extension lookup below
		}


	// Lookup order is mime type, then extension, then the "*" entry of the mime table as a
	// catch-all.
	l_cpf = SearchConfiguration.getInstance().getParsersByMime(p_context).get(l_mimeType.toLowerCase());

	if (l_cpf == null)
		{
			// Not found use extension
			l_cpf = SearchConfiguration.getInstance().getParsersByExt(p_context).get(l_extension);
			// try the default
			if (l_cpf == null)
				l_cpf = SearchConfiguration.getInstance().getParsersByMime(p_context).get("*");
		}

	if (l_cpf == null)
		{
		return null;
		}

	return l_cpf.getContentParser(p_file);
	}

/**
 * Returns the first supported charset from, in order: the file's stored charset, detection on its
 * bytes, the configured default, the JVM file.encoding, then UTF-8, so it never returns null.
 */
public static String getCharsetForFile(FileSystemFile p_file)
	{
	String l_charset = null;
	String l_logMethod = null;

	// Try to get the charset from the file data
	try
		{
		l_charset = p_file.getFileCharset();
		l_logMethod = "file";
		}
	catch (BridelinException l_xe)
		{
		// Fall back to the other sources below
		}
	// Each source is normalised before it is checked, so a value such as "text/html;
	// charset=\"UTF-8\"" becomes UTF-8.
	l_charset = fixCharset(l_charset);
	if (!isValidCharset(l_charset))
		{
		// See if we can detect the charset from the file data
		l_charset = detectCharset(p_file);
		l_logMethod = "file detection";
		l_charset = fixCharset(l_charset);
		if (!isValidCharset(l_charset))
			{
			// It doesn't seem if we can from file data or we could detect it. Let's see if there is a default charset established that we can use
			l_charset = Parameters.getDefaultCharset();
			l_logMethod = "parameter";
			l_charset = fixCharset(l_charset);
			if (!isValidCharset(l_charset))
				{
				// Hmmm, can't find one anywhere. Let's use the system default
				l_charset = System.getProperty("file.encoding");
				l_logMethod = "system property";
				l_charset = fixCharset(l_charset);
				if (!isValidCharset(l_charset))
					{
					// Ok, let's use the default utf-8
					l_charset = "UTF-8";
					l_logMethod = "default (UTF-8)";
					}
				}
			}
		}

	if (XSSLog.m_bSearchTrace)
		XSSLog.log(48,"ContentParserUtil.getCharacterSetForFile:119", "Character set used for filtering is " + l_charset + ", charset determined from the " + l_logMethod + ".");

	return l_charset;
	}

/**
 * Detection failures are logged and give null, which sends the caller on to the configured
 * default.
 */
private static String detectCharset(FileSystemFile p_file)
	{
	String l_charset = null;
	try
		{
		FileCharsetDetector l_charsetDetector = new FileCharsetDetector(p_file);
		l_charset = l_charsetDetector.getCharset();
		}
	catch (StorageServerException l_sse)
		{
		XSSLog.logException(50,"ContentParserUtil:181", "Exception detecting charset for file " + p_file.getName(), l_sse);
		}
	catch (InternalException l_ie)
		{
		XSSLog.logException(50,"ContentParserUtil:183", "Exception detecting charset for file " + p_file.getName(), l_ie);
		}
	return l_charset;
	}

/**
 * Charset.isSupported throws on illegal names; any exception is taken as unsupported.
 */
private static boolean isValidCharset(String p_charset)
	{
	if ((p_charset != null) && (!p_charset.equals("")))
		{
		try
			{
			return Charset.isSupported(p_charset);
			}
		catch (Exception e)
			{
			return false;
			}
		}
	else
		return false;
	}

/**
 * Null and empty input come back unchanged; only the text after "charset=" is kept, with one
 * surrounding double quote stripped at each end.
 */
private static String fixCharset(String p_charset)
	{
	if ((p_charset != null) && (!p_charset.equals("")))
		{
		String l_charset = p_charset.trim();
		String CHARSET = "charset=";
		int l_charsetIndex = l_charset.indexOf(CHARSET);
		if (l_charsetIndex != -1)
			l_charset = l_charset.substring(l_charsetIndex + CHARSET.length());
		// Strip off any leading or trailing double quotes. Some files might specify it as "UTF-8" or charset="UTF-8".
		if (l_charset.startsWith("\""))
			l_charset = l_charset.substring(1);
		if (l_charset.endsWith("\""))
			l_charset = l_charset.substring(0, l_charset.length() - 1);

		return l_charset;
		}
	else
		return p_charset;
	}

/** The full path of a parsed file in the parsed files location. */
public static String getParsedFilePath(String p_parsedFilesLocation, String p_parsedFileName)
	{
	return p_parsedFilesLocation + FileSystems.getDefault().getSeparator() + p_parsedFileName;
	}

/**
 * Writes the text a parser extracts to the stream, UTF-8 encoded, as the indexer reads it back.
 * The stream stays open and the parser is not cleaned up.
 */
public static void writeParsedContent(ContentParser p_parser, OutputStream p_out) throws IOException, BridelinException
	{
	Reader l_reader = p_parser.parse();
	if (l_reader == null)
		return;
	// The reader is closed here, so the file it reads from is not left open.
	try (l_reader)
		{
		Writer l_writer = new OutputStreamWriter(p_out, StandardCharsets.UTF_8);
		char[] l_buffer = new char[8192];
		int l_read;
		while ((l_read = l_reader.read(l_buffer)) != -1)
			l_writer.write(l_buffer, 0, l_read);
		l_writer.flush();
		}
	}

public static boolean pathExists(String p_path)
	{
	return p_path != null && Files.exists(Paths.get(p_path));
	}

public static boolean pathReadable(String p_path)
	{
	return pathExists(p_path) && Files.isReadable(Paths.get(p_path));
	}

public static boolean pathWritable(String p_path)
	{
	return pathExists(p_path) && Files.isWritable(Paths.get(p_path));
	}

/** Is the path a directory without entries, or a path that does not exist yet? */
public static boolean pathEmpty(String p_path) throws IOException
	{
	if (!pathExists(p_path))
		return true;
	try (DirectoryStream<Path> l_entries = Files.newDirectoryStream(Paths.get(p_path)))
		{
		return !l_entries.iterator().hasNext();
		}
	}

/**
 * The size in bytes of the files in a directory, including its subdirectories when recursive.
 */
public static long getPathSize(Path p_path, boolean p_recursive) throws IOException
	{
	try (Stream<Path> l_files = p_recursive ? Files.walk(p_path) : Files.list(p_path))
		{
		long l_size = 0;
		for (Path l_file : (Iterable<Path>) l_files::iterator)
			if (Files.isRegularFile(l_file))
				l_size += Files.size(l_file);
		return l_size;
		}
	}

/**
 * Checks that the clock of the file system holding the location is no further than the given
 * number of milliseconds from this server's clock, by writing a temporary file there.
 */
public static boolean isFilesystemTimeOffsetWithinRange(String p_location, long p_maxOffset) throws IOException
	{
	File l_probe = File.createTempFile("offset", ".tmp", new File(p_location));
	try
		{
		long l_offset = l_probe.lastModified() - System.currentTimeMillis();
		return Math.abs(l_offset) <= p_maxOffset;
		}
	finally
		{
		l_probe.delete();
		}
	}
	
	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/search/content/ContentParserUtil.java,v 51.3 2007/01/23 22:27:18 builder Exp $");
	}
}
