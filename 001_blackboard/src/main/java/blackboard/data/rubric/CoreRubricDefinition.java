/*
 * Empty interface; implementing it adds a type but requires no methods.
 */
package blackboard.data.rubric;

public interface CoreRubricDefinition {

}
