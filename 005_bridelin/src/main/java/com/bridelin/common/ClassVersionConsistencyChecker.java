package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Diagnostic class used to check if multiple versions of same class
 * have been loaded by classloaders.
 * In addition to run-time check, a class is provided that provides
 * information about multiple version classes loaded into the system.
 *
 * Conflicts of this kind are usually a software problem and may cause unintended problems.
 * Note that when a java class is recompiled it may create a new version of it's $class$ file
 * and class version conflict occurs if more that one version of this files is referenced 
 * by classloader hierarchy.
 *
 * Usage is relatively simple:
 * ClassVersionConsistencyChecker.getInstance().getConflictingClasses();
 */
public class ClassVersionConsistencyChecker
{
    public static class ClassVersionInfo
    {
        ClassVersionInfo(String p_className, List<URI> p_resourceList)
        {
            m_className = p_className;
            m_classResources.addAll(p_resourceList);
        }
        public String getClassName()
        {
            return m_className;
        }
        public List<URI> getClassResources()
        {
            return m_classResources;
        }
        private String m_className = null;
        private List<URI> m_classResources = new ArrayList<URI>();
    }


    /**
     * Used as a regular expression, so the dot matches any character and the pattern matches names
     * starting with "com" followed by any character and "bridelin". Names must match completely, so
     * only names under that prefix pass.
     */
    private static final String PACKAGE_TO_CHECK = "com.bridelin.*";
    private static final String CLASS_RESOURCE_SUFFIX = ".class";



    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ClassVersionConsistencyChecker getInstance()
    {
        //lazy instantiation
        if (m_singleton == null)
        {
            m_singleton = new ClassVersionConsistencyChecker();
        }
        return m_singleton;
    }

    /**
     * this method will examine loaded classes and return list of classes which have
     *  been loaded by the system from more than one location.
     *  Note that class loading order is undefined when dealing with asynchronous events so the order
     *  of the resulting list may differ each time method is called. 
     * @return each element contains the name of a conflicting class and the locations of
     *      this class resource.
     */
    public List<ClassVersionInfo> getConflictingClasses()
    {
        List<ClassVersionInfo> l_conflicting =  new ArrayList<ClassVersionInfo>();
        // keep hashes of already checked classes
        Set<Integer> l_alreadyCheckedClasses = new HashSet<Integer>();
        try
        {
            //note of course that when getConflicting is first being called
            //some classes might be still be getting loaded
            for (String l_className : ClassVersionCache.getLoadedClassNames())
            {
                if (l_className.matches(PACKAGE_TO_CHECK) == false)
                    continue;
                // Deduplication is by hash code only, so a second class name with the same hash as
                // one already seen is skipped without being checked.
                Integer l_hash = l_className.hashCode();
                if (l_alreadyCheckedClasses.contains(l_hash))
                    continue;
                l_alreadyCheckedClasses.add(l_hash);
                List<URI> l_resourceList = getClassResourceList(l_className);
                // A class counts as conflicting with two or more distinct locations; one is
                // not reported.
                if (l_resourceList.size() > 1)
                {
                    ClassVersionInfo l_info = new ClassVersionInfo(l_className, l_resourceList);
                    l_conflicting.add(l_info);
                }
            }
        } catch (InternalException l_ie)
        {
            //exception should not be thrown but issue warning
            XSSLog.logException(0, "ClassVersionConsistencyChecker:121",
                    "Exception occured while running ClassVersionConsistencyChecker",l_ie);
        }
        return l_conflicting;
    }
    /**
     * returns list of resources corresponding to a certain class loaded from system
     * it is assumed that list returned by this function will have only one or no elements,
     * many elements means a consistency error. However there may be rare occasion where
     * the class is loaded from separate locations by separate classloaders - those case
     * are benign.
     *
     * @param p_className - class name
     * @return list of URI to class resource.
     */
    private List<URI> getClassResourceList(String p_className) throws InternalException
    {
        List<URI> l_resourcesList = new ArrayList<URI>();
        // Turns "com.bridelin.a.B" into the resource path "com/bridelin/a/B.class", the form
        // getResources expects.
        String l_resourceName = p_className.replaceAll("\\.", "/").concat(CLASS_RESOURCE_SUFFIX);
        try
        {
            ClassLoader l_classLoader = this.getClass().getClassLoader();
            assert l_classLoader != null : "";

            // Asks this class's own loader; getResources also consults parent loaders, so the same
            // class in parent locations is found.
            Enumeration<URL> l_resources = l_classLoader.getResources(l_resourceName);
            while (l_resources.hasMoreElements())
            {
                URL l_resourceURL = l_resources.nextElement();
                if (l_resourceURL != null)
                {
                    // Backslashes are turned into forward slashes first, so Windows style paths
                    // still parse as a URI and compare with others.
                    URI l_resourceURI = new URI(l_resourceURL.toString().replace("\\", "/"));
                    if (!containsClassResource(l_resourceURI, l_resourcesList))
                    {
                        l_resourcesList.add(l_resourceURI);
                    }
                }
            }
        } catch (URISyntaxException l_e)
        {
            throw new InternalException(l_e);
        } catch (IOException l_e)
        {
            throw new InternalException(l_e);
        }
        return l_resourcesList;
    }

    /**
     * Method implemented in order to avoid duplicated class java.net.URI resources having
     * to be reported. First tokens are obtained by dividing string with delimiters
     * and next compared with each other.
     * @param p_uri - URI
     * @param l_classResources - List of class resources to be checked
     * @return boolean, true if URI matches some resource in collection - otherwise false.
     */
    private static boolean containsClassResource(
            URI p_uri, List<URI> l_classResources)
    {
        boolean l_match = false;
        String[] l_delimiters = new String[] {":", "/"};
        String[] l_tokens = tokenize(p_uri.toString(), l_delimiters);
        for(URI l_classResource: l_classResources)
        {
            String[] l_tokens2 = tokenize(l_classResource.toString(), l_delimiters);
            if (Arrays.equals(l_tokens, l_tokens2))
            {
                l_match = true;
                break;
            }
        }
        return l_match;
    }

    /**
     * Method breaks input string into tokens separated by delimiters provided
     * @param p_string string to tokenize
     * @param p_delimiters [] - array of delimiters to be used to separate tokens in string
     * return String[]  - array of obtained tokens
     */
    private static String[] tokenize(String p_string, String[] p_delimiters)
    {
        // With no delimiters the whole string is a single token.
        String[] l_tokens = { p_string };
        if ((p_delimiters != null) && (p_delimiters.length != 0))
        {
            StringBuilder l_regexp = new StringBuilder();
            for (String l_delimiter: p_delimiters)
            {
                // Each delimiter is appended as a regular expression alternative, so delimiters
                // with regular expression special characters would need escaping.
                l_regexp.append(l_delimiter).append("|");
            }
            // Removes the trailing separator, so ":" and "/" become ":|/".
            l_regexp.deleteCharAt(l_regexp.lastIndexOf("|"));
            l_tokens = p_string.split(l_regexp.toString());
            List<String> l_notEmptyTokens = new ArrayList<String>();
            for (String l_token: l_tokens)
            {
                if (StringUtils.isNotEmpty(l_token))
                {
                    l_notEmptyTokens.add(l_token);
                }
            }
            l_tokens = l_notEmptyTokens.toArray(new String[l_notEmptyTokens.size()]);
        }
        return l_tokens;
    }

    private ClassVersionConsistencyChecker()
    {

    }

    private static ClassVersionConsistencyChecker m_singleton = null;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/ClassVersionConsistencyChecker.java#5 $");
    }
}
