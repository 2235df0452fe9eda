package blackboard.admin.snapshot.serialize.integration;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Membership;
import blackboard.admin.data.user.Person;

import org.dom4j.Element;

/**
 * Base interface for LMSSnapshot reader-unmarshaller extension implementation model
 * <p>
 * <p>
 * The SnapshotReader interface defines method contract for the marshaller-unmarshaller
 * extension model to transform the specified LMS XML node instances from originating LMS
 * source constructs to internal Enterprise Object data.
 * <p>
 * 
 */
public interface SnapshotReader
{

  /*
   *  This method is intended to vet the Document root node to
   *  determine if it is compatible with this SnapshotReader
   *  extension implementation.
   * 
   *  @param node the root node of the SAX tree.
   *  @return true if the reader is compatible
   */
  boolean isSupported(Element node);

  /**
   * Transform LMS <person> node to Bb Person
   *
   * @param node Element representing the <person> instance node
   * @return the marshalled bean instance
   */
  Person unmarshallPersonNode(Element node);

  /**
   * Transform LMS <group> node to Bb CourseSite
   *
   * @param node Element representing the <group> instance node
   * @return the marshaled bean instance
   */
  CourseSite unmarshallGroupNode(Element node);

  /**
   * Transform LMS <member> node to a Membership.
   *
   * @param node Element representing the <member> instance node
   * @return the marshaled bean instance
   */
  Membership unmarshallMembershipNode(Element node);

  /**
   * Transform extension-specific nodes into term and cross-list
   * relationship data.<br>
   * This stage runs in a pre-processing pass over the nodes named by
   * getXListHandles, before standard import queue processing ensues.<br>
   *
   * @param node
   *          Element representing elements of the XList node instance
   *          which are intended to be processed
   */
  void unmarshallXListNode(Element node);

  /**
   * Returns an array of String identifiers representing xml nodes
   * for which this SnapshotReader implementation is prepared
   * to handle related xlist processing.
   * <p>
   * These handles will be matched for processing while parsing
   * is in the xlist pre-processing pass of the LMSSnapshotParser.
   * 
   * @return array of XML node paths relative to root
   */
  String[] getXListHandles();

  /**
   * Method identifies the snapshot type so that import processors can perform
   * required differentiated processing.
   * 
   * @return a characteristic name literal for the service identification
   */
  String getLMSType();

}
