package blackboard.platform.gradebook2;

/**
 * Manages the color schemes of the Grade Center grid.
 */
public interface GridColorSchemeManager
{
}
