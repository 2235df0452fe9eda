package com.bridelin.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * A WebDAV request reaches the servlet that web.xml maps to the root, and gets the answer the
 * code gives while the server has not loaded its parameters: 503, sent by the availability check.
 */
public class WebdavServletTest
{
    @Test
    public void requestWhileServerIsNotReadyIsAnswered503() throws Exception
    {
        // Relative path: the test must run with the module directory as working directory.
        Document l_webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File("src/main/webapp/WEB-INF/web.xml"));
        // The servlet class is taken from web.xml's mapping of "/", so the test follows the
        // mapping rather than naming a class.
        String l_name = XPathFactory.newInstance().newXPath()
            .evaluate("//servlet-mapping[url-pattern='/']/servlet-name", l_webXml);
        String l_class = XPathFactory.newInstance().newXPath()
            .evaluate("//servlet[servlet-name='" + l_name + "']/servlet-class", l_webXml);
        HttpServlet l_servlet = (HttpServlet) Class.forName(l_class).getDeclaredConstructor().newInstance();
        assertTrue(l_servlet instanceof WebdavServlet);

        List<Object> l_errors = new ArrayList<Object>();
        // Only getMethod and getRequestURI answer; every other request method returns null. A
        // method with a primitive return type would throw on that null.
        HttpServletRequest l_req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class },
            (p, m, a) -> m.getName().equals("getMethod") ? "PROPFIND" : m.getName().equals("getRequestURI") ? "/" : null);
        HttpServletResponse l_res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class },
            (p, m, a) -> {
                if (m.getName().equals("sendError"))
                    l_errors.add(a[0]);
                // Boolean methods such as isCommitted need a non-null answer, or the proxy call
                // throws NullPointerException.
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });

        l_servlet.service(l_req, l_res);

        // Exactly one sendError, with 503.
        assertEquals(List.of(HttpServletResponse.SC_SERVICE_UNAVAILABLE), l_errors);
    }
}
