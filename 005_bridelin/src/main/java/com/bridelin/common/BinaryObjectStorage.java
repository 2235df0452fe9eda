package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.ByteWritingException;

import java.io.OutputStream;

/**
 * This class is the basic abstract class needed for reading/writing blobs. It helps not to think in
 * terms of databases or files when working with blobs.
 */
public abstract class BinaryObjectStorage
{
    public BinaryObjectStorage(){}

    /**
       This function copies the contents of one BinaryObjectStorage object to two others. It limits memory use by copying through a buffer no larger than the smallest preferred byte array size of the objects involved.
       <br>
       @param p_new - BinaryObjectStorage object that is the target for the copied blob.
       @param p_newBlobID - blobID to use registered with the BinaryObjectStorage object as the destination for the copy.
       @param p_new2 - Second BinaryObjectStorage object that is also the target for the copied blob.
       @param p_new2BlobID - blobID to use registered with the second BinaryObjectStorage object.
       @param p_old - BinaryObjectStorage that is the source of blob content.
       @param p_oldBlobID - blobID to use registered with the BinaryObjectStorage object.
   */
    public static void copyBinaryObjectStorage(BinaryObjectStorage p_new, int p_newBlobID,
                                               BinaryObjectStorage p_new2, int p_new2BlobID,
                                               BinaryObjectStorage p_old, int p_oldBlobID)
        throws InternalException
    {
        // Offset in bytes into both source and targets; it advances by the amount actually read so
        // reads and writes stay aligned.
        long l_position = 0;
        //find the smallest buffer.
        int l_bufferLength = p_new.getPreferredByteArraySize();
        if (p_new2 != null && ((p_new2.getPreferredByteArraySize()) < l_bufferLength))
        {
            l_bufferLength = p_new2.getPreferredByteArraySize();
        }

        if ((p_old.getPreferredByteArraySize()) < l_bufferLength)
        {
            l_bufferLength = p_old.getPreferredByteArraySize();
        }

        // The buffer is as large as the smallest preferred size among all parties, so no party is
        // handed more than it prefers.
        byte[] l_toBuf = new byte[l_bufferLength];

        // Starts at 1 only so the loop body runs at least once.
        int l_readSize = 1;
        p_new.openBinaryObjectForWrite(p_newBlobID);
        if (p_new2 != null)
        {
            p_new2.openBinaryObjectForWrite(p_new2BlobID);
        }

        // Targets are opened before the source. If an open throws, the finally block is not
        // reached, so already opened objects stay open.
        p_old.openBinaryObjectForRead(p_oldBlobID);

        try
        {
            // Ends only when getBytes returns 0. A negative return would make the array allocation
            // below throw.
            while (l_readSize > 0)
            {
                l_readSize = p_old.getBytes(l_position, l_toBuf, 0, l_bufferLength);
                // A short read is copied into an exact-size array, because putBytes takes the
                // whole array and would otherwise write stale bytes past the data read.
                if (l_readSize < l_toBuf.length)
                {
                    byte[] l_buf = new byte[l_readSize];
                    System.arraycopy(l_toBuf, 0, l_buf, 0, l_readSize);
                    p_new.putBytes(l_position, l_buf);
                    if (p_new2 != null)
                    {
                        p_new2.putBytes(l_position, l_buf);
                    }
                }
                else
                {
                    p_new.putBytes(l_position, l_toBuf);
                    if (p_new2 != null)
                    {
                        p_new2.putBytes(l_position, l_toBuf);
                    }
                }
                // On the final zero-byte read an empty array is still written at the end position
                // before the loop exits.
                l_position += l_readSize;
            }
        }
        finally
        {
            // Runs even when a read or write throws, so the source and targets are always closed
            // once opened.
            p_old.closeBinaryObjectAfterRead();
            p_new.closeBinaryObjectAfterWrite();
            if (p_new2 != null)
            {
                p_new2.closeBinaryObjectAfterWrite();
            }
        }
    }

    /**
     * Subclasses can override this to change the copy buffer size used by copyBinaryObjectStorage.
     */
    public int getPreferredByteArraySize()
    {
        return PREFERRED_ARRAY_SIZE;
    }

    public abstract boolean exists() throws InternalException;

    public abstract long getSize() throws InternalException;

    public abstract void delete() throws InternalException;

    public void openBinaryObjectForRead(int p_blobID)
        throws InternalException
    {
        m_blobOpen = true;
    }

    public void closeBinaryObjectAfterRead() throws InternalException
    {
        m_blobOpen = false;
    }

    public abstract long getBytes (long p_position,
                                   OutputStream p_destinationStream,
                                   long p_length) throws ByteWritingException;

    //Returns 0, not -1, at the end of the data; copyBinaryObjectStorage relies on this.
    public abstract int getBytes (long p_position,
                                  byte[] p_destinationArray,
                                  int p_offset,
                                  int p_length)
        throws InternalException;


    public void openBinaryObjectForWrite(int p_blobID)
        throws InternalException
    {
        m_blobOpen = true;
    }



    public void closeBinaryObjectAfterWrite()
        throws InternalException
    {
        m_blobOpen = false;
    }

    public abstract void putBytes(long p_writeStartRange,
                                  byte[] p_byteArrayToWrite)
        throws InternalException;



    /**
     * Gives the path of a file holding the binary object's content, for virus scanning.
     * @return the full path for the file
     * @throws InternalException
     */
    public abstract String getFileForVirusScan() throws InternalException;


    /**
     * The default preferred array size is seven blocks of 8000, that is 56000 bytes.
     */
    protected static int BLOCK_SIZE = 8000;
    protected static int WRITE_BLOCKS = 7;
    //not final to allow override
    protected static int PREFERRED_ARRAY_SIZE = (WRITE_BLOCKS * BLOCK_SIZE);
    protected boolean m_blobOpen = false;
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/BinaryObjectStorage.java#27 $");
    }
}
