/*
 * Extracts trimmed text with POI's ExtractorFactory, opening and closing the file inside parse.
 * Any extraction failure is logged, and the file is rescanned by the byte-scanning parser, which
 * keeps only ASCII letter and digit runs of 3 to 30 characters. An IOException reaches the caller
 * only if that scan also fails.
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

public class XlsContentParserFactory extends ContentParserFactoryBase
{
    static { ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/parsers/XlsContentParserFactory.java#14 $"); }

    public ContentParser getContentParser(FileSystemFile p_file)
        { return new XlsContentParser(p_file); }

    private static class XlsContentParser
        extends ContentParserBase
    {
        public XlsContentParser(FileSystemFile p_file)
            { super(p_file); }

        public Reader parse()
            throws IOException
        {
            try
            {
                try(final InputStream l_in = new FileInputStream(getFile()))
                {
                    final POITextExtractor l_textExtractor = ExtractorFactory.createExtractor(l_in);
                    // trim removes leading and trailing whitespace, and the text is complete
                    // before the stream closes, so the StringReader stands alone.
                    return new StringReader(l_textExtractor.getText().trim());
                }
            }
            catch (final Exception l_e)
            {
                 XSSLog.logException(49, "XlsContentParser:74", "Failing over to binary parser", l_e);
                try
                {
                    // Passing true yields the byte scanner directly, skipping the POI-first parser
                    // that the no-argument factory would return.
                    return (new BinaryContentParserFactory(true)).getContentParser(getFileSystemFile()).parse();
                }
                catch (final Exception l_ex)
                {
                    // The cause is the byte scan's exception; the original extraction exception
                    // was only logged.
                    throw new IOException("XlsContentParser:82", l_ex);
                }
            }
        }
    }
}
