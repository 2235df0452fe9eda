package blackboard.persist.impl.mapping;

import blackboard.persist.impl.AggregateUnmarshaller;
import blackboard.persist.impl.ChainedDbUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;

import java.util.AbstractList;
import java.util.List;

/**
 * A simple implementation of a <code>AggregateObjectMap</code> based on a
 * <code>DbObjectMapWrapper</code> of a <code>SimpleDbObjectMap</code>.
 */
public class SimpleAggregateObjectMap extends DbObjectMapWrapper implements AggregateObjectMap
{
  /**
   * The aggregate mapping is held apart from the delegate's mappings and is always reported last.
   */
  private final AggregateMapping _mapping;
  /**
   * Constructs a simple aggregate object mapping using the provided simple mapping delegate, encapsulating the
   * provided aggregate mapping.
   * 
   * @param delegate DbObjectMap
   * @param mapping  AggregateMapping
   */
  public SimpleAggregateObjectMap(DbObjectMap delegate, AggregateMapping mapping)
  {
    super(delegate);
    _mapping = mapping;
  }
  public Mapping getMapping(String strName)
  {
    // The aggregate mapping's name takes precedence over a delegate mapping with the same name.
    if(strName.equals(_mapping.getName()))
    {
      return _mapping;
    }
    
    return super.getMapping(strName);
  }
  public List<Mapping> getMappingList()
  {
    // This is a live view that re-reads the delegate list on each call, so later delegate changes
    // show through.
    return new AbstractList<Mapping>()
    {
      public Mapping get(int index)
      {
        List<Mapping> list = getSimpleMappingList();
        // The extra index just past the simple mappings returns the aggregate mapping; e.g. with 3
        // simple mappings, index 3 is the aggregate.
        if(index == list.size())
        {
          return _mapping;
        }
        return list.get(index);
      }
      public int size()
      {
        return getSimpleMappingList().size() + 1;
      }
    };
  }
  public List<Mapping> getSimpleMappingList()
  {
    return getDelegate().getMappingList();
  }
  
  public DbUnmarshaller getUnmarshaller()
  {
    // unmarshall simple values first
    ChainedDbUnmarshaller um = new ChainedDbUnmarshaller();
    // The delegate's unmarshaller is added before the aggregate one, so simple values are
    // unmarshalled first.
    um.add(super.getUnmarshaller());
    um.add(new AggregateUnmarshaller(_mapping));
    return um;
  }
  public DbUnmarshaller getUnmarshaller(String tableAlias)
  {
    ChainedDbUnmarshaller um = new ChainedDbUnmarshaller();
    um.add(super.getUnmarshaller(tableAlias));
    um.add(new AggregateUnmarshaller(_mapping, tableAlias));
    return um;
  }
}
