package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs several unmarshallers on the same row and returns the list of their results, in the order
 * the unmarshallers were added.
 */
public class ChainedDbUnmarshaller implements DbUnmarshaller
{
  private final List<DbUnmarshaller> _chain = new ArrayList<DbUnmarshaller>();

  public ChainedDbUnmarshaller()
  {
  }

  public ChainedDbUnmarshaller(DbUnmarshaller... unmarshallers)
  {
    _chain.addAll(Arrays.asList(unmarshallers));
  }

  public void add(DbUnmarshaller um)
  {
    _chain.add(um);
  }

  public void init(Container container, ResultSet rst)
  {
    // Every unmarshaller reads the same row. An unmarshaller added after init is not initialized
    // here.
    for (DbUnmarshaller um : _chain)
    {
      um.init(container, rst);
    }
  }

  public Object unmarshall() throws SQLException, PersistenceException
  {
    // Each row gives a new list with one entry per unmarshaller, null results included. An empty
    // chain gives an empty list.
    List<Object> results = new ArrayList<Object>(_chain.size());
    for (DbUnmarshaller um : _chain)
    {
      results.add(um.unmarshall());
    }
    return results;
  }
}
