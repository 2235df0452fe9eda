/*
 * Copies a content system document into an OutputStream on a worker thread, while a reader
 * consumes a separate InputStream returned by getInputStream. The constructor runs on the creating
 * thread and records that thread's platform context and whether it runs under the admin security
 * manager. run() recreates those conditions on the worker, performs the write, and always closes
 * the output. Any failure is stored in _exception. The wrapped input stream rethrows it as an
 * IOException on the reader's next call, and close() joins the worker and checks again, so an
 * error raised after the last read still reaches the reader.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.data.user.User;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.IOUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread that writes a content system file to an OutputStream, exposing the connected
 * InputStream through getInputStream().
 */
public class CSFileReaderThread extends Thread
  {
    /**
     * File reader thread: when run, writes data to OutputStream > the InputStream created and
     * returned by getInputStream()
     * @param context
     * @param location
     * @param os
     * @throws BridelinException
     */
    public CSFileReaderThread(blackboard.platform.context.Context context, String location, InputStream pis, OutputStream os) throws BridelinException
      {
        _context = context;
        _location = location;
        // The caller's stream is wrapped so that each read can see a failure recorded by this
        // thread.
        _is = new InputStreamWrapper(pis, this);
        _os = os;
    
        // Setup the needAdmin flag and handle special test cases.
        Context ctx = BridelinContextUtil.getContext();
        if (ContentSystemSettings.RuntimeMode.Test.isCurrentMode())
          {
            setCrossThreadContextForUnitTests(ctx);
          }
        // The security manager state is sampled here, on the creator's thread, because run()
        // executes on a different thread that would not inherit it.
        _needAdmin = BridelinContextUtil.isAdminSecurityManager(ctx);
        BridelinContextUtil.releaseContext(ctx);
    
      }
    
    private void setCrossThreadContextForUnitTests(Context context)
      {
        CROSS_THREAD_CONTEXT_FOR_UNIT_TEST = context;
      }
    
    // In test mode the creating thread's Bridelin context is reused by the worker thread
    private Context CROSS_THREAD_CONTEXT_FOR_UNIT_TEST;
    
    public void run()
      {
        // This is the worker thread's own context, and it is given the creator's user so the
        // document lookup acts for that user.
        ContextImpl context = (ContextImpl) ContextManagerFactory.getInstance().getContext();
        User user = _context.getUser();
        context.setUser(user);
        Context ctx = getBridelinContext(user);
    
        try
          {
            if (_needAdmin)
              {
                // Admin rights are granted only if the creating thread had them, and they are
                // undone in the finally block.
                BridelinContextUtil.overrideSecurityManager(ctx);
              }
            ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().writeToLocalOutputStream(_location, _os);
    
          }
        catch (FileSystemException fse)
          {
            LogServiceFactory.getInstance().logError("Failed writing file", fse);
            // The failure is only logged and stored, not thrown, because nothing above run() would
            // catch it; the reader sees it through the wrapper instead.
            _exception = fse;
          }
        catch (Exception iex)
          {
            LogServiceFactory.getInstance().logError("Failed writing file", iex);
            _exception = iex;
          }
        finally
          {
            // The output is closed on success and on failure alike, before the Bridelin context is
            // released.
            IOUtil.silentClose(_os);
            BridelinContextUtil.releaseContext(ctx);
            if (_needAdmin)
              {
                BridelinContextUtil.restoreSecurityManager(ctx);
              }
          }
      }
    
    private Context getBridelinContext(User user)
      {
        // This field is set only in test mode; the creator's context is then bound to the user and
        // reused instead of a fresh one being fetched.
        if (CROSS_THREAD_CONTEXT_FOR_UNIT_TEST != null)
          {
            BridelinContextUtil.cacheContext(CROSS_THREAD_CONTEXT_FOR_UNIT_TEST, user);
            return CROSS_THREAD_CONTEXT_FOR_UNIT_TEST;
          }
        else
          {
            return BridelinContextUtil.getContext(user);
          }
      }
    
    /**
     * InputStreamWrapper - passes through all InputStream calls to the wrapped stream,
     * but also checks if _exception is set in the thread and throws the exception if necessary -
     * all to make sure that exception in thread are propogated to the caller thread.
     */
    private class InputStreamWrapper extends InputStream
      {
        private InputStream _wrappedis;
        private CSFileReaderThread _th;
    
        private void throwIfNeeded() throws IOException
          {
            // Any stored worker exception becomes the cause of a new IOException, so the reader
            // receives the original failure.
            if (_th._exception != null)
              {
                throw new IOException(_th._exception);
              }
          }
    
        public InputStreamWrapper(InputStream pis, CSFileReaderThread csFileReaderThread)
          {
            _wrappedis = pis;
            _th = csFileReaderThread;
          }
    
        @Override
        public int read() throws IOException
          {
            // The check happens before delegating, so a failure recorded during a blocking read
            // shows up only on the following call.
            throwIfNeeded();
            return _wrappedis.read();
          }
    
        /**
         * hashCode, equals and toString pass straight through to the wrapped stream with no
         * exception check.
         */
        @Override
        public int hashCode()
          {
            return _wrappedis.hashCode();
          }
    
        @Override
        public int read(byte[] b) throws IOException
          {
            throwIfNeeded();
            return _wrappedis.read(b);
          }
    
        @Override
        public boolean equals(Object obj)
          {
            return _wrappedis.equals(obj);
          }
    
        @Override
        public int read(byte[] b, int off, int len) throws IOException
          {
            throwIfNeeded();
            return _wrappedis.read(b, off, len);
          }
    
        @Override
        public long skip(long n) throws IOException
          {
            throwIfNeeded();
            return _wrappedis.skip(n);
          }
    
        @Override
        public String toString()
          {
            return _wrappedis.toString();
          }
    
        @Override
        public int available() throws IOException
          {
            throwIfNeeded();
            return _wrappedis.available();
          }
    
        @Override
        public void close() throws IOException
          {
            // close() checks for an error, closes the wrapped stream, waits for the worker to
            // finish, then checks again for an error raised at the end.
            throwIfNeeded();
            _wrappedis.close();
            // make sure if the worker thread has an exception, we also throw it
            try
              {
                _th.join();
                throwIfNeeded();
              }
            catch (InterruptedException e)
              {
                // An interrupted wait is logged and close() returns normally without the second
                // check.
                LogServiceFactory.getInstance().logError("Failed waiting for reader thread to complete", e);
              }
          }
    
        /**
         * mark only delegates and does not check for a worker error.
         */
        @Override
        public synchronized void mark(int readlimit)
          {
            _wrappedis.mark(readlimit);
          }
    
        @Override
        public synchronized void reset() throws IOException
          {
            throwIfNeeded();
            _wrappedis.reset();
          }
    
        @Override
        public boolean markSupported()
          {
            return _wrappedis.markSupported();
          }
      }
    
    public InputStream getInputStream()
      {
        // The reader always gets the wrapper, never the raw stream passed to the constructor.
        return _is;
      }
    
    private blackboard.platform.context.Context _context;
    private String _location;
    private InputStream _is;
    private OutputStream _os;
    /**
     * _exception is written by the worker thread in run() and read by the reader's thread through
     * the wrapper.
     */
    private Exception _exception;
    private boolean _needAdmin;
  }
