package blackboard.platform.gradebook2.impl;

import blackboard.platform.gradebook2.GridColorSchemeManager;

/**
 * The GridColorSchemeManager implementation.
 */
public class GridColorSchemeManagerImpl implements GridColorSchemeManager
{
}
