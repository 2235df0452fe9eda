package com.bridelin.storageServer.api.search.content.parsers;

import java.io.IOException;
import java.io.Reader;

/**
 * Turns the content of one file into text for the search index.
 */
public interface ContentParser
{
	/**
	 * @return a Reader over the text of the file.
	 * @throws IOException if the file cannot be parsed.
	 */
	Reader parse() throws IOException;

	/**
	 * Releases what parsing used, such as temporary files; called once the text has been read.
	 */
	void cleanup();
}
