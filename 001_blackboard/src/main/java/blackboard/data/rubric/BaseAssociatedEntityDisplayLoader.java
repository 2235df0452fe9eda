/*
 * Holds display data for a rubric's associated entity in plain settable fields. Each field is
 * seeded with localized placeholder text, so a loader nobody configures still shows something.
 */
package blackboard.data.rubric;

import blackboard.platform.intl.BundleManagerFactory;

public class BaseAssociatedEntityDisplayLoader implements
    AssociatedEntityDisplayLoader {
  
  /**
   * Both placeholder strings are read from the rubrics bundle once, when the class is initialized,
   * and every instance shares them.
   */
  private static final String DUMMY_NAME = BundleManagerFactory.getInstance().getBundle("rubrics").getString("rubric.association.dummy.name");
  private static final String DUMMY_MESSAGE = BundleManagerFactory.getInstance().getBundle("rubrics").getString("rubric.association.dummy.message");

  private String _editUrl;
  /**
   * The name starts as the dummy name, while the constructor sets the other three text fields to
   * the dummy message.
   */
  private String _name = DUMMY_NAME;
  private String _pointsPossible;
  private String _typeName;
  
  public BaseAssociatedEntityDisplayLoader() 
  {
    _editUrl = DUMMY_MESSAGE;
    _pointsPossible = DUMMY_MESSAGE;
    _typeName = DUMMY_MESSAGE;
  }
  
  public String getEditUrl() {
    return _editUrl;
  }

  public String getName() {
    return _name;
  }

  public String getPointsPossible() {
    return _pointsPossible;
  }

  public String getTypeName() {
    return _typeName;
  }

  public void setEditUrl(String editUrl) {
    _editUrl = editUrl;
  }

  public void setName(String name) {
    _name = name;
  }

  public void setPointsPossible(String pointsPossible) {
    _pointsPossible = pointsPossible;
  }

  public void setTypeName(String typeName) {
    _typeName = typeName;
  }

  
  /**
   * The body is empty, so this class does nothing with the points passed in.
   */
  public void pushPointsToEntity(String newPoints) throws Exception {

  }
  
  /**
   * Returns true for every instance of this class.
   */
  public boolean allowsViewingEvaluations() {
    return true;
  }
}
