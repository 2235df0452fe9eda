package blackboard.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * Changing a file's owner runs chown through the document server's Exec: a known owner succeeds,
 * an unknown one ends in chown's failure, reported with its exit status.
 */
public class FileUtilExTest
{
  @Test
  public void changeOwnerRunsChownAndReportsItsFailure() throws Exception
  {
    File file = File.createTempFile("owned", ".txt");
    file.deleteOnExit();
    // Giving the file to the current user must succeed, so the later failure can only come from
    // the unknown owner.
    FileUtilEx.changeOwner(file, System.getProperty("user.name"), false);
    try
    {
      FileUtilEx.changeOwner(file, "no-such-owner-here", false);
      fail("chown to an unknown owner succeeded");
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Bad return value from chown"));
    }
  }
}
