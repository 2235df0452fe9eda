package blackboard.platform.gate;

/**
 * A simple class that allows the Tool declare if it will contain activity information. By default,
 * tools are considered to not contain activity information.
 * 
 */
public class ToolActivityProfile {
   /**
    * Final; set only in the constructor.
    */
   private final boolean _providesActivityData;

   /**
    * Constructor allowing the dev to specify that the tool either provides activity information or
    * not.
    * 
    * If the tool does not provide activity information, the tool will NOT be indexed by the search
    * framework for activity. If the tool DOES provide activity information, searching is done on
    * per-tool basis.
    * 
    * Assuming that this class is constructed, only the presence of activity should prevent the
    * material from being indexed.
    */
   public ToolActivityProfile(boolean providesActivityData) {
      _providesActivityData = providesActivityData;
   }

   /**
    * @return true of the tool provides activity information.
    */
   public boolean getProvidesActivityInfo() {
      return _providesActivityData;
   }
}
