package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream read from a temporary file and deletes that file when the stream is closed. Every
 * read, skip, mark and reset is passed straight to the wrapped stream, so this class adds no
 * buffering or state of its own beyond the file to remove.
 */
public class TempFileInputStream extends InputStream
	{
		static
			{
				ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/TempFileInputStream.java#4 $");
			}

		/**
		 * The file removed by close. It is kept as given and is not checked for null, so a null
		 * file makes close throw after the wrapped stream is already closed.
		 */
		private File m_tempFile;
		/**
		 * All stream behaviour comes from this stream; whatever it does at end of stream, on a
		 * zero length or when already closed is what callers see here.
		 */
		private InputStream m_delegate;

    /**
     * Both arguments are stored as given. The caller hands over ownership of the file, since close
     * will delete it, so the file must not be needed once this stream is closed.
     */
    public TempFileInputStream(InputStream p_delegate, File p_tempFile) 
  		{
  			m_tempFile = p_tempFile;
  			m_delegate = p_delegate;
  		}
		/**
		 * Reads the next byte of data from the input stream. The value byte is
		 * returned as an <code>int</code> in the range <code>0</code> to
		 * <code>255</code>. If no byte is available because the end of the
		 * stream has been reached, the value <code>-1</code> is returned.
		 * This method blocks until input data is available, the end of the
		 * stream is detected, or an exception is thrown.
		 * <p>
		 * A subclass must provide an implementation of this method.
		 *
		 * @return     the next byte of data, or <code>-1</code> if the end of the
		 *             stream is reached.
		 * @exception  IOException  if an I/O error occurs.
		 */
		public int read() throws IOException 
		{
			// Returns the wrapped stream's byte or -1 unchanged.
			return m_delegate.read();
		}


		/**
		 * Reads some number of bytes from the input stream and stores them into
		 * the buffer array <code>b</code>. The number of bytes actually read is
		 * returned as an integer. This method blocks until input data is
		 * available, end of file is detected, or an exception is thrown.
		 *
		 * <p> If the length of <code>b</code> is zero, then no bytes are read and
		 * <code>0</code> is returned; otherwise, there is an attempt to read at
		 * least one byte. If no byte is available because the stream is at the
		 * end of the file, the value <code>-1</code> is returned; otherwise, at
		 * least one byte is read and stored into <code>b</code>.
		 *
		 * <p> The first byte read is stored into element <code>b[0]</code>, the
		 * next one into <code>b[1]</code>, and so on. The number of bytes read is,
		 * at most, equal to the length of <code>b</code>. Let <i>k</i> be the
		 * number of bytes actually read; these bytes will be stored in elements
		 * <code>b[0]</code> through <code>b[</code><i>k</i><code>-1]</code>,
		 * leaving elements <code>b[</code><i>k</i><code>]</code> through
		 * <code>b[b.length-1]</code> unaffected.
		 *
		 * <p> The <code>read(b)</code> method for class <code>InputStream</code>
		 * has the same effect as: <pre><code> read(b, 0, b.length) </code></pre>
		 *
		 * @param      b   the buffer into which the data is read.
		 * @return     the total number of bytes read into the buffer, or
		 *             <code>-1</code> is there is no more data because the end of
		 *             the stream has been reached.
		 * @exception  IOException If the first byte cannot be read for any reason
		 * other than end of file, or if the input stream has been closed, or if
		 * some other I/O error occurs.
		 * @exception  NullPointerException If <code>b</code> is <code>null</code>.
		 * @see        java.io.InputStream#read(byte[], int, int)
		 */
		public int read(byte[] p_b) throws IOException
		{
			// Passed through as is, so a null buffer fails in the wrapped stream, not here.
			return m_delegate.read(p_b);
		}
		/**
		 * Reads up to <code>len</code> bytes of data from the input stream into
		 * an array of bytes.  An attempt is made to read as many as
		 * <code>len</code> bytes, but a smaller number may be read.
		 * The number of bytes actually read is returned as an integer.
		 *
		 * <p> This method blocks until input data is available, end of file is
		 * detected, or an exception is thrown.
		 *
		 * <p> If <code>len</code> is zero, then no bytes are read and
		 * <code>0</code> is returned; otherwise, there is an attempt to read at
		 * least one byte. If no byte is available because the stream is at end of
		 * file, the value <code>-1</code> is returned; otherwise, at least one
		 * byte is read and stored into <code>b</code>.
		 *
		 * <p> The first byte read is stored into element <code>b[off]</code>, the
		 * next one into <code>b[off+1]</code>, and so on. The number of bytes read
		 * is, at most, equal to <code>len</code>. Let <i>k</i> be the number of
		 * bytes actually read; these bytes will be stored in elements
		 * <code>b[off]</code> through <code>b[off+</code><i>k</i><code>-1]</code>,
		 * leaving elements <code>b[off+</code><i>k</i><code>]</code> through
		 * <code>b[off+len-1]</code> unaffected.
		 *
		 * <p> In every case, elements <code>b[0]</code> through
		 * <code>b[off]</code> and elements <code>b[off+len]</code> through
		 * <code>b[b.length-1]</code> are unaffected.
		 *
		 * <p> If the first byte cannot be read for any reason other than end of
		 * file, then an <code>IOException</code> is thrown. In particular, an
		 * <code>IOException</code> is thrown if the input stream has been closed.
		 *
		 * <p> The <code>read(b,</code> <code>off,</code> <code>len)</code> method
		 * for class <code>InputStream</code> simply calls the method
		 * <code>read()</code> repeatedly. If the first such call results in an
		 * <code>IOException</code>, that exception is returned from the call to
		 * the <code>read(b,</code> <code>off,</code> <code>len)</code> method.  If
		 * any subsequent call to <code>read()</code> results in a
		 * <code>IOException</code>, the exception is caught and treated as if it
		 * were end of file; the bytes read up to that point are stored into
		 * <code>b</code> and the number of bytes read before the exception
		 * occurred is returned.  Subclasses are encouraged to provide a more
		 * efficient implementation of this method.
		 *
		 * @param      b     the buffer into which the data is read.
		 * @param      off   the start offset of the data.
		 * @param      len   the maximum number of bytes to read.
		 * @return     the total number of bytes read into the buffer, or
		 *             <code>-1</code> if there is no more data because the end of
		 *             the stream has been reached.
		 * @exception  IOException If the first byte cannot be read for any reason
		 * other than end of file, or if the input stream has been closed, or if
		 * some other I/O error occurs.
		 * @exception  NullPointerException If <code>b</code> is <code>null</code>.
		 * @see        java.io.InputStream#read()
		 */
		public int read(byte[] p_b, int p_off, int p_len) throws IOException
		{
			// Offset and length are checked only by the wrapped stream.
			return m_delegate.read(p_b,p_off,p_len);
		}


		/**
		 * Skips over and discards <code>n</code> bytes of data from this input
		 * stream. The <code>skip</code> method may, for a variety of reasons, end
		 * up skipping over some smaller number of bytes, possibly <code>0</code>.
		 * This may result from any of a number of conditions; reaching end of file
		 * before <code>n</code> bytes have been skipped is only one possibility.
		 * The actual number of bytes skipped is returned. If <code>n</code> is
		 * negative, no bytes are skipped.
		 *
		 * <p> The <code>skip</code> method of this class creates a
		 * byte array and then repeatedly reads into it until <code>n</code> bytes
		 * have been read or the end of the stream has been reached.  Subclasses are
		 * encouraged to provide a more efficient implementation of this method.
		 *
		 * @param      n   the number of bytes to be skipped.
		 * @return     the actual number of bytes skipped.
		 * @exception  IOException  if an I/O error occurs.
		 */
		public long skip(long p_n) throws IOException
		{
			// A negative count and the number actually skipped are both handled by the wrapped
			// stream.
			return m_delegate.skip(p_n);
		}


		/**
		 * Returns an estimate of the number of bytes that can be read (or
		 * skipped over) from this input stream without blocking by the next
		 * invocation of a method for this input stream. Returns 0 when the
		 * end of the stream is reached.
		 * The next invocation might be the same thread or another thread.
		 * A single read or skip of this many bytes will not block, but may read or skip fewer bytes.
		 *
		 * <p> Note that while some implementations of {@code InputStream} will
		 * return the total number of bytes in the stream, many will not.  It is
		 * never correct to use the return value of this method to allocate
		 * a buffer intended to hold all data in this stream.
		 *
		 * <p> A subclass' implementation of this method may choose to throw an
		 * {@link IOException} if this input stream has been closed by
		 * invoking the {@link #close()} method.
		 *
		 * <p> The {@code available} method for class {@code InputStream} always
		 * returns {@code 0}.
		 *
		 * <p> This method should be overridden by subclasses.
		 *
		 * @return     an estimate of the number of bytes that can be read (or skipped
		 *             over) from this input stream without blocking or {@code 0} when
		 *             it reaches the end of the input stream.
		 * @exception  IOException if an I/O error occurs.
		 */
		public int available() throws IOException
		{
			// Only an estimate from the wrapped stream, not the remaining size of the temporary
			// file.
			return m_delegate.available();
		}


		/**
		 * Closes this input stream and releases any system resources
		 * associated with the stream.
		 * <p>
		 * The <code>close</code> method of <code>InputStream</code> does
		 * nothing.
		 *
		 * @exception  IOException  if an I/O error occurs.
		 */
		public void close() throws IOException
		{
			// The stream is closed before the file is deleted, because the open stream may still
			// hold the file, and on some platforms an open file cannot be deleted.
			m_delegate.close();
			// The boolean result of delete is ignored, so a file that could not be removed stays
			// on disk without any error. If the close above throws, this line is never reached and
			// the file is kept as well.
			m_tempFile.delete();
		}


		/**
		 * Marks the current position in this input stream. A subsequent call to
		 * the <code>reset</code> method repositions this stream at the last marked
		 * position so that subsequent reads re-read the same bytes.
		 *
		 * <p> The <code>readlimit</code> arguments tells this input stream to
		 * allow that many bytes to be read before the mark position gets
		 * invalidated.
		 *
		 * <p> The general contract of <code>mark</code> is that, if the method
		 * <code>markSupported</code> returns <code>true</code>, the stream somehow
		 * remembers all the bytes read after the call to <code>mark</code> and
		 * stands ready to supply those same bytes again if and whenever the method
		 * <code>reset</code> is called.  However, the stream is not required to
		 * remember any data at all if more than <code>readlimit</code> bytes are
		 * read from the stream before <code>reset</code> is called.
		 * <p>
		 * Marking a closed stream should not have any effect on the stream.
		 *
		 * The <code>mark</code> method of <code>InputStream</code> does
		 * nothing.
		 *
		 * @param      readlimit   the maximum limit of bytes that can be read before
		 *                         the mark position becomes invalid.
		 * @see        java.io.InputStream#reset()
		 */
		public synchronized void mark(int p_readlimit)
		{
			// Whether the mark has any effect depends on the wrapped stream; see markSupported.
			m_delegate.mark(p_readlimit);
		}


		/**
		 * Repositions this stream to the position at the time the
		 * <code>mark</code> method was last called on this input stream.
		 *
		 * <p> The general contract of <code>reset</code> is:
		 *
		 * <p><ul>
		 *
		 * <li> If the method <code>markSupported</code> returns
		 * <code>true</code>, then:
		 *
		 *     <ul><li> If the method <code>mark</code> has not been called since
		 *     the stream was created, or the number of bytes read from the stream
		 *     since <code>mark</code> was last called is larger than the argument
		 *     to <code>mark</code> at that last call, then an
		 *     <code>IOException</code> might be thrown.
		 *
		 *     <li> If such an <code>IOException</code> is not thrown, then the
		 *     stream is reset to a state such that all the bytes read since the
		 *     most recent call to <code>mark</code> (or since the start of the
		 *     file, if <code>mark</code> has not been called) will be resupplied
		 *     to subsequent callers of the <code>read</code> method, followed by
		 *     any bytes that otherwise would have been the next input data as of
		 *     the time of the call to <code>reset</code>. </ul>
		 *
		 * <li> If the method <code>markSupported</code> returns
		 * <code>false</code>, then:
		 *
		 *     <ul><li> The call to <code>reset</code> may throw an
		 *     <code>IOException</code>.
		 *
		 *     <li> If an <code>IOException</code> is not thrown, then the stream
		 *     is reset to a fixed state that depends on the particular type of the
		 *     input stream and how it was created. The bytes that will be supplied
		 *     to subsequent callers of the <code>read</code> method depend on the
		 *     particular type of the input stream. </ul></ul>
		 *
		 * <p>The method <code>reset</code> for class <code>InputStream</code>
		 * does nothing except throw an <code>IOException</code>.
		 *
		 * @exception  IOException  if this stream has not been marked or if the
		 *               mark has been invalidated.
		 * @see        java.io.InputStream#mark(int)
		 * @see        java.io.IOException
		 */
		public synchronized void reset() throws IOException
		{
			// Throws whenever the wrapped stream cannot reset, for example when it has no mark
			// support.
			m_delegate.reset();		
		}


		/**
		 * Tests if this input stream supports the <code>mark</code>
		 * and <code>reset</code> methods. The <code>markSupported</code>
		 * method of <code>InputStream</code> returns <code>false</code>.
		 *
		 * @return  <code>true</code> if this true type supports the mark and reset
		 *          method; <code>false</code> otherwise.
		 * @see     java.io.InputStream#mark(int)
		 * @see     java.io.InputStream#reset()
		 */
		public boolean markSupported()
		{
			// Reports the wrapped stream's support, as mark and reset depend on it.
			return m_delegate.markSupported();
		}
	}
