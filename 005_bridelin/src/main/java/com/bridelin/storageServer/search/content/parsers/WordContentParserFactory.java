/*
 * Extracts trimmed text with POI's ExtractorFactory, which chooses an extractor from the stream it
 * reads. On any failure it logs the file name and the exception, then retries the file with the
 * RTF parser, which can in turn fall back to the byte scanner. An IOException carrying the file
 * name reaches the caller only when that retry also fails.
 */
package com.bridelin.storageServer.search.content.parsers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.util.XSSLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.poi.POITextExtractor;
import org.apache.poi.extractor.ExtractorFactory;

public class WordContentParserFactory
	extends ContentParserFactoryBase
{
	static { ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/parsers/WordContentParserFactory.java#22 $"); }

	public ContentParser getContentParser(FileSystemFile p_file)
		{ return new WordContentParser(p_file); }

	private static class WordContentParser
		extends ContentParserBase
	{
		public WordContentParser(FileSystemFile p_file)
			{ super(p_file); }

		public Reader parse()
			throws IOException
		{
			try
			{
				try(final InputStream l_in = new FileInputStream(getFile()))
				{
					final POITextExtractor l_textExtractor = ExtractorFactory.createExtractor(l_in);
					// The text is fully extracted before try-with-resources closes the stream, so
					// the StringReader does not need the file.
					return new StringReader(l_textExtractor.getText().trim());
				}
			}
			catch (final Exception l_e)
			{
				// The name is used only in messages; a null file or a null name both become an
				// empty string.
				FileSystemFile l_file = getFileSystemFile();
				String l_path = "";
				if (l_file != null)
				{
					l_path = l_file.getName();

				}
				if (l_path == null)
				{
					l_path = "";
				}

				XSSLog.logException(49, "WordContentParser:74", "Failing over to rtf parser on " + l_path + " with " + l_e.getClass().getName() + l_e.getMessage(), l_e);
				try
				{
					return (new RtfContentParserFactory ()).getContentParser(getFileSystemFile()).parse();
				}
				catch (final Exception l_ex)
				{
					// The cause is the RTF path's exception; the first POI exception has only been
					// logged.
					throw new IOException("WordContentParser:82 " + l_path, l_ex);
				}
			}
		}
	}
}
