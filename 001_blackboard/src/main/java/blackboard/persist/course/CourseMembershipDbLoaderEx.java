package blackboard.persist.course;

import blackboard.persist.DbLoaderFactory;
/**
 * Extended form of {@link CourseMembershipDbLoader}.
 */
public interface CourseMembershipDbLoaderEx extends CourseMembershipDbLoader
{
  /**
   * Redeclaring Default hides the parent's Default, so it yields the Ex type. Default_2 is built
   * the same way, under the parent's TYPE.
   */
  DbLoaderFactory<CourseMembershipDbLoaderEx> Default = DbLoaderFactory.newInstance(CourseMembershipDbLoaderEx.class, CourseMembershipDbLoader.TYPE);
  DbLoaderFactory<CourseMembershipDbLoaderEx> Default_2 = DbLoaderFactory.newInstance(CourseMembershipDbLoaderEx.class, CourseMembershipDbLoader.TYPE);
}
