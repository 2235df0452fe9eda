/*
 * Builds content parsers that turn a file into searchable text, choosing the parser by a flag set
 * at construction. The public no-argument factory hands out PptContentParser, which tries POI's
 * ExtractorFactory first and, on any exception, rescans the file with the byte scanner. A factory
 * built with true hands out the byte scanner directly, and the RTF and Xls parsers in this package
 * use it that way. The byte scanner reads raw bytes and keeps runs of ASCII letters and digits
 * between 3 and 30 characters long, each followed by one space.
 */
package com.bridelin.storageServer.search.content.parsers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.poi.POITextExtractor;
import org.apache.poi.extractor.ExtractorFactory;

public class BinaryContentParserFactory extends ContentParserFactoryBase
{
	static { ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/parsers/BinaryContentParserFactory.java#12 $"); }

	/**
	 * True makes getContentParser return the byte scanner, false the POI-first parser; it is set
	 * only in the constructor.
	 */
	private boolean m_isFallbackParser;

	public BinaryContentParserFactory()
    {
        this(false);
    }

	public ContentParser getContentParser(FileSystemFile p_file)
    {
        if(m_isFallbackParser)
            return new BinaryContentParser(p_file);
        else
            return new PptContentParser(p_file);
	}

	/**
	 * Package-private so sibling parsers can request the byte scanner directly by passing true.
	 */
	BinaryContentParserFactory(boolean p_isFallbackParser)
	{
		m_isFallbackParser = p_isFallbackParser;
	}
	
	private static class BinaryContentParser
		extends ContentParserBase
	{
		/**
		 * Runs outside MIN_LENGTH..MAX_LENGTH are dropped: for example "ab" (2) and a 31-character
		 * run are both skipped, while "abc" and a 30-character run are kept.
		 */
		private static final int MIN_LENGTH = 3;
		private static final int MAX_LENGTH = 30;

		public BinaryContentParser(FileSystemFile p_file)
		{
			super(p_file);
		}

		public Reader parse()
			throws IOException
		{
			Reader l_rdr = null;
			try(BufferedInputStream l_bis = new BufferedInputStream(new FileInputStream(getFile())))
			{
				StringBuffer l_sb = new StringBuffer();
				String l_word;
				// Each word gets a trailing space, so the bytes "abc,1234." give "abc 1234 "; a
				// file with no qualifying run gives an empty reader.
				while((l_word = getWord(l_bis)) != null)
				{
					l_sb.append(l_word);
					l_sb.append(" ");
				}
				// All text is buffered before the stream closes, so the returned reader does not
				// need the file to stay open.
				l_rdr = new StringReader(l_sb.toString());
			}
			return l_rdr;
		}

		private static String getWord(InputStream p_is)
			throws IOException
		{
			StringBuffer l_sb = new StringBuffer();
			int l_char;
			while((l_char = p_is.read()) != -1)
			{
				// Bytes are read one at a time and cast to char, so only ASCII letters and digits
				// ever enter a word.
				if (isCharFromWord(l_char)) l_sb.append((char) l_char);
				else
				{
					// A non-word byte ends the current run: a run that is too short or too long is
					// cleared and scanning continues, otherwise the run is returned. Example:
					// "ab,hello." clears "ab" at the comma and returns "hello" at the period.
					if (l_sb.length() < MIN_LENGTH || l_sb.length() > MAX_LENGTH) l_sb.setLength(0);
					else return l_sb.toString();
				}
			}
			// A run still pending when the stream ends is not returned, so a word in the file's
			// last bytes with no byte after it is not emitted.
			return null;
		}

		private static boolean isCharFromWord(int p_char)
		{
			return ((p_char >= '0' && p_char <= '9') ||
					(p_char >= 'A' && p_char <= 'Z') ||
					(p_char >= 'a' && p_char <= 'z'));
		}
	}

    /**
     * Content parser for MS PowerPoint files, falling back to the binary parser.
     */
    private static class PptContentParser extends ContentParserBase
    {
        public PptContentParser(FileSystemFile p_file)
        {
            super(p_file);
        }

        @Override
        public Reader parse()
            throws IOException
        {
            try
            {
                try(final InputStream l_in = new FileInputStream(getFile()))
                {
                    final POITextExtractor l_textExtractor = ExtractorFactory.createExtractor(l_in);
                    return new StringReader(l_textExtractor.getText().trim());
                }
            }
            catch (final Exception l_e)
            {
                // Any extraction failure, including a format POI does not recognise, is swallowed
                // here without logging, and the same file is rescanned by the byte parser.
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
                try
                {
                    return (new BinaryContentParser(getFileSystemFile())).parse();
                }
                catch (final Exception l_ex)
                {
                    // Only a failure of the byte scan reaches the caller, as an IOException with
                    // the scan's exception as its cause.
                    throw new IOException("PptContentParser:111", l_ex);
                }
            }
        }
    }
}
