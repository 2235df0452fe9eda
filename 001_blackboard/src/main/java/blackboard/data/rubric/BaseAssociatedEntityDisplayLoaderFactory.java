/*
 * Base for loader factories: it gives subclasses a protected list of supported data types, created
 * empty for each instance, and a getLoader that returns null whatever the arguments.
 */
package blackboard.data.rubric;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAssociatedEntityDisplayLoaderFactory implements
    AssociatedEntityDisplayLoaderFactory {

  protected List<DataType> _supportedDataTypes;
  
  public BaseAssociatedEntityDisplayLoaderFactory() {
    _supportedDataTypes = new ArrayList<DataType>();
  }
 
   
  public AssociatedEntityDisplayLoader getLoader(DataType dataType, Id associationId) throws Exception {

    return null;
  }

  
}
