package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A unique constraint parsed from a unique-constraint element and tied to its table definition.
 */
public class UniqueConstraint extends Constraint
{
    protected static final String XML_UNIQUE_CONSTRAINT = "unique-constraint";
    private static final String XML_COLUMN_NAME = "name";
    private static final String XML_NAME = "name";
    


    @Override
    public String getElementName()
    {
        return XML_UNIQUE_CONSTRAINT;
    }

    /**
     * Parse the "unique-constraint" element
     * 
     * @param element the unique-constraint element
     * @param tableDef the parent table which contains this element
     * @return new unique constraint
     */
    protected static UniqueConstraint parse(Element element, TableDefinition tableDef)
    {
        String constName = element.getAttribute(XML_NAME);
        // An empty name attribute marks the name as generated. That flag is taken before any
        // defaults-table renaming.
        boolean isNameGenerated = StringUtil.isEmpty(constName);
        List<ColumnReference> columnRefs = ColumnReference.parse(element, "columnref", XML_COLUMN_NAME);
       
        // Translate from the real table name to the "_def" table name.
        if (tableDef.isDefaultsTable())
        {
            // A defaults table constraint can't have the same name as the real table or they will
            // clash.
            constName = tableDef.getDefaultsTableName(constName);
        }

        // The table name is taken from tableDef, so a defaults table's constraint points at the
        // defaults table, not the parent.
        UniqueConstraint uqConst = new UniqueConstraint(constName, tableDef.getTableName(), columnRefs, isNameGenerated);
        uqConst.setAvailability(parseTypes(element));
        uqConst.setComment(element);

        return uqConst;
    }

    /**
     * @param constraintName
     * @param tableName
     * @param columnRefs
     * @param isNameGenerated
     */
    public UniqueConstraint(String constraintName, String tableName, List<ColumnReference> columnRefs, boolean isNameGenerated)
    {
        super(constraintName, tableName, columnRefs, isNameGenerated);
    }

    @Override
    protected void doAttachToTableDefinition(TableDefinition tableDef)
    {
        // Appends to the table's live list with no duplicate check, so attaching twice adds it
        // twice.
        tableDef.getUniqueConstraints().add(this);

    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("UniqueConstraint [");
        sb.append("constraintName=").append(_constraintName);
        sb.append(", columnRefs=").append(_columnRefs);
        sb.append("]");
        return sb.toString();
    }

}
