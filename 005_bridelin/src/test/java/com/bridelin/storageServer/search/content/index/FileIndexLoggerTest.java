package com.bridelin.storageServer.search.content.index;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The log files that reindexing runs write to.
 */
public class FileIndexLoggerTest
{
    /** @return how many of this process's open files are p_file */
    private static long openHandles(File p_file) throws Exception
    {
        Path l_file = p_file.toPath().toRealPath();
        try (Stream<Path> l_fds = Files.list(Paths.get("/proc/self/fd")))
        {
            return l_fds.filter(p_fd -> {
                try
                {
                    return Files.readSymbolicLink(p_fd).equals(l_file);
                }
                catch (IOException l_e)
                {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void theFileOfAnEarlierRunIsClosedWhenTheNextRunStarts() throws Exception
    {
        File l_first = File.createTempFile("reindex", ".log");
        File l_second = File.createTempFile("reindex", ".log");
        FileIndexLogger.getLogger(l_first).log("first run");
        Thread.sleep(5);
        FileIndexLogger.getLogger(l_second).log("second run");
        assertEquals(0, openHandles(l_first));
    }
}
