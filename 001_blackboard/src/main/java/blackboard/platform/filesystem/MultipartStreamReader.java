package blackboard.platform.filesystem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads a multipart/form-data body: header and field lines with {@link #readLine()}, and file
 * data in chunks with {@link #readBytes()} up to the next boundary, which is consumed with the
 * rest of its line.
 */
public class MultipartStreamReader
{
  private static final int CHUNK = 64 * 1024;

  private final InputStream _in;
  private final byte[] _delimiter;
  private final int[] _failure;
  private final ByteArrayOutputStream _data = new ByteArrayOutputStream(CHUNK);
  private boolean _partDone;
  private boolean _eof;

  /**
   * @param boundary the boundary line as it appears in the body (starting with "--")
   */
  public MultipartStreamReader(InputStream in, String boundary)
  {
    // Buffered because both readers pull one byte at a time.
    _in = new BufferedInputStream(in);
    // The line break before a boundary belongs to the delimiter, not the data. ISO-8859-1 maps
    // each char to one byte.
    _delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    _failure = new int[_delimiter.length];
    // _failure[i] is the length of the longest proper prefix of the delimiter ending at i, so a
    // mismatch resumes without rereading input.
    for (int i = 1, k = 0; i < _delimiter.length; i++)
    {
      while (k > 0 && _delimiter[i] != _delimiter[k])
      {
        k = _failure[k - 1];
      }
      if (_delimiter[i] == _delimiter[k])
      {
        k++;
      }
      _failure[i] = k;
    }
  }

  /** @return the next line without its line end, or null at the end of the body */
  public String readLine() throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = _in.read()) != -1)
    {
      // Only LF ends a line; a trailing CR is dropped below. A last line without LF is still
      // returned.
      if (b == '\n')
      {
        break;
      }
      line.write(b);
    }
    if (b == -1 && line.size() == 0)
    {
      _eof = true;
      return null;
    }
    byte[] bytes = line.toByteArray();
    int len = (bytes.length > 0 && bytes[bytes.length - 1] == '\r') ? bytes.length - 1 : bytes.length;
    return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
  }

  /**
   * Reads the next chunk of part data into the buffer.
   *
   * @return the number of bytes buffered, or -1 when the boundary (or the end of the body) was
   *         reached; bytes before the boundary are still in the buffer
   */
  public int readBytes() throws IOException
  {
    _data.reset();
    int matched = 0;
    while (_data.size() < CHUNK || matched > 0)
    {
      int b = _in.read();
      if (b == -1)
      {
        // A partial match at the end of the body was data after all.
        _data.write(_delimiter, 0, matched);
        _eof = true;
        return -1;
      }
      // Bytes that no longer fit a prefix go out as data. Example: delimiter "\r\n--B", input
      // "\r\n-x": matched 3, keep 0, so "\r\n-" is written and x is tried from the start.
      while (matched > 0 && b != (_delimiter[matched] & 0xff))
      {
        int keep = _failure[matched - 1];
        _data.write(_delimiter, 0, matched - keep);
        matched = keep;
      }
      // Masking with 0xff because read returns 0..255 while bytes are signed.
      if (b == (_delimiter[matched] & 0xff))
      {
        matched++;
        if (matched == _delimiter.length)
        {
          readLine(); // rest of the boundary line ("" or "--")
          _partDone = true;
          return -1;
        }
      }
      else
      {
        _data.write(b);
      }
    }
    // a chunk only ends once no partial delimiter match is pending
    _data.write(_delimiter, 0, matched);
    return _data.size();
  }

  public void writeBytesToFileChannel(FileChannel channel) throws IOException
  {
    ByteBuffer buf = ByteBuffer.wrap(_data.toByteArray());
    // A channel write may take only part of the buffer.
    while (buf.hasRemaining())
    {
      channel.write(buf);
    }
    _data.reset();
  }

  /** @return true while the current part has data left to read */
  public boolean hasMoreDataInBuffer()
  {
    return !_partDone && !_eof;
  }

  /** Prepares for the next part after a file part was written. */
  public void resetAfterWrite()
  {
    _data.reset();
    // _eof stays set; after the end of the body there is no next part.
    _partDone = false;
  }
}
