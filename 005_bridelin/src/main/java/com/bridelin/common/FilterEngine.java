package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Routes reads and writes for one BinaryObjectStorage either straight through or through a
 * StorageFilter's streams. Read state is a single sequential filtered stream plus one 32 KB window
 * over its decoded output, so an instance serves one open blob at a time.
 */
public class FilterEngine
{
    /***********************************************************************************************
     * $Header: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/FilterEngine.java#27 $
     **********************************************************************************************/
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/FilterEngine.java#27 $"); }

    /**
     * creates a new instance of FilterEngine and assigns member variables with values retreived from the
     * BinaryObjectStorage and StorageFilter parameter passed in.
     *
     * If the storageFilter is null we turn off filtering. 
     *
     * @param  p_binaryObjectStorage the binaryObjectStorage to retreive values from.
     * @param  p_storageFilter the filter, to retreive values from.
     */
    public FilterEngine(BinaryObjectStorage p_binaryObjectStorage, StorageFilter p_storageFilter)
    {
        m_binaryObjectStorage = p_binaryObjectStorage;
        m_storageFilter = p_storageFilter;

        // A null filter means every call passes straight to the storage, and no filter streams or
        // buffer are ever created.
        m_useFilter = (m_storageFilter != null);
    }

    /********************************************************************************************
     * this routine encapsulates the call to getBytes on the actual BinaryObjectStorage class to
     * which this FilterEngine belongs.
     *
     * if m_useFilter is true the bytes are read through the filter instead.
     *******************************************************************************************/
    public long getBytes(long p_start, OutputStream p_out, long p_length) throws InternalException
    {
        if (m_useFilter)
        {
            return getFilteredBytes(p_start, p_out, p_length);
        }
        
        return m_binaryObjectStorage.getBytes(p_start, p_out, p_length);
    }


    /************************************************************************************************
     * this routine gets the requested buffer.
     * if m_useFilter, getFiltered bytes is called instead.
     **********************************************************************************************/
    public int getBytes(long p_start, byte[] p_bytes, int p_arrayPosition, int p_bufferLength) throws InternalException
    {
        if (m_useFilter)
        {
            return getFilteredBytes(p_start, p_bytes, p_arrayPosition, p_bufferLength);
        }

        return m_binaryObjectStorage.getBytes(p_start, p_bytes, p_arrayPosition, p_bufferLength);
    }


    /***********************************************************************************************
     * this routine puts the bytes contained in p_bytes given the location p_position
     * 
     * if m_useFilter, putFiltered bytes is called instead.

     * @param p_position the position in the storage the data is to be written at
     * @param p_bytes containes the byte[] of data that is to be inserted at the p_position posistion
     ***********************************************************************************************/
    public void putBytes(long p_position, byte[] p_bytes) throws InternalException
    {
        if (m_useFilter)
        {
            putFilteredBytes(p_position, p_bytes);
        }
        else
        {
            m_binaryObjectStorage.putBytes(p_position, p_bytes);
        }
    }


    /**********************************************************************************************
     * opens the binary object for reading.
     * if filtering is turned on this will also open the filtered input stream.
     ***********************************************************************************************/
    public void openForRead(int p_blobID) throws InternalException
    {
        if (m_useFilter)
        {
            // The buffer is allocated only when no window is loaded. closeAfterRead sets the size
            // to 0 and drops the buffer, so the next open always gets a fresh array.
            if (m_bufferSize == 0)
            {
                m_buffer = new byte[MAX_BUFFER_SIZE];
            }
            
            try
            {
                // An already open filtered stream is kept, so a second openForRead without a close
                // keeps the current decoding position.
                if (m_filteredIn == null)
                {
                    m_filteredIn = m_storageFilter.getFilterInputStream(new StorageInputStream(m_binaryObjectStorage));
                }
            }
            catch (PlugInException l_pie)
            {
                throw new InternalException("FilterEngine:85 - Error Getting FilteredInputStream For Read.", l_pie);
            }
        }
        m_binaryObjectStorage.openBinaryObjectForRead(p_blobID);
    }


