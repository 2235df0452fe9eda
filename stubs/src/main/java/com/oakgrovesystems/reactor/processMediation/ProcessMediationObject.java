/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.ReactorObjectId;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Base of every reactor object: id, label, description, string attributes and metadata. A new
 * object gets a fresh id at once, so objects can refer to each other before they are created.
 */
public abstract class ProcessMediationObject implements Serializable, Cloneable
{
    private String m_id = newId();
    private String m_label;
    private String m_description;
    private LinkedHashMap<String, String> m_attributes = new LinkedHashMap<>();
    private LinkedHashMap<String, String> m_metadata = new LinkedHashMap<>();
    /** Root process of the tree holding this object; filled in by the reactor. */
    ReactorObjectId m_rootProcess;

    static String newId()
    {
        return UUID.randomUUID().toString();
    }

    public String getId()
    {
        return m_id;
    }

    public void setId(String p_id)
    {
        m_id = p_id;
    }

    public String getLabel()
    {
        return m_label;
    }

    public void setLabel(String p_label)
    {
        m_label = p_label;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String p_description)
    {
        m_description = p_description;
    }

    public String getAttribute(String p_key)
    {
        return m_attributes.get(p_key);
    }

    public void putAttribute(String p_key, String p_value)
    {
        m_attributes.put(p_key, p_value);
    }

    public Set getAttributeKeys()
    {
        return new LinkedHashSet<>(m_attributes.keySet());
    }

    public String getMetadata(String p_key)
    {
        return m_metadata.get(p_key);
    }

    public void putMetadata(String p_key, String p_value)
    {
        m_metadata.put(p_key, p_value);
    }

    public Set getMetadataKeys()
    {
        return new LinkedHashSet<>(m_metadata.keySet());
    }

    public ReactorObjectId getRootProcessId()
    {
        return m_rootProcess;
    }

    /**
     * @return the process this object belongs to (for a process, its parent)
     */
    abstract ReactorObjectId owner();

    /**
     * Rewrites this object's references (not its own id) through the old-id to new-id map.
     */
    void remap(Map<String, String> p_ids)
    {
        m_rootProcess = map(m_rootProcess, p_ids);
    }

    static ReactorObjectId map(ReactorObjectId p_id, Map<String, String> p_ids)
    {
        return p_id == null || !p_ids.containsKey(p_id.getId()) ? p_id : new ReactorObjectId(p_ids.get(p_id.getId()));
    }

    static String map(String p_id, Map<String, String> p_ids)
    {
        return p_ids.getOrDefault(p_id, p_id);
    }

    static LinkedHashSet<Object> map(Set<?> p_set, Map<String, String> p_ids)
    {
        LinkedHashSet<Object> l_result = new LinkedHashSet<>();
        for (Object l_each : p_set)
            l_result.add(l_each instanceof ReactorObjectId ? map((ReactorObjectId)l_each, p_ids) : l_each);
        return l_result;
    }

    /**
     * @return a copy that shares no changeable state with this object
     */
    public ProcessMediationObject clone()
    {
        try
        {
            ProcessMediationObject l_copy = (ProcessMediationObject)super.clone();
            l_copy.m_attributes = new LinkedHashMap<>(m_attributes);
            l_copy.m_metadata = new LinkedHashMap<>(m_metadata);
            return l_copy;
        }
        catch (CloneNotSupportedException l_e)
        {
            throw new IllegalStateException(l_e);
        }
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[" + m_id + " " + m_label + "]";
    }
}
