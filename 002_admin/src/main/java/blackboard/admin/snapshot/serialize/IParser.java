package blackboard.admin.snapshot.serialize;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.snapshot.SnapshotException;
import blackboard.admin.snapshot.authority.Authority;

import java.io.Reader;
import java.util.BitSet;

/**
 * Reads a feed and hands each object it builds to the authority that runs the import.
 */
public interface IParser
{
  public Authority getAuthority();

  /**
   * Binds the parser to the authority and to the feed it reads.
   */
  public void init(Authority authority, Reader reader);

  public void checkApiLicensing();

  /**
   * Reads the whole feed, queueing each object built.
   */
  public void execute() throws SnapshotException;

  /**
   * The fields that the feed may not override, one bit per field position.
   */
  public BitSet getOverrideMask();

  /**
   * Queues an object for persistence by the authority.
   */
  public void queue(IAdminObject adminObject);
}
