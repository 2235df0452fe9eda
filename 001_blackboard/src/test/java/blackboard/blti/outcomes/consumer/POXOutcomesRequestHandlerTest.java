package blackboard.blti.outcomes.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.impl.OAuthSecurityProfileArgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Outcomes requests as a tool sends them to the grade callback.
 */
public class POXOutcomesRequestHandlerTest
{
  private static final String URL = "http://localhost/webapps/blackboard/outcomes";

  private final List<Double> _scores = new ArrayList<Double>();

  @Test
  public void signedRequestIsAcceptedOnce() throws Exception
  {
    String body = "<imsx_POXEnvelopeRequest xmlns=\"http://www.imsglobal.org/services/ltiv1p1/xsd/imsoms_v1p0\">"
                  + "<imsx_POXHeader><imsx_POXRequestHeaderInfo><imsx_messageIdentifier>1</imsx_messageIdentifier>"
                  + "</imsx_POXRequestHeaderInfo></imsx_POXHeader><imsx_POXBody><replaceResultRequest><resultRecord>"
                  + "<sourcedGUID><sourcedId>s1</sourcedId></sourcedGUID><result><resultScore><textString>0.5</textString>"
                  + "</resultScore></result></resultRecord></replaceResultRequest></imsx_POXBody></imsx_POXEnvelopeRequest>";
    Map<String, String> params = new TreeMap<String, String>();
    params.put("oauth_consumer_key", "key");
    params.put("oauth_signature_method", "HMAC-SHA1");
    params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
    params.put("oauth_nonce", "n1");
    params.put("oauth_version", "1.0");
    params.put("oauth_body_hash", Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-1").digest(body.getBytes(StandardCharsets.UTF_8))));
    params.put("oauth_signature", ProxyToolUtil.sign(new OAuthSecurityProfileArgs("POST", URL, "key", "secret"), params));
    StringBuilder auth = new StringBuilder("OAuth ");
    for (Map.Entry<String, String> e : params.entrySet())
    {
      auth.append(e.getKey()).append("=\"").append(URLEncoder.encode(e.getValue(), "UTF-8")).append("\",");
    }

    assertTrue(send(body, auth.toString()).contains("<imsx_codeMajor>success</imsx_codeMajor>"));
    assertTrue(send(body, auth.toString()).contains("<imsx_codeMajor>failure</imsx_codeMajor>"));
    assertEquals(1, _scores.size());
  }

  private String send(String body, final String auth) throws Exception
  {
    final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
          switch (method.getName())
          {
            case "getHeader": return "Authorization".equals(args[0]) ? auth : null;
            case "getMethod": return "POST";
            case "getRequestURL": return new StringBuffer(URL);
            case "getInputStream": return new ServletInputStream()
            {
              public int read() { return in.read(); }
              public boolean isFinished() { return in.available() == 0; }
              public boolean isReady() { return true; }
              public void setReadListener(ReadListener l) { }
            };
            default: return null;
          }
        });
    HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
          return "getOutputStream".equals(method.getName()) ? new ServletOutputStream()
          {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
          } : null;
        });
    new POXOutcomesRequestHandler(req, res)
    {
      protected void validateSourcedId() { }
      protected String[] getKeySecret() { return new String[] { "key", "secret" }; }
      protected void clearGrade() { }
      protected Double getScore() { return null; }
      protected void setScore(double newScore) { _scores.add(newScore); }
      protected void logException(Exception e) { }
    }.handleRequest();
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
