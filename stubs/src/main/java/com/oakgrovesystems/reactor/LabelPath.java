/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names an object by labels: "type:/label/label...". Type "def" starts at a root process
 * definition, "process" at a root process instance; "operand", "status" and "policy" name an
 * object by its process's labels followed by its own label.
 */
public class LabelPath implements Serializable
{
    private final String m_type;
    private final List<String> m_labels;

    public LabelPath(String p_path) throws LabelPathFormatException
    {
        int l_sep = p_path == null ? -1 : p_path.indexOf(":/");
        if (l_sep <= 0)
            throw new LabelPathFormatException("Label path must look like type:/label/...: " + p_path);
        m_type = p_path.substring(0, l_sep);
        String l_rest = p_path.substring(l_sep + 2);
        m_labels = l_rest.isEmpty() ? Collections.<String>emptyList()
            : Collections.unmodifiableList(Arrays.asList(l_rest.split("/", -1)));
        if (m_labels.contains(""))
            throw new LabelPathFormatException("Empty label in path: " + p_path);
    }

    public String getType()
    {
        return m_type;
    }

    public List<String> getLabels()
    {
        return m_labels;
    }

    public String toString()
    {
        return m_type + ":/" + String.join("/", m_labels);
    }
}
