/*
 * Keeps a database view over an extensible entity's base table and its extension table in step
 * with attribute changes. The constructor resolves the entity's registry record once, and each
 * callback (create, remove and rollback of a create) rebuilds the view in the same way through
 * refreshView. On SQL Server the existing view is refreshed with sp_refreshview. On other
 * databases the view is recreated as a join of the two tables. For an entity that is not
 * extensible, every callback does nothing.
 */
package blackboard.caliper.persist.metadata.service.impl;

import blackboard.db.BbDatabase;
import blackboard.db.schema.DbSchema;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.service.AttributeModificationHandler;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.persist.metadata.service.FatalRollbackException;

import java.sql.SQLException;
import java.util.ArrayList;

public class CustomObjectViewHandler implements AttributeModificationHandler {

  private final AttributeDefinition _def;
  /**
   * Registry record for the definition's entity data type; refreshView reads its extensibility
   * flag, table name, extension prefix and extension key column from it.
   */
  private final EntityTypeRegistry.EntityRecord _record;

  public CustomObjectViewHandler(AttributeDefinition def) {
    _def = def;
    _record = EntityTypeRegistryFactory.getInstance().getEntry(_def.getEntityDataType());
  }

  private void refreshView() throws SQLException {
    if (_record.isExtensible()) {
      // Both names come from the same prefix: for prefix "foo" the view is "foo_vw" and the joined
      // extension table is "foo_ext".
      String viewName = _record.getExtensionTablePrefix() + "_vw";
      DbSchema schema = BbDatabase.getDefaultInstance().getSchema();
      try {
        if (schema.isSqlServer()) {
          ArrayList<String> inNames = new ArrayList<String>(1);
          ArrayList<String> inValues = new ArrayList<String>(1);
          ArrayList<String> outNames = new ArrayList<String>(0);
          inNames.add("viewname");
          inValues.add(viewName);

          schema.executeStoredProcedure("sp_refreshview", inNames, inValues,
              outNames);
        } else {
          // The left outer join keeps base rows that have no extension row, with their extension
          // columns null; base pk1 is matched to the extension table's key column.
          String temp = "create or replace view %s as "
              + "  select e.*, x.* from %s e "
              + "   left outer join %s_ext x on e.pk1 = x.%s";
          String sql = String.format(temp, viewName, _record.getTableName(),
              _record.getExtensionTablePrefix(), _record.getExtensionTablePK());
          schema.executeSQL(sql);
        }
      } finally {
        // The schema is closed even when the procedure or statement throws, and the SQLException
        // still reaches the caller.
        schema.close();
      }
    }
  }

  public void handleRemove() throws Exception {
    refreshView();
  }

  public void handleCreate() throws Exception {
    refreshView();
  }

  /**
   * Only FatalRollbackException may leave this method, so a SQLException from rebuilding the view
   * is wrapped in it.
   */
  public void rollbackCreate() throws FatalRollbackException {
    try {
      refreshView();
    } catch (SQLException err) {
      throw new FatalRollbackException(err);
    }
  }

}
