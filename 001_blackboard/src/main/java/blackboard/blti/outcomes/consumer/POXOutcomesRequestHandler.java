package blackboard.blti.outcomes.consumer;

import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.impl.OAuthSecurityProfileArgs;
import blackboard.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers an LTI 1.1 Basic Outcomes request (IMS POX XML): reads, replaces or deletes the result
 * named by its sourcedId after checking the request's OAuth signature and body hash. Subclasses
 * resolve the sourcedId and do the grade work.
 */
public abstract class POXOutcomesRequestHandler
{
  private static final String POX_NS = "http://www.imsglobal.org/services/ltiv1p1/xsd/imsoms_v1p0";
  /** Seconds an OAuth timestamp may be off; the nonces used within that time are kept to refuse replays. */
  private static final long MAX_TIMESTAMP_AGE = 5 * 60;
  private static final Map<String, Long> NONCES = new ConcurrentHashMap<String, Long>();

  protected final HttpServletRequest _request;
  protected final HttpServletResponse _response;
  private String _sourcedId;

  public POXOutcomesRequestHandler(HttpServletRequest req, HttpServletResponse res)
  {
    _request = req;
    _response = res;
  }

  /**
   * The sourcedId of the request being handled.
   */
  protected String getSourcedId()
  {
    return _sourcedId;
  }

  /**
   * Checks the sourcedId; called before any other step.
   */
  protected abstract void validateSourcedId() throws NotValidSourcedIdException;

  /**
   * The OAuth consumer key and secret the tool signs with.
   */
  protected abstract String[] getKeySecret() throws NotValidSourcedIdException;

  protected abstract void clearGrade();

  /**
   * The score between 0 and 1; null when there is none.
   */
  protected abstract Double getScore();

  /**
   * Stores a score between 0 and 1.
   */
  protected abstract void setScore(double newScore);

  protected abstract void logException(Exception e);

  /**
   * Reads the request, runs the operation and writes the POX response.
   */
  public void handleRequest() throws IOException
  {
    byte[] body = readBody(_request.getInputStream());
    String messageId = "";
    String operation = "unknown";
    String codeMajor = "failure";
    String description;
    String scoreText = null;
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
      messageId = text(doc, "imsx_messageIdentifier");
      Element opElement = firstElement(doc.getElementsByTagNameNS(POX_NS, "imsx_POXBody").item(0));
      operation = (opElement == null) ? "unknown" : opElement.getLocalName();
      _sourcedId = text(doc, "sourcedId");

      validateSourcedId();
      String[] keySecret = getKeySecret();
      verifySignature(keySecret[0], keySecret[1], body);

      if ("readResultRequest".equals(operation))
      {
        Double score = getScore();
        scoreText = (score == null) ? "" : score.toString();
        description = "Result read";
      }
      else if ("replaceResultRequest".equals(operation))
      {
        double score = Double.parseDouble(text(doc, "textString").trim());
        if (score < 0d || score > 1d)
        {
          throw new IllegalArgumentException("Score out of range: " + score);
        }
        setScore(score);
        description = "Score set to " + score;
      }
      else if ("deleteResultRequest".equals(operation))
      {
        clearGrade();
        description = "Result deleted";
      }
      else
      {
        codeMajor = "unsupported";
        throw new UnsupportedOperationException(operation);
      }
      codeMajor = "success";
    }
    catch (Exception e)
    {
      logException(e);
      description = e.getMessage();
    }
    writeResponse(messageId, operation, codeMajor, description, scoreText);
  }

  private void verifySignature(String key, String secret, byte[] body) throws Exception
  {
    Map<String, String> params = new HashMap<String, String>();
    String auth = _request.getHeader("Authorization");
    if (auth == null || !auth.startsWith("OAuth "))
    {
      throw new SecurityException("Request is not OAuth signed");
    }
    for (String part : auth.substring(6).split(","))
    {
      int eq = part.indexOf('=');
      if (eq > 0)
      {
        String name = part.substring(0, eq).trim();
        String value = URLDecoder.decode(part.substring(eq + 1).trim().replace("\"", ""), "UTF-8");
        if (!"realm".equals(name))
        {
          params.put(name, value);
        }
      }
    }
    String bodyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body));
    if (!key.equals(params.get("oauth_consumer_key")) || !bodyHash.equals(params.get("oauth_body_hash")))
    {
      throw new SecurityException("OAuth consumer key or body hash does not match");
    }
    OAuthSecurityProfileArgs args = new OAuthSecurityProfileArgs(_request.getMethod(),
        _request.getRequestURL().toString(), key, secret);
    if (!ProxyToolUtil.sign(args, params).equals(params.get("oauth_signature")))
    {
      throw new SecurityException("OAuth signature does not match");
    }
    long timestamp = Long.parseLong(params.get("oauth_timestamp"));
    long now = System.currentTimeMillis() / 1000;
    NONCES.values().removeIf(t -> t < now - MAX_TIMESTAMP_AGE);
    if (Math.abs(now - timestamp) > MAX_TIMESTAMP_AGE
        || NONCES.putIfAbsent(key + "&" + timestamp + "&" + params.get("oauth_nonce"), timestamp) != null)
    {
      throw new SecurityException("OAuth timestamp is out of range or nonce was used before");
    }
  }

  private void writeResponse(String messageId, String operation, String codeMajor, String description, String score)
      throws IOException
  {
    String responseName = operation.endsWith("Request")
        ? operation.substring(0, operation.length() - "Request".length()) + "Response" : operation;
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    xml.append("<imsx_POXEnvelopeResponse xmlns=\"").append(POX_NS).append("\"><imsx_POXHeader>")
        .append("<imsx_POXResponseHeaderInfo><imsx_version>V1.0</imsx_version><imsx_messageIdentifier>")
        .append(System.currentTimeMillis()).append("</imsx_messageIdentifier><imsx_statusInfo><imsx_codeMajor>")
        .append(codeMajor).append("</imsx_codeMajor><imsx_severity>status</imsx_severity><imsx_description>")
        .append(escape(description)).append("</imsx_description><imsx_messageRefIdentifier>").append(escape(messageId))
        .append("</imsx_messageRefIdentifier><imsx_operationRefIdentifier>").append(escape(operation))
        .append("</imsx_operationRefIdentifier></imsx_statusInfo></imsx_POXResponseHeaderInfo></imsx_POXHeader>")
        .append("<imsx_POXBody><").append(responseName).append('>');
    if (score != null)
    {
      xml.append("<result><resultScore><language>en</language><textString>").append(score)
          .append("</textString></resultScore></result>");
    }
    xml.append("</").append(responseName).append("></imsx_POXBody></imsx_POXEnvelopeResponse>");
    _response.setContentType("application/xml; charset=UTF-8");
    _response.getOutputStream().write(xml.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] readBody(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    IOUtil.writeInputStreamToOutputStream(in, out, 4096);
    return out.toByteArray();
  }

  private static String text(Document doc, String localName)
  {
    Node n = doc.getElementsByTagNameNS(POX_NS, localName).item(0);
    return (n == null) ? "" : n.getTextContent();
  }

  private static Element firstElement(Node parent)
  {
    for (Node n = (parent == null) ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
      {
        return (Element) n;
      }
    }
    return null;
  }

  private static String escape(String s)
  {
    return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
