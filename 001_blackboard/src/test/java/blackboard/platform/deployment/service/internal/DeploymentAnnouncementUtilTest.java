package blackboard.platform.deployment.service.internal;

import static org.junit.Assert.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Instrument;
import blackboard.platform.deployment.service.InstrumentManager;
import blackboard.test.PlatformTestSupport;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A deployment of the survey instrument type ("Caliper") announced in a course: the announcement's
 * subject and text are resolved with the response of the course (ResponseManager) and link to the
 * submission page of the deployed instrument, for the deployment and course (DeploymentUrlManager).
 */
public class DeploymentAnnouncementUtilTest
{
  /** The instruments of the survey module: each is taken at /webapps/survey/take.jsp. */
  public static class Surveys implements InstrumentManager
  {
    @Override
    public String getInstrumentType()
    {
      return "Caliper";
    }

    @Override
    public Instrument loadByInstrumentKey(String instrumentKey, Connection con)
    {
      // Each instrument is a proxy of DeployableInstrument that answers getSubmissionPath and
      // returns null from every other method.
      return (Instrument) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DeployableInstrument.class },
          (proxy, method, args) -> "getSubmissionPath".equals(method.getName()) ? "/webapps/survey/take.jsp" : null);
    }
  }

  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_deployment");
    String xml = "<definition namespace=\"test\"><extension id=\"surveys\" point=\"blackboard.platform.instrumentManager\""
                 + " class=\"" + Surveys.class.getName() + "\"/></definition>";
    // Registering Surveys at the instrumentManager extension point lets the "Caliper" type resolve
    // to it.
    PlatformTestSupport.registerExtensions(xml);
  }

  @Test
  public void courseAnnouncementIsResolvedWithTheResponseOfTheCourse() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("DEPLOY-101", "Deployments");
    Course other = PlatformTestSupport.storeCourse("DEPLOY-102", "Other");

    // The key is taken from the sequence first, so the deployment row, its responses and the
    // Deployment's Id all share it.
    int deploymentPk = JdbcQueryHelper.get("select nextval('deployment_seq')").getFirstInt(0);
    JdbcQueryHelper.get("insert into deployment (pk1, name, instrument_type, course_announcement_ind) values (?, ?, ?, 'Y')")
        .setInt(1, deploymentPk).setString(2, "Course survey").setString(3, "Caliper").executeUpdate();
    // The other course's response is inserted first; the announcement must still take "Spring
    // term", the title of its own course's response.
    response(deploymentPk, other, "Other course");
    response(deploymentPk, course, "Spring term");

    Deployment deployment = new Deployment();
    deployment.setId(Id.generateId(Deployment.DATA_TYPE, deploymentPk));
    deployment.setName("Course survey");
    deployment.setInstrumentType("Caliper");
    deployment.setIsCourseAnnouncement(true);
    // Each @X@...@X@ token is replaced in both the subject and the text.
    deployment.setCourseAnnouncementSubject("Survey: @X@response.ownerTitle@X@");
    deployment.setCourseAnnouncement(new FormattedText("Please answer @X@instrument.link@X@ for @X@response.ownerTitle@X@.",
                                                       FormattedText.Type.HTML));
    DeploymentAnnouncementUtil.deployToAnnouncements(deployment, Collections.singletonList(course), null);

    String announced = JdbcQueryHelper.get("select subject || '|' || announcement from announcements where crsmain_pk1 = ?")
        .setId(1, course.getId()).getFirstString(null);
    String link = "/webapps/survey/take.jsp?deploymentId=" + deployment.getId().toExternalString() + "&course_id="
                  + course.getId().toExternalString();
    // The host in front of the link is left open as http[^"]*; the path and query are quoted, so
    // their '?' and '.' match literally.
    assertTrue(announced, announced.matches("Survey: Spring term\\|Please answer <a href=\"http[^\"]*"
                                            + java.util.regex.Pattern.quote(link) + "\">[^<]*</a> for Spring term\\."));
  }

  /**
   * Inserts a NotStarted response of the deployment for the course, carrying the given owner
   * title.
   */
  private static void response(int deploymentPk, Course course, String ownerTitle)
  {
    JdbcQueryHelper.get("insert into response (pk1, deployment_pk1, crsmain_pk1, owner_title, status) "
                        + "values (nextval('response_seq'), ?, ?, ?, 'NotStarted')")
        .setInt(1, deploymentPk).setId(2, course.getId()).setString(3, ownerTitle).executeUpdate();
  }
}
