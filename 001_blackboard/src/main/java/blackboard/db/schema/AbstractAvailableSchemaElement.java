package blackboard.db.schema;

/**
 * A schema element that belongs to the tables of the schema (tables and their parts).
 */
public abstract class AbstractAvailableSchemaElement extends AbstractSchemaElement
{
}