    /**********************************************************************************************
     * used to open streams for writing
     ***********************************************************************************************/
    public void openForWrite(int p_blobID) throws InternalException
    { 
        if (m_useFilter)
        {
            try
            {
                // A new filtered output stream is created on every open. closeAfterWrite must run
                // before the next open so that the previous one is flushed and closed.
                m_filteredOut = m_storageFilter.getFilterOutputStream(new StorageOutputStream(m_binaryObjectStorage));
            }
            catch (PlugInException l_pie)
            {
                throw new InternalException("FilterEngine:95 - Error Getting FilteredOutputStream For Write.", l_pie);
            }
        }
        
        m_binaryObjectStorage.openBinaryObjectForWrite(p_blobID);

        
    }


    /***********************************************************************************************
     * this will close the streams created with the openForRead method
     ***********************************************************************************************/
    public void closeAfterRead() throws InternalException
    {
        try
        {
            if (m_useFilter)
            {
                if (m_filteredIn != null)
                {
                    m_filteredIn.close();
                    m_filteredIn = null;
                }
                
                // Resetting the window to offset 0 with size 0 makes the next read start decoding
                // from the beginning of the blob.
                m_buffer = null;
                m_bufferSize = 0;
                m_bufferIndex = 0;
            }
        }
        catch (IOException l_ioe)
        {
            throw new InternalException("FilterEngine:105-Error Closing FilterInputStream.", l_ioe);            
        }
        
        m_binaryObjectStorage.closeBinaryObjectAfterRead();
    }


    /***********************************************************************************************
     * closes the streams that were opened with the openForWrite() procedure call
     ***********************************************************************************************/
    public void closeAfterWrite() throws InternalException
    {
        try
        {
            if (m_useFilter)
            {
                // Flush before close so bytes still held inside the filter reach the storage
                // before the storage itself is closed below.
                m_filteredOut.flush();
                m_filteredOut.close();
                m_filteredOut = null;
            }
        }
        catch (IOException l_ioe)
        {
            throw new InternalException("FilterEngine:111-Error Closing FilterOutputStream.", l_ioe);
        }

        m_binaryObjectStorage.closeBinaryObjectAfterWrite();
    }


    /***********************************************************************************************
     * returns the instance of the BinaryObjectStorage object
     ***********************************************************************************************/
    public BinaryObjectStorage getBinaryObjectStorage()
    {
        return m_binaryObjectStorage;
    }


    /***********************************************************************************************
     * returns the storageFilter associated with this FilterEngine
     ***********************************************************************************************/
    public StorageFilter getStorageFilter()
    {
        return m_storageFilter;
    }


    /***********************************************************************************************
     * returns true if the underlying storage is not database storage
     ***********************************************************************************************/
    public boolean isNotDatabaseStorage()
    {
        // Any storage class other than DBBinaryObjectStorage, including its absence, counts as
        // non-database.
        return !(m_binaryObjectStorage instanceof DBBinaryObjectStorage);
    }
    

