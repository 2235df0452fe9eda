package blackboard.util.memory;

/**
 * Something that can release memory (e.g. flush a cache) when the panic room finds the VM
 * running low on memory.
 */
public interface Panicable
{
  /**
   * Releases whatever memory can be given up.
   */
  void cleanupOnLowMemory();
}
