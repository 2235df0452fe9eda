package blackboard.servlet.helper;

import java.util.List;

/**
 * A list whose elements are loaded only when they are read. List helpers keep such a list as
 * given instead of copying it, so only the displayed page gets loaded; it must support sorting in
 * place.
 */
public interface LazyLoadingList<T> extends List<T>
{
}
