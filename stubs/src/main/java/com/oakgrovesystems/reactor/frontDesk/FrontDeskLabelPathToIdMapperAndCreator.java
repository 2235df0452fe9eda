/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.frontDesk;

import com.oakgrovesystems.reactor.ReactorObjectId;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Gives the objects of an imported document their ids: each label path gets a new id the first
 * time it is seen, and the same id after that, so references between the objects hold.
 */
public class FrontDeskLabelPathToIdMapperAndCreator
{
    private final Map<String, String> m_ids = new HashMap<>();
    private boolean m_definitionsOnly;

    /**
     * With true, imported processes become process definitions, whatever the document says.
     */
    public void setDefinitionsOnly(boolean p_definitionsOnly)
    {
        m_definitionsOnly = p_definitionsOnly;
    }

    public boolean isDefinitionsOnly()
    {
        return m_definitionsOnly;
    }

    public ReactorObjectId getId(String p_labelPath)
    {
        return new ReactorObjectId(m_ids.computeIfAbsent(p_labelPath, l_path -> UUID.randomUUID().toString()));
    }
}
