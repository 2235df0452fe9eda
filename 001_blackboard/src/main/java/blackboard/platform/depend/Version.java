package blackboard.platform.depend;

/**
 * Artifact versions must support being totally ordered. Using semantic versions
 * with this interface is a great idea.
 */
public interface Version extends Comparable<Version>
{
}
