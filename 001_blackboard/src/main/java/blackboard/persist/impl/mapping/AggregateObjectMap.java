package blackboard.persist.impl.mapping;

import java.util.List;

/**
 * An object map with aggregate mappings in addition to its simple (column) mappings.
 */
public interface AggregateObjectMap extends DbObjectMap
{
  /** @return the mappings without the aggregate ones. */
  List<Mapping> getSimpleMappingList();
}
