package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * The kind of object a node affiliate context applies to; stored as a one-letter code.
 */
@EnumValueMapping( values = { "C", "O", "M", "T" } )
public enum AssociatedObjectType
{
  // Codes pair with constants by position; reordering either list changes what stored codes mean.
  COURSE, ORGANIZATION, MODULE, TAB
}