    /***********************************************************************************************
     * copies the content of the old blob into the new blob(s). if all filters match the storage is
     * copied directly, otherwise the data is read and written back through the filters.
     ***********************************************************************************************/
    public static void copyContentTo2(FilterEngine p_new, int p_newBlobID, FilterEngine p_new2, int p_new2BlobID, FilterEngine p_old, int p_oldBlobID)
        throws InternalException
    {
        StorageFilter l_new1Filter = p_new.getStorageFilter();
        StorageFilter l_new2Filter = (p_new2 == null) ? null : p_new2.getStorageFilter();
        StorageFilter l_oldFilter = p_old.getStorageFilter();

        // A raw storage copy is only valid when the stored bytes need no re-encoding. That holds
        // when every engine is unfiltered, or every involved filter equals the old one. A mix of
        // null and non-null filters falls to the decode and re-encode path.
        if ((l_new1Filter == null && l_new2Filter == null && l_oldFilter == null)             ||
            (l_new1Filter != null && (p_new2 == null || l_new2Filter != null) && l_oldFilter != null && l_new1Filter.equals(l_oldFilter) && (p_new2 == null || l_new2Filter.equals(l_oldFilter))))
        {
            BinaryObjectStorage.copyBinaryObjectStorage(
                p_new.getBinaryObjectStorage(),
                p_newBlobID,
                (p_new2 != null) ? p_new2.getBinaryObjectStorage() : null,
                p_new2BlobID,
                p_old.getBinaryObjectStorage(),
                p_oldBlobID);
        }
        else
        {
            long l_position = 0L;
            // The chunk size is the smallest preferred size among all involved storages. For
            // example, preferred sizes 65536, 8192 and 16384 give 8192-byte chunks.
            int l_bufferLength = p_new.getBinaryObjectStorage().getPreferredByteArraySize();
            
            if (p_new2 != null && p_new2.getBinaryObjectStorage().getPreferredByteArraySize() < l_bufferLength)
            {
                l_bufferLength = p_new2.getBinaryObjectStorage().getPreferredByteArraySize();
            }
            
            if (p_old.getBinaryObjectStorage().getPreferredByteArraySize() < l_bufferLength)
            {
                l_bufferLength = p_old.getBinaryObjectStorage().getPreferredByteArraySize();
            }
            
            byte[] l_toBuf = new byte[l_bufferLength];
            // Seeded with 1 so the loop body runs at least once. The loop stops when a read
            // returns 0 or less.
            int l_readSize = 1;
            
            p_new.openForWrite(p_newBlobID);
            if (p_new2 != null)
            {
                p_new2.openForWrite(p_new2BlobID);
            }
            p_old.openForRead(p_oldBlobID);

            try
            {
                while (l_readSize > 0)
                {
                    l_readSize = p_old.getBytes(l_position, l_toBuf, 0, l_bufferLength);
                    if (l_readSize > 0)
                    {
                        // putBytes writes the whole array, so a short final read must be copied
                        // into an exactly sized array. Otherwise stale bytes from the previous
                        // chunk would be written.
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
                        // The position is in decoded, unfiltered bytes. Both the read and the
                        // writes use this same offset.
                        l_position += (long)l_readSize;
                    }
                }
            }
            finally
            {
                p_old.closeAfterRead();
                p_new.closeAfterWrite();
                if (p_new2 != null)
                {
                    p_new2.closeAfterWrite();
                }
            }
        }
    } 

    /**********************************************************************************************
     * writes the bytes to the storage through the filtered output stream.
     **********************************************************************************************/
    private void putFilteredBytes(long p_position, byte[] p_bytes) throws InternalException
    {
        try
        {
            // Flushed after each chunk so the filter hands its output to storage as the copy
            // proceeds.
            m_filteredOut.write(p_bytes);
            m_filteredOut.flush();
        }
        catch (IOException l_ioe)
        {
            throw new InternalException ("FilterEngine-98: Error Filtering data when writing to storage.", l_ioe);
        }
    }

    /**********************************************************************************************
     * Reads a filtered bytes from storage and fills the OutputStream with the resulting bytes.
     * 
     *********************************************************************************************/
    private long getFilteredBytes(long p_start, OutputStream p_out, long p_length) throws InternalException
    {
        return read(p_out, p_start, p_length);
    }
    
