package blackboard.persist.course.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * XML tag constants of the ButtonStyle element of course XML.
 */
public interface ButtonStyleXmlDef extends CommonXmlDef
{
}
