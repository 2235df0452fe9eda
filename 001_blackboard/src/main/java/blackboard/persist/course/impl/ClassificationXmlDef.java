package blackboard.persist.course.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * XML tag constants of the Classification element of course XML.
 */
public interface ClassificationXmlDef extends CommonXmlDef
{
}
