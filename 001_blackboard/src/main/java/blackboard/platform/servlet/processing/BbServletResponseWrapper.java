package blackboard.platform.servlet.processing;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures what an included or forwarded page writes (through its writer or output stream)
 * instead of sending it, so it can be read with {@link #getContents()}.
 */
public class BbServletResponseWrapper extends HttpServletResponseWrapper
{
  private final CharArrayWriter _buffer = new CharArrayWriter();
  /**
   * The writer and the stream fill separate buffers. Nothing reaches the wrapped response.
   */
  private final PrintWriter _writer = new PrintWriter(_buffer);
  private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
  private ServletOutputStream _stream;

  public BbServletResponseWrapper(HttpServletResponse response)
  {
    super(response);
  }

  @Override
  public PrintWriter getWriter()
  {
    return _writer;
  }

  @Override
  public ServletOutputStream getOutputStream()
  {
    // Created on first use and then reused, so repeated calls write into the same byte buffer.
    if (_stream == null)
    {
      _stream = new ServletOutputStream()
      {
        @Override
        public void write(int b)
        {
          _bytes.write(b);
        }

        @Override
        public boolean isReady()
        {
          return true;
        }

        @Override
        public void setWriteListener(WriteListener listener)
        {
        }
      };
    }
    return _stream;
  }

  @Override
  public void flushBuffer()
  {
    // Only moves writer output into the in-memory buffer. Nothing is committed to the client.
    _writer.flush();
  }

  @Override
  public void resetBuffer()
  {
    // Clears both the captured character output and the captured byte output.
    _buffer.reset();
    _bytes.reset();
  }

  /** @return everything written so far */
  public String getContents()
  {
    _writer.flush();
    // Character output always comes before byte output, whatever the write order. Bytes are
    // decoded with the response's character encoding, which must name a charset Charset.forName
    // knows.
    return _buffer.toString() + new String(_bytes.toByteArray(), Charset.forName(getCharacterEncoding()));
  }
}
