package blackboard.cms.bridelin;

import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * Does something with each entry a content system listing or search finds.
 */
public interface FileSystemEntryProcessor
{
  /**
   * Can throw any exception. The signature leaves it to the caller of the listing or search to
   * handle.
   */
  public void process(FileSystemEntry entry) throws Exception;
}
