/*
 * Checked IOException that signals a failed attempt to parse a document. It carries either no
 * detail or a message supplied by the caller.
 */
package com.bridelin.storageServer.search.engine;

import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;

/**
 * A failed parsing attempt
 *
 */
public class ParsingFailedException extends IOException {
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/ParsingFailedException.java#2 $");
	}
  public ParsingFailedException() {}
  public ParsingFailedException(String message) { super(message); }
}