    /*********************************************************************************************
     * reads the filtered bytes and then transfers the resulting bytes into the byte array
     * passed in.
     ********************************************************************************************/
    private int getFilteredBytes(long p_start, byte[] p_bytes, int p_arrayPosition, int p_bufferLength) throws InternalException
    {
        ByteArrayOutputStream l_stream = new ByteArrayOutputStream();

        // read writes at most p_bufferLength bytes into the stream. The returned count matches the
        // number of bytes copied.
        int l_read = (int)read(l_stream, p_start, p_bufferLength);
        byte[] l_bytes = l_stream.toByteArray();
        if (l_bytes == null || l_bytes.length == 0)
        {
            return 0;
        }            
        // The caller's array must have room from p_arrayPosition for everything read; otherwise
        // this throws instead of truncating.
        if(p_bytes.length < p_arrayPosition + l_bytes.length)
        {
            throw new InternalException("FilterEngine.getBytes:55");
        }
        System.arraycopy(l_bytes, 0, p_bytes, p_arrayPosition, l_bytes.length);
        return l_read;
    }


    /***********************************************************************************************
     * this method may be called from either the getFilteredBytes methods. it will determine if the
     * data requested is in the buffer, if it is then the requested data will be retreived from the
     * buffer, if it is not close the stream and reinitialize the buffer.
     **********************************************************************************************/
    private long read(OutputStream p_out, long p_start, long p_length) throws InternalException
    {
        // The window covers file offsets m_bufferIndex up to m_bufferIndex + m_bufferSize - 1. For
        // example, index 32768 and size 32768 cover offsets 32768 to 65535. Requests are served
        // from the window, advancing it forward or restarting the stream when needed.
        long l_start = p_start;
        long l_length = p_length;
        long l_read  = 0L;
        boolean l_done = false;
        boolean l_bufferEmpty = false;

        long l_bufferEndReletiveToFile = m_bufferIndex + m_bufferSize;
        long l_end = l_start + l_length;

        while (!l_done)
        {
            // if the start is past the end of the current buffer.
            if (l_start >= l_bufferEndReletiveToFile)
            {
                try
                {
                    // read until start is contained within the buffer.
                    l_bufferEmpty = (readIntoBuffer() == -1);
                }
                catch (IOException l_ioe)
                {
                    throw new InternalException("FilterEngine:235-Error reading into buffer.", l_ioe);
                }
            }

            l_bufferEndReletiveToFile = m_bufferIndex + m_bufferSize;
            l_end = l_start + l_length;

            // if start is within the buffer
            if(l_start >= m_bufferIndex && l_start < l_bufferEndReletiveToFile)
            {
                try
                {
                    // if end is in the buffer
                    if(l_end < l_bufferEndReletiveToFile)
                    {
                        p_out.write(getBytesFromBuffer(m_buffer, m_bufferIndex, l_start, (int)l_length));
                        l_read += l_length;
                        l_done = true;
                    }
                    // if end is past the buffer and buffer is not empty.
                    else if(!l_bufferEmpty)
                    {
                        int l_lengthToGet = (int)(l_bufferEndReletiveToFile - l_start);
                        p_out.write(getBytesFromBuffer(m_buffer, m_bufferIndex, l_start, l_lengthToGet));
                        // The next bytes begin at the end of the current window. The following
                        // pass then loads a new block.
                        l_start = m_bufferIndex + m_bufferSize;
                        l_read += l_lengthToGet;
                        l_length -= l_lengthToGet;
                    }
                    // if buffer is empty, and rest of buffer containes the data we want to get.
                    else
                    {
                         int l_lengthToGet = (int)(l_bufferEndReletiveToFile - l_start);
                        p_out.write(getBytesFromBuffer(m_buffer, m_bufferIndex, l_start, l_lengthToGet));
                        l_read += l_lengthToGet;
                        l_done = true;
                    }
                }
                catch (IOException l_ioe)
                {
                    throw new InternalException("FilterEngine.read:309", l_ioe);
                }
            }
            // start is before the start of the buffer
            else if (l_start < m_bufferIndex)
            {
                resetInput();
            }
            else if (l_bufferEmpty)
            {
                // done reading.
                l_done = true;
            }
        }
        return l_read;
    }

