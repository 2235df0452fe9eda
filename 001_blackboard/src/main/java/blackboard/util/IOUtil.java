/*
 * Copies bytes from streams and chars from readers into their targets through a buffer, and closes
 * resources without throwing. Neither copy method closes or flushes its arguments, so the caller
 * still owns both ends.
 */
package blackboard.util;

import blackboard.platform.log.LogServiceFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Utilites for working with the java.io API.
 *
 */
public class IOUtil
{
  private static final int J_BUFFER_SIZE = 4096;

  public static void writeInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException
  {
    writeInputStreamToOutputStream(in, out, 10 * 1024);
  }

  public static void writeInputStreamToOutputStream(InputStream in, OutputStream out, int bufferSize) throws IOException
  {
    byte[] buffer = new byte[bufferSize];
    // The byte-array overload lets a caller reuse one buffer across many copies.
    writeInputStreamToOutputStream(in, out, buffer);
  }

  public static void writeInputStreamToOutputStream(InputStream in, OutputStream out, byte[] buffer) throws IOException
  {
    int bytesRead = 0;
    while ((bytesRead = in.read(buffer)) != -1)
    {
      // Only the count just read is written, so stale bytes left from an earlier, longer read are
      // never copied.
      out.write(buffer, 0, bytesRead);
    }
  }

  public static void writeReaderToWriter(Reader reader, Writer writer) throws IOException
  {
    writeReaderToWriter(reader, writer, J_BUFFER_SIZE);
  }

  public static void writeReaderToWriter(Reader reader, Writer writer, int bufferSize) throws IOException
  {
    int charsRead = 0;
    char[] buffer = new char[bufferSize];
    while ((charsRead = reader.read(buffer)) != -1)
    {
      writer.write(buffer, 0, charsRead);
    }
  }
  
  public static void silentClose(Closeable stream)
  {
    try
    {
      if (null != stream)
      {
        stream.close();
      }
    }
    catch (Exception e)
    {
      // Any close failure is logged at debug level and swallowed, and a null resource is skipped.
      LogServiceFactory.getInstance().logDebug("Failed to close resource", e);
    }
  }
}
