package blackboard.persist.metadata.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.persist.metadata.PropertyAttributeDefinition.ValueType;

import org.junit.Test;

public class BasePropertyDefinitionTest
{
  /**
   * The id value types are those whose ids load a user or a course to be shown, as the attribute definitions tell;
   * a plain unique id is not one of them.
   */
  @Test
  public void loadableIdsAreIdValueTypes()
  {
    assertTrue( BasePropertyDefinition.isIdValueType( ValueType.LoadableCourseId ) );
    assertFalse( BasePropertyDefinition.isIdValueType( ValueType.UniqueId ) );
  }
}
