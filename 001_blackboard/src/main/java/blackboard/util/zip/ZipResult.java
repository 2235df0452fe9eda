package blackboard.util.zip;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of extracting an archive: the entries that could not be extracted.
 */
public class ZipResult
{
  /**
   * Errors are only ever added, so hasErrors stays true once any entry has failed.
   */
  private final List<String> _errors = new ArrayList<String>();

  /**
   * Records an entry that could not be extracted.
   */
  public void addError( String error )
  {
    _errors.add( error );
  }

  public boolean hasErrors()
  {
    return !_errors.isEmpty();
  }
}
