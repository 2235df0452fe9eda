package blackboard.servlet.tags;

import blackboard.servlet.data.CaretBean;

/**
 * Interface for containers that accept CaretBeans as nested tags.
 *
 */
public interface CaretBeanContainer {
  /**
   * Called by nested tags to hand a bean to the enclosing container.
   */
  void addCaretBean(CaretBean bean);
}
