/*
 * Stand-in for the process-mediation engine's hibernate delete interceptor, written from the
 * project's one caller (BridelinHibernateSessionFactory opens its sessions with it). The stand-in
 * engine keeps its process objects in memory, not in hibernate, so there is nothing for the
 * interceptor to cascade: every callback leaves hibernate's own handling unchanged.
 */
package com.oakgrovesystems.reactor.services.processObject;

import java.io.Serializable;
import java.util.Iterator;

import net.sf.hibernate.Interceptor;
import net.sf.hibernate.type.Type;

public class DeleteInterceptor implements Interceptor, Serializable
{
    public boolean onLoad(Object p_entity, Serializable p_id, Object[] p_state, String[] p_names, Type[] p_types) { return false; }

    public boolean onFlushDirty(Object p_entity, Serializable p_id, Object[] p_current, Object[] p_previous, String[] p_names, Type[] p_types) { return false; }

    public boolean onSave(Object p_entity, Serializable p_id, Object[] p_state, String[] p_names, Type[] p_types) { return false; }

    public void onDelete(Object p_entity, Serializable p_id, Object[] p_state, String[] p_names, Type[] p_types) { }

    public void preFlush(Iterator p_entities) { }

    public void postFlush(Iterator p_entities) { }

    public Boolean isUnsaved(Object p_entity) { return null; }

    public int[] findDirty(Object p_entity, Serializable p_id, Object[] p_current, Object[] p_previous, String[] p_names, Type[] p_types) { return null; }

    public Object instantiate(Class p_class, Serializable p_id) { return null; }
}
