/*
 * Three filter modes that say which cross-listed courses to hide or show.
 */
package blackboard.persist.course.impl;

public enum CrossListFilterMode
{
  EXCLUDE_CROSS_LISTED,
  EXCLUDE_CHILDREN,
  SHOW_ALL
};