    /*********************************************************************************************
     * fills the buffer with the next MAX_BUFFER_SIZE number of bytes.
     ********************************************************************************************/
    private int readIntoBuffer() throws IOException
    {
        // The stream has already reached end of data, so the current window stays as it is.
        if (m_filteredIn == null)
        {
            return -1;
        }

        // The window slides forward by the size of the previous block and is then refilled from
        // the stream. For example, index 0 with size 32768 becomes index 32768.
        m_bufferIndex += m_bufferSize;

        int l_read = 0;
        m_bufferSize = 0;
        // The loop keeps reading until the buffer holds MAX_BUFFER_SIZE bytes or the stream ends,
        // because a single read may return fewer bytes.
        while (m_bufferSize < MAX_BUFFER_SIZE && l_read > -1)
        {
             l_read = m_filteredIn.read(m_buffer, m_bufferSize, MAX_BUFFER_SIZE - m_bufferSize);
            if (l_read != -1)
            {
                m_bufferSize += l_read;
            }
            else
            {
                // The stream is closed at end of data. The call still returns -1 even if this call
                // filled part of the buffer, and callers rely on m_bufferSize for what is actually
                // there.
                m_filteredIn.close();
                m_filteredIn = null;
            }
        }
        return ((l_read == -1) ? -1 : m_bufferSize);
    }


    /**********************************************************************************************
     * gets the bytes out of the buffer given the start and the number of bytes to grab.
     *********************************************************************************************/
    private byte[] getBytesFromBuffer(byte[] p_buffer, long p_bufferIndex, long p_start, int p_length)
    {
        // Converts a file offset to an index within the window. For example, start 40000 with
        // index 32768 gives buffer position 7232.
        int l_bufferStart = (int)(p_start - p_bufferIndex);
        int l_bufferEnd = l_bufferStart + p_length;

        return getByteArraySegment(p_buffer, l_bufferStart, l_bufferEnd);
    }
    

    /*********************************************************************************************
     * returns the specified segment of the provided byte array.
     ********************************************************************************************/
    private byte[] getByteArraySegment(byte[] p_inBytes, int p_start, int p_end)
    {
        byte[] l_outBytes = new byte[p_end - p_start];
        System.arraycopy(p_inBytes, p_start, l_outBytes, 0, l_outBytes.length);
        return l_outBytes;
    }


    /********************************************************************************************
     * called when we want to reinitialize the stream.
     *******************************************************************************************/
    private void resetInput() throws InternalException
    {
        try
        {
            if (m_filteredIn != null)
            {
                m_filteredIn.close();
                m_filteredIn = null;
            }

            try
            {
                m_filteredIn = m_storageFilter.getFilterInputStream(new StorageInputStream(m_binaryObjectStorage));
            }
            catch (PlugInException l_pie)
            {
                throw new InternalException("FilterEngine:355 - Error Getting FilteredInputStream For Read.", l_pie);
            }
            
            // Window emptied at offset 0 so the next read refills from the restarted stream.
            m_bufferSize = 0;
            m_bufferIndex = 0L;
        }
        catch (IOException l_ioe)
        {
            throw new InternalException("FilterEngine:386-Error reseting InputStream.", l_ioe);
        }

    }

    // whether the data goes through the filter, or straight to the binaryObjectStorage.
    private boolean m_useFilter = true;

    // references to the storage filter, and the binaryObjectStorage object.
    private StorageFilter m_storageFilter;
    private BinaryObjectStorage m_binaryObjectStorage;

    // the input and output streams associated with the filtering.
    private FilterOutputStream m_filteredOut;
    private FilterInputStream m_filteredIn;

    //variables controling the buffering.
    private byte[] m_buffer = null;
    private long m_bufferIndex = 0L;
    private int m_bufferSize = 0;
    /**
     * 32 KB of decoded data is held per window.
     */
    private static final int MAX_BUFFER_SIZE = 32 * 1024;
}
