package blackboard.persist;

import java.util.Iterator;

/**
 * An iterator over a list backed by an open database result; close it when done.
 */
public interface DataListIterator<E> extends Iterator<E>
{
  /**
   * Releases the database result; call it even when iteration stops early.
   */
  void close();
}
