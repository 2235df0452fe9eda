package blackboard.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a piece of logic for a key at most once per minimum time lapse: a call for a key whose
 * last run is more recent than the lapse is skipped. The last run time of each key is remembered;
 * when more than a given number of keys are remembered, the ones whose lapse is over are trimmed.
 *
 * @param <K> the key the time lapse is counted for
 * @param <V> the extra value passed to the logic
 */
public class MinimumTimeElapsedForExecution<K, V>
{
  /**
   * The logic to run.
   */
  public interface LogicToRun<K, V>
  {
    void run( K key, V value );
  }

  private final LogicToRun<K, V> _logic;
  private final long _minTimeLapseMs;
  private final int _maxBeforeTrim;
  private final Map<K, Long> _lastRuns = new LinkedHashMap<K, Long>();

  /**
   * @param logic the logic to run
   * @param minTimeLapseMs the minimum time, in milliseconds, between two runs for one key
   * @param maxBeforeTrim the number of remembered keys above which expired ones are dropped
   */
  public MinimumTimeElapsedForExecution( LogicToRun<K, V> logic, int minTimeLapseMs, int maxBeforeTrim )
  {
    _logic = logic;
    _minTimeLapseMs = minTimeLapseMs;
    _maxBeforeTrim = maxBeforeTrim;
  }

  /**
   * Runs the logic for the key, unless it ran for that key less than the minimum lapse ago.
   */
  public void execute( K key, V value )
  {
    // The time is read before waiting for the lock, so time spent waiting does not push back the
    // recorded run time.
    long now = System.currentTimeMillis();
    synchronized ( _lastRuns )
    {
      Long last = _lastRuns.get( key );
      if ( last != null && now - last.longValue() < _minTimeLapseMs )
      {
        return;
      }
      // Removing before putting moves the key to the end of the insertion-ordered map. A plain put
      // would leave an existing key where it was.
      _lastRuns.remove( key );
      _lastRuns.put( key, Long.valueOf( now ) );
      if ( _lastRuns.size() > _maxBeforeTrim )
      {
        // Only entries whose lapse is over are dropped. The map can stay above maxBeforeTrim while
        // every key is still inside its lapse.
        for ( Iterator<Long> it = _lastRuns.values().iterator(); it.hasNext(); )
        {
          if ( now - it.next().longValue() >= _minTimeLapseMs )
          {
            it.remove();
          }
        }
      }
    }
    // The logic runs outside the lock. The run time is recorded before the logic starts, so a run
    // that throws still counts for the lapse.
    _logic.run( key, value );
  }
}
