/*
 * Supplies a parser that strips HTML markup with the Lucene demo HTMLParser, decoding the file
 * with the charset ContentParserUtil picks for that file. convertFromHTML is public and static, so
 * it can convert a path directly, and the parser only passes its own path and file to it. The
 * caller owns the returned reader and must close it to release the file.
 */
package com.bridelin.storageServer.search.content.parsers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.storageServer.search.content.ContentParserUtil;

import java.io.FileInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.lucene.demo.html.HTMLParser;

public class HTMLContentParserFactory extends ContentParserFactoryBase
{
    static { ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/parsers/HTMLContentParserFactory.java#16 $"); }

    public HTMLContentParserFactory()
    {
    }

    public ContentParser getContentParser(FileSystemFile p_file)
    {
        return new HTMLContentParser(p_file);
    }

    // convert the file into one readable by lucene
    public static Reader convertFromHTML(String p_inFile, FileSystemFile p_fsf)
        throws IOException
    {
        FileInputStream l_fis = null;
        try
        {
    		l_fis = new FileInputStream(p_inFile);
    		final InputStreamReader l_isr = new InputStreamReader(l_fis, ContentParserUtil.getCharsetForFile(p_fsf));
    		HTMLParser l_parser = new HTMLParser(l_isr);
    		// Closing the returned reader closes the file as well.
    		return new FilterReader(l_parser.getReader())
    		{
    			// The parser's reader is closed first and the decoder in finally, so the file
    			// stream is released even if the first close throws.
    			@Override
    			public void close() throws IOException
    			{
    				try
    				{
    					super.close();
    				}
    				finally
    				{
    					l_isr.close();
    				}
    			}
    		};
        }
        catch(IOException l_ioe)
        {
            // The stream is closed here if it opened but a later step threw an IOException, then
            // the exception is rethrown; on success the returned reader owns the stream.
            if(l_fis != null)
            {
                l_fis.close();
            }
            throw l_ioe;
        }
    }

    private static class HTMLContentParser extends ContentParserBase
    {
        public HTMLContentParser(FileSystemFile p_file)
		{
			super(p_file);
		}

        public Reader parse() throws IOException
        {
            // getFile gives the on-disk path to open, and getFileSystemFile is passed along for
            // the charset lookup.
            String l_inFile = getFile();
            return HTMLContentParserFactory.convertFromHTML(l_inFile, getFileSystemFile());
        }
    }
}
