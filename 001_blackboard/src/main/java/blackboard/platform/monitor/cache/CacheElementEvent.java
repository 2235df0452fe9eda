package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;

import net.sf.ehcache.Element;

/**
 * Cache monitor event that carries the cache element it refers to.
 * 
 * @publish
 */
@PublicAPI
public class CacheElementEvent extends CacheMonitorEvent {

  /**
   * Held as given, so it may be null, and the event reads the element object the cache passed to
   * its listener at the time of the callback.
   */
  private final Element _element;

  /**
   * Create a <code>Cache Monitor</code> event with an associated element.
   * 
   * @param monitor The <code>Cache Monitor</code> that is running.
   * @param element The associated <code>Element</code>.
   */
  public CacheElementEvent(CacheMonitor monitor, Element element) {
    super(monitor);
    _element = element;
  }

  /**
   * Return the associated element from the caching event.
   * 
   * @return The associated element of the event.
   */
  public Element getElement() {
    return _element;
  }

}
