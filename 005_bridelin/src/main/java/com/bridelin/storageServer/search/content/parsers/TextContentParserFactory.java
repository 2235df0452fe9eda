/*
 * Supplies a parser for plain text files that returns a reader decoding the file with the charset
 * ContentParserUtil picks for it, streaming the content rather than loading it into memory.
 */
package com.bridelin.storageServer.search.content.parsers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.storageServer.search.content.ContentParserUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class TextContentParserFactory
	extends ContentParserFactoryBase
{
    static { ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/parsers/TextContentParserFactory.java#19 $"); }

    public ContentParser getContentParser(FileSystemFile p_file)
		{ return new TextContentParser(p_file); }

    private static class TextContentParser 
    	extends ContentParserBase
    {
		public TextContentParser(FileSystemFile p_file)
			{ super(p_file); }
	
		public Reader parse()
			throws IOException
		{
			// The charset is looked up before the file is opened, so a failed lookup leaves no
			// stream open.
			String l_charset = ContentParserUtil.getCharsetForFile(getFileSystemFile());
				
			//
			// create using the correct encoding
			//
			return new InputStreamReader(new FileInputStream(getFile()), l_charset);
		}
    }
}
