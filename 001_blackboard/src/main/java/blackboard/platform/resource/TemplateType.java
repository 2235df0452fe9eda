/*
 * Enumerates the two template kinds, HTML and CSS.
 */
package blackboard.platform.resource;

public enum TemplateType
{
  HTML, CSS
}
