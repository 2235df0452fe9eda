/*
 * Keeps a static table of DeliveryMethodInfo entries and answers lookups against it by delivery
 * type number, by delivery URL or by database string, each returning the first matching entry and
 * throwing IllegalArgumentException when none matches. newDeliveryMethod is the factory the
 * delivery daemon calls per URL; the returned instance collects notifications through add or
 * addAll and then sends them in one performDelivery call. The table starts with the email entry
 * and can be grown or changed through addDeliveryMethod.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

/**
 * The various ways that the system can deliver a notification
 * to a particular delivery URL.
 */
public abstract class DeliveryMethod {

  //
  // First, the static information and factories; then the methods.
  //

  private static DeliveryMethodInfo[] m_method;
  static{
	  ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/notification/DeliveryMethod.java,v 51.1 2005/11/15 02:06:50 cdeveloper Exp $");
   // Initial registry with one entry; further methods are added or replaced at run time.
   m_method = new DeliveryMethodInfo[] {
     ViaEmailDelivery.getDeliveryMethodInfo(),
   };
  }

  protected static boolean isPushDeliveryMethod(final int p_deliveryType) {
      for (int i = 0; i < m_method.length; ++i) {
        if (m_method[i].deliveryType() == p_deliveryType) {
          return m_method[i].isPushDeliveryMethod();
        }
      }
    throw new IllegalArgumentException("DeliveryMethod.java:89");
  }
  /**
   * Entries are tried in table order, so if two entries accept the same URL the earlier one wins.
   * When no entry matches, the delivery daemon catches the exception and either marks that
   * notification failed or skips the key.
   */
  protected static DeliveryMethod newDeliveryMethod(final URL p_deliveryURL) {
    for (int i = 0; i < m_method.length; ++i) {
      if (m_method[i].isMethodFor(p_deliveryURL)) {
        return m_method[i].newDeliveryMethod();
      }
    }
    throw new IllegalArgumentException("DeliveryMethod.java:71");
  }
  protected static URL newDeliveryURL(final int p_deliveryType, final Principal p_subscriber) throws MalformedURLException, BridelinException {
    for (int i = 0; i < m_method.length; ++i) {
      if (m_method[i].deliveryType() == p_deliveryType) {
        return m_method[i].newDeliveryURL(p_subscriber);
      }
    }
    throw new IllegalArgumentException("DeliveryMethod.java:89");
  }


  /**
   * An entry with the same delivery type is replaced in place and the old entry returned;
   * otherwise the array is rebuilt one longer with the new entry last, and null is returned.
   */
  protected static DeliveryMethodInfo addDeliveryMethod(final DeliveryMethodInfo p_info) {
    DeliveryMethodInfo l_replaces = null;
    for (int i = 0; i < m_method.length; ++i) {
      if (m_method[i].deliveryType() == p_info.deliveryType()) {
        l_replaces = m_method[i];
        m_method[i] = p_info;
        return l_replaces;
      }
    }
    final Vector l_new = new Vector(Arrays.asList(m_method));
	l_new.add(p_info);
	m_method = (DeliveryMethodInfo[])l_new.toArray(new DeliveryMethodInfo[0]);
	return null;
  }

  /**
   * Compares with equals on each stored database string, so a string that matches no entry, null
   * included, ends in IllegalArgumentException.
   */
  protected static int getDeliveryType(final String p_dbDeliveryType) {
    for (int i = 0; i < m_method.length; ++i) {
      if (m_method[i].getDBDeliveryType().equals(p_dbDeliveryType)) {
        return m_method[i].deliveryType();
      }
    }
    throw new IllegalArgumentException("DeliveryMethod.java:98");
  }
  protected static String getDBDeliveryType(final int p_deliveryType) {
    for (int i = 0; i < m_method.length; ++i) {
      if (m_method[i].deliveryType() == p_deliveryType) {
        return m_method[i].getDBDeliveryType();
      }
    }
    throw new IllegalArgumentException("DeliveryMethod.java:105");
  }

  //
  // Static factory methods complete; now method methods.
  //
  protected abstract void add(final Notification p_notification);
  /**
   * Used on the aggregated path so that one performDelivery sends all notifications of a key
   * together.
   */
  protected abstract void addAll(final Notification[] p_notifications);
  /**
   * Any exception thrown here makes the delivery daemon record every notification added to this
   * instance as failed.
   */
  protected abstract void performDelivery() throws Exception;

  protected DeliveryMethod() { }
}
