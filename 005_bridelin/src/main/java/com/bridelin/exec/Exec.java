package com.bridelin.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs one external command and collects its standard output and error.
 */
public class Exec
{
    Exec(String[] p_processSpec, String[] p_env, File p_workingDir, Long p_timeout)
    {
        m_processSpec = p_processSpec;
        m_env = p_env;
        m_workingDir = p_workingDir;
        // -1 marks no timeout; a negative Long stays negative and is treated the same way.
        m_timeout = (p_timeout == null) ? -1 : p_timeout.longValue();
    }

    /**
     * Starts the command. With p_waitFor it waits until the command ends (or the timeout
     * passes) and returns its exit code; otherwise it returns at once and getReturnValue waits.
     */
    public int run(boolean p_waitFor) throws ExecuteException
    {
        ProcessBuilder l_builder = new ProcessBuilder(Arrays.asList(m_processSpec));
        if (m_workingDir != null)
        {
            l_builder.directory(m_workingDir);
        }
        if (m_env != null)
        {
            Map<String, String> l_env = l_builder.environment();
            for (String l_entry : m_env)
            {
                int l_eq = l_entry.indexOf('=');
                // Entries without '=' or with an empty name are skipped; a value may itself
                // contain '='.
                if (l_eq > 0)
                {
                    // Entries add to or replace the inherited environment, never clear it.
                    l_env.put(l_entry.substring(0, l_eq), l_entry.substring(l_eq + 1));
                }
            }
        }
        try
        {
            m_process = l_builder.start();
            // Closing standard input gives the command end of input at once, so it cannot wait for
            // input.
            m_process.getOutputStream().close();
        }
        catch (IOException l_ioe)
        {
            throw new ExecuteException("Exec:50 - cannot start " + m_processSpec[0], l_ioe);
        }
        // Both streams are read on their own threads, so a command that fills a pipe buffer cannot
        // block while we wait.
        m_stdOutReader = drain(m_process.getInputStream(), m_stdOut);
        m_stdErrReader = drain(m_process.getErrorStream(), m_stdErr);
        // Without waiting, 0 is returned and is not the exit code; getReturnValue gives that.
        return p_waitFor ? getReturnValue() : 0;
    }

    /**
     * Waits for the started command to end and returns its exit code.
     */
    public int getReturnValue() throws ExecuteException
    {
        if (m_process == null)
        {
            throw new ExecuteException("Exec:66 - the command has not been run");
        }
        try
        {
            if (m_timeout < 0)
            {
                m_process.waitFor();
            }
            else if (!m_process.waitFor(m_timeout, TimeUnit.MILLISECONDS))
            {
                m_process.destroyForcibly();
                throw new ExecuteTimeoutException("Exec:77 - " + m_processSpec[0] + " did not end within " + m_timeout + " ms");
            }
            // Joined after the process ends, so all output is in the buffers before the exit code
            // is returned.
            m_stdOutReader.join();
            m_stdErrReader.join();
            return m_process.exitValue();
        }
        catch (InterruptedException l_ie)
        {
            // The command is killed and the interrupt flag set again, so callers up the stack
            // still see the interrupt.
            m_process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new ExecuteException("Exec:87 - interrupted while waiting for " + m_processSpec[0], l_ie);
        }
    }

    public String getStdOut() throws IOException
    {
        // Locked against the reader thread, which writes under the same buffer lock.
        synchronized (m_stdOut)
        {
            return m_stdOut.toString();
        }
    }

    public String getStdErr() throws IOException
    {
        synchronized (m_stdErr)
        {
            return m_stdErr.toString();
        }
    }

    private static Thread drain(final InputStream p_in, final ByteArrayOutputStream p_out)
    {
        Thread l_thread = new Thread("Exec-output")
        {
            public void run()
            {
                byte[] l_buf = new byte[8192];
                try
                {
                    for (int l_len; (l_len = p_in.read(l_buf)) != -1;)
                    {
                        synchronized (p_out)
                        {
                            p_out.write(l_buf, 0, l_len);
                        }
                    }
                    // Reached on end of stream; an IOException skips the close.
                    p_in.close();
                }
                catch (IOException l_ioe)
                {
                    // the process ended or was killed; keep what was read
                }
            }
        };
        // Daemon threads cannot keep the JVM alive if a command never closes its output.
        l_thread.setDaemon(true);
        l_thread.start();
        return l_thread;
    }

    private final String[] m_processSpec;
    private final String[] m_env;
    private final File m_workingDir;
    private final long m_timeout;
    private Process m_process;
    private Thread m_stdOutReader;
    private Thread m_stdErrReader;
    private final ByteArrayOutputStream m_stdOut = new ByteArrayOutputStream();
    private final ByteArrayOutputStream m_stdErr = new ByteArrayOutputStream();
}
