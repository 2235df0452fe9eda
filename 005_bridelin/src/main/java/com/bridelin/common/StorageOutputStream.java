/*
 * Adapts OutputStream writes to a BinaryObjectStorage by calling putBytes at a running byte offset
 * that starts at 0 and grows by each chunk written. Every write overload ends in putBytes, and
 * storage InternalExceptions are rethrown as IOException.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes its bytes sequentially into a BinaryObjectStorage.
 */

public class StorageOutputStream extends OutputStream
{

static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/StorageOutputStream.java#16 $");
}

public StorageOutputStream(BinaryObjectStorage p_binaryObjectStorage){
	m_binaryObjectStorage = p_binaryObjectStorage;
}

/**
 * Write a single byte
 */
public void write(int p_byte) throws IOException
{
        try{
		byte[] l_bytes = new byte[1];
		// The cast keeps only the low 8 bits of the int, as OutputStream.write(int) requires.
		l_bytes[0] = (byte)p_byte;
		m_binaryObjectStorage.putBytes(m_index,l_bytes);
		m_index++;
	}catch(InternalException l_ie){
			throw new IOException("StorageOutputStream:" + "40 " + l_ie.getMessage());		
		}
} // end write()



public void write(byte[] p_bytes) throws IOException
{
try{
	m_binaryObjectStorage.putBytes(m_index,p_bytes);
	// The offset advances only after putBytes returns, so a failed write leaves the next write at
	// the same position.
	m_index += p_bytes.length;
}catch(InternalException l_ie){
		throw new IOException("StorageOutputStream:" + "50 " + l_ie.getMessage());		
	}
	
} // end write()

public void write(byte [] p_bytes, int p_offset, int p_length) throws IOException
{
	// Copies just the slice so putBytes receives exactly p_length bytes, e.g. offset 2 and length
	// 3 of a 10-byte array writes 3 bytes.
	byte[] l_bytes = new byte[p_length];
	System.arraycopy(p_bytes,p_offset,l_bytes,0,p_length);
	this.write(l_bytes);
}

//
// PRIVATE
//



private long m_index=0;
private BinaryObjectStorage m_binaryObjectStorage = null;


} // end StorageOutputStream
