package com.bridelin.storageServer.api.search.content.parsers;

import com.bridelin.storageServer.api.FileSystemFile;

/**
 * Creates the content parsers for the file extensions and MIME types it is registered for.
 */
public interface ContentParserFactory
{
	/**
	 * @return a parser for the given file.
	 */
	ContentParser getContentParser(FileSystemFile p_file);
}
