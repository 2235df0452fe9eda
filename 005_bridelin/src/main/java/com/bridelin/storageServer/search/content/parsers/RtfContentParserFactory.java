/*
 * Turns an RTF file into plain text with the Swing RTFEditorKit, reading the whole document into
 * memory and returning its text as a StringReader. If reading or text extraction throws, the file
 * is rescanned from its path by the byte-scanning parser in BinaryContentParserFactory. Only a
 * failure of that scan reaches the caller, as an IOException.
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

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

public class RtfContentParserFactory
	extends ContentParserFactoryBase
{
	static { ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/parsers/RtfContentParserFactory.java#13 $"); }

	public ContentParser getContentParser(FileSystemFile p_file)
		{ return new RtfContentParser(p_file); }

	private static class RtfContentParser extends ContentParserBase
	{
		public RtfContentParser(FileSystemFile p_file)
			{ super(p_file); }

		/**
		 * Nothing to release: the text is held in memory and parse closes the input stream.
		 */
		public void cleanup() {}

		public Reader parse()
			throws IOException
		{
			// The stream is closed after getContents returns, which is fine because the result is
			// a StringReader over text already read.
			try(InputStream l_inFile = new FileInputStream(getFile()))
			{
				return getContents(l_inFile);
			}
		}

		public Reader getContents(InputStream p_is)
			throws IOException
		{
			RTFEditorKit l_kit = new RTFEditorKit();
			Document l_doc = l_kit.createDefaultDocument();
            String l_plainText = null;
			try
			{
				// Reads into offset 0 of an empty default document, so the document holds only
				// this file's content.
				l_kit.read(p_is, l_doc, 0);
				l_plainText = l_doc.getText(0, l_doc.getLength());
			}
            catch (Exception l_e)
			{
                XSSLog.logException(49, "RtfContentParser:95", "Failing over to binary parser", l_e);
                try {
                    // Passing true selects the byte scanner rather than the POI-first parser; it
                    // reopens the file by path and does not use p_is.
                    return (new BinaryContentParserFactory(true)).getContentParser(getFileSystemFile()).parse();
                } catch(Exception l_ex) {
                    throw new IOException("RtfContentParser:103", l_ex); }
			}
			return new StringReader(l_plainText);
		}
	}
}
