package com.bridelin.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridelin.installer.application.InstallAndBootTest;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Installs the server into fresh databases, starts it behind its licence check with the web
 * application in a container, and works with documents through the servlet that web.xml maps to
 * the root, as a WebDAV client does.
 */
public class WebdavBehindLicenceTest
{
    private static final String GLOBAL = "bridelin_webdav";
    private static final String DOCS = GLOBAL + "_docs";

    private final HttpClient m_client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private String m_base;

    private HttpResponse<byte[]> send(String p_method, String p_path, String p_body, String... p_headers) throws Exception
    {
        HttpRequest.Builder l_request = HttpRequest.newBuilder(URI.create(m_base + p_path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("tester:secret12".getBytes(StandardCharsets.UTF_8)))
            .method(p_method, p_body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(p_body));
        for (int i = 0; i < p_headers.length; i += 2)
            l_request.header(p_headers[i], p_headers[i + 1]);
        return m_client.send(l_request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String text(HttpResponse<byte[]> p_response)
    {
        return p_response.statusCode() + " " + new String(p_response.body(), StandardCharsets.UTF_8);
    }

    @Test
    public void caselessSearchFindsAValueOfACaseInsensitiveProperty() throws Exception
    {
        try
        {
            m_base = InstallAndBootTest.serve(GLOBAL, DOCS, new StringBuffer());
            assertEquals(201, send("PUT", "/docs/red.txt", "text\n", "Content-Type", "text/plain").statusCode());
            // LastSearch is one of the installed definitions that are not case sensitive
            HttpResponse<byte[]> l_res = send("PROPPATCH", "/docs/red.txt", "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:X=\"http://www.bridelin.com/namespaces/custom/\">"
                + "<D:set><D:prop><X:LastSearch>Red</X:LastSearch></D:prop></D:set></D:propertyupdate>", "Content-Type", "text/xml");
            assertEquals(text(l_res), 207, l_res.statusCode());
            String l_search = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D=\"DAV:\" xmlns:X=\"http://www.bridelin.com/namespaces/custom/\">"
                + "<D:basicsearch><D:select><D:prop><D:displayname/></D:prop></D:select>"
                + "<D:from><D:scope><D:href>" + m_base + "/docs</D:href><D:depth>infinity</D:depth></D:scope></D:from>"
                + "<D:where><D:eq caseless=\"yes\"><D:prop><X:LastSearch/></D:prop><D:literal>red</D:literal></D:eq></D:where></D:basicsearch></D:searchrequest>";
            l_res = send("SEARCH", "/docs", l_search, "Content-Type", "text/xml");
            assertEquals(text(l_res), 207, l_res.statusCode());
            assertTrue(text(l_res), text(l_res).contains("/docs/red.txt</D:href>"));
        }
        finally
        {
            InstallAndBootTest.stopServed();
        }
    }

    @Test
    public void documentsAreStoredListedCopiedMovedLockedDeletedAndFound() throws Exception
    {
        StringBuffer l_log = new StringBuffer();
        try
        {
            m_base = InstallAndBootTest.serve(GLOBAL, DOCS, l_log);
            HttpResponse<byte[]> l_res = send("PROPFIND", "/docs", null, "Depth", "0");
            assertEquals(text(l_res), 207, l_res.statusCode());
            assertEquals(201, send("MKCOL", "/docs/sub", null).statusCode());
            String l_content = "A note about the zebrafish in the lab.\n";
            assertEquals(201, send("PUT", "/docs/sub/a.txt", l_content, "Content-Type", "text/plain").statusCode());
            assertEquals(201, send("PUT", "/docs/sub/b.txt", "second file\n", "Content-Type", "text/plain").statusCode());
            l_res = send("PROPFIND", "/docs/sub", null, "Depth", "1");
            assertEquals(text(l_res), 207, l_res.statusCode());
            assertTrue(text(l_res), text(l_res).contains("/docs/sub/a.txt</D:href>") && text(l_res).contains("/docs/sub/b.txt</D:href>"));
            l_res = send("GET", "/docs/sub/a.txt", null);
            assertEquals(200, l_res.statusCode());
            assertArrayEquals(l_content.getBytes(StandardCharsets.UTF_8), l_res.body());

            assertEquals(201, send("COPY", "/docs/sub/a.txt", null, "Destination", m_base + "/docs/sub/c.txt").statusCode());
            assertEquals(201, send("MOVE", "/docs/sub/b.txt", null, "Destination", m_base + "/docs/sub/d.txt").statusCode());
            l_res = send("LOCK", "/docs/sub/c.txt", "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
                + "<D:locktype><D:write/></D:locktype><D:owner>tester</D:owner></D:lockinfo>", "Content-Type", "text/xml", "Timeout", "Second-600");
            assertEquals(text(l_res), 200, l_res.statusCode());
            String l_token = l_res.headers().firstValue("Lock-Token").orElse("");
            assertTrue(l_token, l_token.startsWith("<opaquelocktoken:"));
            assertEquals(204, send("UNLOCK", "/docs/sub/c.txt", null, "Lock-Token", l_token).statusCode());
            assertEquals(204, send("DELETE", "/docs/sub/d.txt", null).statusCode());
            assertEquals(404, send("GET", "/docs/sub/d.txt", null).statusCode());

            String l_search = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D=\"DAV:\"><D:basicsearch><D:select><D:prop><D:displayname/></D:prop></D:select>"
                + "<D:from><D:scope><D:href>" + m_base + "/docs</D:href><D:depth>infinity</D:depth></D:scope></D:from>"
                + "<D:where><D:contains>zebrafish</D:contains></D:where></D:basicsearch></D:searchrequest>";
            long l_until = System.currentTimeMillis() + 30000;
            do
            {
                Thread.sleep(500);
                l_res = send("SEARCH", "/docs", l_search, "Content-Type", "text/xml");
                assertEquals(text(l_res), 207, l_res.statusCode());
            }
            while (!text(l_res).contains("/docs/sub/a.txt</D:href>") && System.currentTimeMillis() < l_until);
            assertTrue(text(l_res) + l_log, text(l_res).contains("/docs/sub/a.txt</D:href>"));
            assertTrue(text(l_res), !text(l_res).contains("b.txt"));
        }
        finally
        {
            InstallAndBootTest.stopServed();
        }
    }

    @Test
    public void aQuotaThatIsNotANumberIsAnsweredUnprocessable() throws Exception
    {
        try
        {
            m_base = InstallAndBootTest.serve(GLOBAL, DOCS, new StringBuffer());
            assertEquals(201, send("MKCOL", "/docs/quota", null).statusCode());
            HttpResponse<byte[]> l_res = send("PROPPATCH", "/docs/quota", "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:B=\"http://www.bridelin.com/namespaces/StorageServer\">"
                + "<D:set><D:prop><B:quota>lots</B:quota></D:prop></D:set></D:propertyupdate>", "Content-Type", "text/xml");
            assertEquals(text(l_res), 207, l_res.statusCode());
            assertTrue(text(l_res), text(l_res).contains("422 Unprocessable Entity"));
        }
        finally
        {
            InstallAndBootTest.stopServed();
        }
    }

    @Test
    public void searchOutsideARangeFindsTheValuesOutsideIt() throws Exception
    {
        try
        {
            m_base = InstallAndBootTest.serve(GLOBAL, DOCS, new StringBuffer());
            String[][] l_ranks = { { "low.txt", "1" }, { "mid.txt", "5" }, { "high.txt", "9" } };
            for (String[] l_rank : l_ranks)
            {
                assertEquals(201, send("PUT", "/docs/" + l_rank[0], "text\n", "Content-Type", "text/plain").statusCode());
                HttpResponse<byte[]> l_res = send("PROPPATCH", "/docs/" + l_rank[0], "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:X=\"urn:test\">"
                    + "<D:set><D:prop><X:rank>" + l_rank[1] + "</X:rank></D:prop></D:set></D:propertyupdate>", "Content-Type", "text/xml");
                assertEquals(text(l_res), 207, l_res.statusCode());
            }
            String l_search = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D=\"DAV:\" xmlns:B=\"http://www.bridelin.com/namespaces/StorageServer\" xmlns:X=\"urn:test\">"
                + "<D:basicsearch><D:select><D:prop><D:displayname/></D:prop></D:select>"
                + "<D:from><D:scope><D:href>" + m_base + "/docs</D:href><D:depth>infinity</D:depth></D:scope></D:from>"
                + "<D:where><D:not><B:some-in-range inclusive=\"true\"><D:prop><X:rank/></D:prop><B:rangeStart>3</B:rangeStart><B:rangeEnd>7</B:rangeEnd>"
                + "</B:some-in-range></D:not></D:where></D:basicsearch></D:searchrequest>";
            HttpResponse<byte[]> l_res = send("SEARCH", "/docs", l_search, "Content-Type", "text/xml");
            assertEquals(text(l_res), 207, l_res.statusCode());
            assertTrue(text(l_res), text(l_res).contains("/docs/low.txt</D:href>") && text(l_res).contains("/docs/high.txt</D:href>"));
            assertTrue(text(l_res), !text(l_res).contains("mid.txt"));
        }
        finally
        {
            InstallAndBootTest.stopServed();
        }
    }

    @Test
    public void rangeAndConditionalGetsFollowTheirHeaders() throws Exception
    {
        try
        {
            m_base = InstallAndBootTest.serve(GLOBAL, DOCS, new StringBuffer());
            assertEquals(201, send("PUT", "/docs/r.txt", "0123456789", "Content-Type", "text/plain").statusCode());
            String l_date = send("GET", "/docs/r.txt", null).headers().firstValue("Last-Modified").orElse("");
            // If-Range with the file's own date: the range is served
            HttpResponse<byte[]> l_res = send("GET", "/docs/r.txt", null, "Range", "bytes=0-3", "If-Range", l_date);
            assertEquals(text(l_res), "206 0123", text(l_res));
            // an If-None-Match that passes decides over If-Modified-Since: the whole file
            l_res = send("GET", "/docs/r.txt", null, "If-None-Match", "\"other\"", "If-Modified-Since", l_date);
            assertEquals(text(l_res), "200 0123456789", text(l_res));
        }
        finally
        {
            InstallAndBootTest.stopServed();
        }
    }

    @Test
    public void commentSearchIsAnswered() throws Exception
    {
        StringBuffer l_log = new StringBuffer();
        try
        {
            m_base = InstallAndBootTest.serve(GLOBAL, DOCS, l_log);
            for (String l_caseless : new String[] { "yes", "no" })
            {
                String l_search = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D=\"DAV:\" xmlns:X=\"http://www.bridelin.com/namespaces/StorageServer\">"
                    + "<D:basicsearch><D:select><D:prop><D:displayname/></D:prop></D:select>"
                    + "<D:from><D:scope><D:href>" + m_base + "/docs</D:href><D:depth>infinity</D:depth></D:scope></D:from>"
                    + "<D:where><X:comment-contains caseless=\"" + l_caseless + "\">note</X:comment-contains></D:where></D:basicsearch></D:searchrequest>";
                HttpResponse<byte[]> l_res = send("SEARCH", "/docs", l_search, "Content-Type", "text/xml");
                assertEquals(l_caseless + " " + text(l_res) + l_log, 207, l_res.statusCode());
            }
        }
        finally
        {
            InstallAndBootTest.stopServed();
        }
    }

    @Test
    public void workingCheckoutOfAnUnversionedFileIsRefused() throws Exception
    {
        StringBuffer l_log = new StringBuffer();
        try
        {
            m_base = InstallAndBootTest.serve(GLOBAL, DOCS, l_log);
            assertEquals(201, send("PUT", "/docs/a.txt", "plain\n", "Content-Type", "text/plain").statusCode());
            HttpResponse<byte[]> l_res = send("CHECKOUT", "/docs/a.txt",
                "<?xml version=\"1.0\"?><D:checkout xmlns:D=\"DAV:\"><D:apply-to-version/></D:checkout>", "Content-Type", "text/xml");
            assertEquals(text(l_res), 409, l_res.statusCode());
            l_res = send("PROPFIND", "/docs/a.txt", null, "Depth", "0");
            assertEquals(text(l_res) + l_log, 207, l_res.statusCode());
        }
        finally
        {
            InstallAndBootTest.stopServed();
        }
    }

    @Test
    public void anXmlValueWithADefaultNamespaceIsListedAsWellFormedXml() throws Exception
    {
        StringBuffer l_log = new StringBuffer();
        try
        {
            m_base = InstallAndBootTest.serve(GLOBAL, DOCS, l_log);
            assertEquals(201, send("PUT", "/docs/card.txt", "text\n", "Content-Type", "text/plain").statusCode());
            HttpResponse<byte[]> l_res = send("PROPPATCH", "/docs/card.txt", "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:X=\"urn:test\">"
                + "<D:set><D:prop><X:card><person xmlns=\"urn:person\">Ann</person></X:card></D:prop></D:set></D:propertyupdate>", "Content-Type", "text/xml");
            assertEquals(text(l_res), 207, l_res.statusCode());
            l_res = send("PROPFIND", "/docs/card.txt", "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\" xmlns:X=\"urn:test\"><D:prop><X:card/></D:prop></D:propfind>",
                "Depth", "0", "Content-Type", "text/xml");
            assertEquals(text(l_res) + l_log, 207, l_res.statusCode());
            DocumentBuilderFactory l_factory = DocumentBuilderFactory.newInstance();
            l_factory.setNamespaceAware(true);
            Document l_doc = l_factory.newDocumentBuilder().parse(new ByteArrayInputStream(l_res.body()));
            assertEquals(text(l_res), "Ann", l_doc.getElementsByTagNameNS("urn:person", "person").item(0).getTextContent());
        }
        finally
        {
            InstallAndBootTest.stopServed();
        }
    }
}
