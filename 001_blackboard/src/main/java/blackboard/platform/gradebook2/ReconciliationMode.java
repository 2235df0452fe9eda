package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * How the grades given by several delegated graders to one attempt are reconciled into its grade.
 */
@EnumValueMapping(values = { "A", "H", "L", "C" })
public enum ReconciliationMode
{
  // The order matches the mapped codes A, H, L, C; reordering or inserting constants changes what
  // is stored.
  AVERAGE, HIGHEST, LOWEST, CUSTOM
}
