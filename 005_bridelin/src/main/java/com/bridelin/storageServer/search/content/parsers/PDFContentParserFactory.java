/*
 * Supplies a parser that extracts text from PDF files with PDFBox, writes it as UTF-8 to a
 * temporary file and returns a reader over that file. convertFromPDF parses the input and writes
 * text only for a non-null, unencrypted document, and it closes the parsed document in finally.
 * Any exception during parsing triggers an index-mount check and is logged, then parse throws a
 * new IOException.
 */
package com.bridelin.storageServer.search.content.parsers;

import com.bridelin.common.InputStreamUTF8Reader;
import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;

import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

public class PDFContentParserFactory extends ContentParserFactoryBase
{
	static { ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/parsers/PDFContentParserFactory.java#19 $"); }

	public PDFContentParserFactory()
	{
	}

	public ContentParser getContentParser(FileSystemFile p_file)
	{
		return new PDFContentParser(p_file);
	}

	// convert the binary file into one readable by lucene
	public static void convertFromPDF(String p_inFile, String p_outTempFile)
			throws IOException
	{

		PDDocument l_pdfDocument = null;
		try
		{
			try(FileInputStream l_inFile = new FileInputStream(p_inFile))
			{
				PDFParser l_parser = new PDFParser(l_inFile);
				l_parser.parse();
				l_pdfDocument = l_parser.getPDDocument();

				if (l_pdfDocument != null)
				{
					// Encrypted documents are skipped, so nothing is written to the output path.
					if (!l_pdfDocument.isEncrypted())
					{
						PDFTextStripper l_stripper = new PDFTextStripper();
						// The writer is closed before convertFromPDF returns, so all text is on
						// disk before parse opens the file for reading.
						try(OutputStreamWriter l_outFile = new OutputStreamUTF8Writer(p_outTempFile))
						{
							l_stripper.writeText(l_pdfDocument, l_outFile);
						}
					}
				}
			}
		}
		finally
		{
			// Closing in finally releases the document even when text extraction throws.
			if(l_pdfDocument != null)
			{
				l_pdfDocument.close();
			}
		}
	}

	private static class PDFContentParser
			extends ContentParserBase
	{
		public PDFContentParser(FileSystemFile p_file)
		{
			super(p_file);
		}

		public Reader parse()
				throws IOException
		{
			try
			{
				String l_inFile = getFile();

				// create the output one to a temporary file
				String l_outFile = getTempFile();

				// getTempFile supplies the output path and convertFromPDF fills it; the input file
				// is only read.
				convertFromPDF(l_inFile, l_outFile);
				if (XSSLog.m_bSearchTrace)
				{
					XSSLog.log(48, "PDFContentParser:105", ("indexing temp file " + l_outFile));
				}

				// The file is read back as UTF-8 to match the writer in convertFromPDF.
				return new InputStreamUTF8Reader(new File(l_outFile));

			}
			catch (Exception l_e)
			{
				// Before the failure is logged, the configuration checks that the index is
				// mounted, using the PARSING check type.
				SearchConfiguration.getInstance().checkIndexMounted(SearchConfiguration.IndexCheckType.PARSING);
				XSSLog.logException(50, "PDFContentParser:106", "", l_e);
			}
			// Reached only after the catch, because the try returns on success; the original
			// exception is logged but not attached as a cause.
			throw new IOException("PDFContentParser:105");
		}
	}
}
