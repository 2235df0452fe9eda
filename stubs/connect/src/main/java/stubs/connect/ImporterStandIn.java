package stubs.connect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside Connect contact importer: an HTTP server on this machine (the JDK's
 * com.sun.net.httpserver) that takes the multipart import request of the platform's full synchronization (fields
 * fNTIUser, fNTIPass and the CSV file fFile), checks user and password against its own settings and answers with the
 * success text or the invalid-login text. It records the rows of every accepted import file, each as a map from the
 * CSV header's column names to the row's values, and prints them.
 * <p>
 * Run on its own: <code>java -cp stubs/connect/target/classes stubs.connect.ImporterStandIn</code> (settings in
 * connect-standins.properties: importer.port, importer.user, importer.password, importer.success.msg,
 * importer.invalid.login.msg; a JVM property of the same name wins).
 */
public class ImporterStandIn
{
  private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

  private final HttpServer _server;
  private final String _user;
  private final String _password;
  private final List<Map<String, String>> _received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

  private ImporterStandIn(int port, String user, String password) throws IOException
  {
    _user = user;
    _password = password;
    _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    _server.createContext("/", this::handle);
  }

  /**
   * Starts the importer on the port (0: a free one) accepting the user and password.
   */
  public static ImporterStandIn start(int port, String user, String password) throws IOException
  {
    ImporterStandIn importer = new ImporterStandIn(port, user, password);
    importer._server.start();
    return importer;
  }

  public static void main(String[] args) throws IOException
  {
    ImporterStandIn importer = start(Integer.parseInt(StandInSettings.get("importer.port")),
                                     StandInSettings.get("importer.user"), StandInSettings.get("importer.password"));
    System.out.println("Connect importer stand-in on http://localhost:" + importer.getPort() + "/");
  }

  public int getPort()
  {
    return _server.getAddress().getPort();
  }

  /**
   * @return the rows of the accepted import files, in the order received
   */
  public List<Map<String, String>> getReceivedRows()
  {
    return new ArrayList<Map<String, String>>(_received);
  }

  public void stop()
  {
    _server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    Map<String, String> fields = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
    String answer;
    if (_user.equals(fields.get("fNTIUser")) && _password.equals(fields.get("fNTIPass")))
    {
      List<Map<String, String>> rows = parseCsv(fields.getOrDefault("fFile", ""));
      _received.addAll(rows);
      for (Map<String, String> row : rows)
      {
        System.out.println("Connect importer stand-in received " + row);
      }
      answer = StandInSettings.get("importer.success.msg");
    }
    else
    {
      System.out.println("Connect importer stand-in refused the login of " + fields.get("fNTIUser"));
      answer = StandInSettings.get("importer.invalid.login.msg");
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  /**
   * The form fields of a multipart body, by name; a part is the text between two delimiter lines (two dashes and
   * the boundary), its headers separated from its value by a blank line.
   */
  private static Map<String, String> parseMultipart(String body, String boundary)
  {
    Map<String, String> fields = new HashMap<String, String>();
    for (String part : body.split(Pattern.quote("--" + boundary)))
    {
      int valueStart = part.indexOf("\r\n\r\n");
      Matcher name = FIELD_NAME.matcher(part);
      if (valueStart >= 0 && name.find() && name.start() < valueStart)
      {
        String value = part.substring(valueStart + 4);
        fields.put(name.group(1), value.replaceAll("(\r\n)*(--)?$", ""));
      }
    }
    return fields;
  }

  private static List<Map<String, String>> parseCsv(String file)
  {
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    String[] lines = file.replace("\uFEFF", "").split("\r\n");
    List<String> header = splitCsvLine(lines[0]);
    for (int i = 1; i < lines.length; i++)
    {
      if (lines[i].isEmpty())
      {
        continue;
      }
      List<String> values = splitCsvLine(lines[i]);
      Map<String, String> row = new LinkedHashMap<String, String>();
      for (int c = 0; c < header.size() && c < values.size(); c++)
      {
        row.put(header.get(c), values.get(c));
      }
      rows.add(row);
    }
    return rows;
  }

  /** Splits a CSV line at commas outside double quotes; "" inside quotes is one quote. */
  private static List<String> splitCsvLine(String line)
  {
    List<String> values = new ArrayList<String>();
    StringBuilder value = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++)
    {
      char ch = line.charAt(i);
      if (ch == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
      {
        value.append('"');
        i++;
      }
      else if (ch == '"')
      {
        quoted = !quoted;
      }
      else if (ch == ',' && !quoted)
      {
        values.add(value.toString());
        value.setLength(0);
      }
      else
      {
        value.append(ch);
      }
    }
    values.add(value.toString());
    return values;
  }
}
