package blackboard.data.rubric;

import blackboard.data.Identifiable;
import blackboard.persist.DataType;

/* Builds the DataType of an Identifiable class by instantiating it from its class name.
 */
public class DataTypeFactory {


  /**
   * Requires a public no-argument constructor; a bad name, a failed construction or a
   * non-Identifiable class all throw RuntimeException.
   */
  public static DataType getDataType (String className) {
    DataType dataType = null;
    try {
      Identifiable identifiableObject = (Identifiable)Class.forName(className).newInstance();
      dataType = identifiableObject.getDataType();
    }
    catch (Exception e) {
      //invalid input class name or it's not an Identifiable object.
      throw new RuntimeException("Invalid className: " + className + " passed to getDataType. ", e);
    }
    return dataType;
  }
}
