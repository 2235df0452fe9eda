package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * Status of an attempt, stored as an int code (see {@link #getDbIntValue()}).
 */
@EnumValueMapping(values = { "1", "2", "3", "4", "5", "6" })
public enum AttemptStatus
{
  // The int codes, not the ordinals, are what is stored. The annotation values above list the same
  // codes, so changing one means changing the other.
  NOT_ATTEMPTED( 1 ), IN_PROGRESS( 2 ), NEEDS_GRADING( 3 ), COMPLETED( 4 ), IN_MORE_PROGRESS( 5 ), NEEDS_MORE_GRADING( 6 );

  private final int _dbIntValue;

  private AttemptStatus( int dbIntValue )
  {
    _dbIntValue = dbIntValue;
  }

  public int getDbIntValue()
  {
    return _dbIntValue;
  }

  /**
   * @return true when the attempt has been graded
   */
  public boolean isGraded()
  {
    // Only COMPLETED counts as graded. NEEDS_MORE_GRADING and IN_MORE_PROGRESS do not.
    return this == COMPLETED;
  }

  /**
   * @return the status with the given database code, null if none has it
   */
  public static AttemptStatus fromDbIntValue( int dbIntValue )
  {
    for ( AttemptStatus status : values() )
    {
      if ( status._dbIntValue == dbIntValue )
      {
        return status;
      }
    }
    // An unknown code, such as 0 or 7, gives null rather than an exception, so callers must check
    // for it.
    return null;
  }
}
