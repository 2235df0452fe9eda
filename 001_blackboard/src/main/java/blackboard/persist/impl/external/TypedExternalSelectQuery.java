package blackboard.persist.impl.external;

import java.util.List;

/**
 * An external select query whose results are of a known type.
 *
 * @param <T> the type of the results
 */
public class TypedExternalSelectQuery<T> extends ExternalSelectQuery
{
  public TypedExternalSelectQuery(String queryName)
  {
    // Resolves the name in the same way as the factory and uses its shared engine.
    super(ExternalQueryFactory.resolve(queryName), ExternalQueryFactory.getInstance().getEngine());
  }

  @SuppressWarnings("unchecked")
  public List<T> getTypedResults()
  {
    // The cast checks no elements, so a result of another type fails only where it is used.
    return (List<T>) getResults();
  }
}
