package blackboard.platform.gate;

import java.net.URI;

/**
 * Represents a profile for an overview module, or the metadata associated with
 * the module.
 * 
 * 
 */
public class OverviewModuleProfile {
   /**
    * All three fields are final and set once; the class has no getter for the icon.
    */
   protected final String _identifier;
   protected final String _title;
   protected final URI _icon;

   /**
    * Creates an instance of an OverviewModuleProfile for describing a OverviewModule.
    * 
    * @param identifier a unique identifier for the module.
    * @param title a distplay name for the module, suitable for display in a
    *        title bar.
    * @param icon the URI to the 16x16 icon for this module (where applicable).
    */
   public OverviewModuleProfile(String identifier, String title, URI icon) {
      _identifier = identifier;
      _title = title;
      _icon = icon;
   }

   /**
    * Returns the id for the module, which is defined along with the 
    * ModuleProfile.
    * 
    * @return module id
    */
   public String getIdentifier() {
      return _identifier;
   }

   /**
    * Returns the title for the module, which is defined along with the
    * ModuleProfile.
    *
    * @return module title
    */
   public String getTitle() {
      return _title;
   }

   /**
    * ModulePosition provides a way for a module definition to specify the row and column
    * where the module should appear in the overall layout.
    */
   public static class ModulePosition {
      private final int _column;
      private final int _row;

      public ModulePosition(int column, int row) {
         _column = column;
         _row = row;
      }

      public int getColumn() {
         return _column;
      }

      public int getRow() {
         return _row;
      }
   }
}
