/*
 * Parses an Accept-Language header value into language codes with quality weights, then hands the
 * codes out one at a time, best quality first. The constructor does all the parsing. Each next()
 * scans the remaining entries for the highest quality and removes that entry, so iterating uses up
 * the list. Iteration stops once the best remaining quality falls below the weight given to "*".
 * That weight starts at -1, so without a wildcard every kept entry is returned.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class AcceptLanguageHeader implements Iterator {
  public static final String ACCEPT_LANGUAGE = "Accept-Language";

  public AcceptLanguageHeader(String p_header) {
    parse(p_header);
  }

  public boolean hasNext() {
    // With "fr;q=0.3, *;q=0.5", fr's 0.3 is below the wildcard's 0.5, so this is false and nothing
    // is returned.
    return (m_langs.size() > 0 && m_langs.get(getHighestQuality()).getQuality() >= m_allOtherQuality);
  }

  public Object next() throws NoSuchElementException {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }

    int l_highest = getHighestQuality();
    String l_return = m_langs.get(l_highest).getLanguageCode();
    // Removing the returned entry keeps any language from coming back twice.
    m_langs.remove(l_highest);
    return l_return;
  }

  public void remove() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("The Accept-Language iterator does not support the remove method.");
  }


  public static class AcceptLanguage {
    AcceptLanguage(String p_languageCode, float p_quality) {
      m_languageCode = p_languageCode;
      m_quality = p_quality;
    }

    public float getQuality() {
      return m_quality;
    }

    public String getLanguageCode() {
      return m_languageCode;
    }

    private String m_languageCode;
    private float m_quality;
  }


  private void parse(String p_header) {
    // Tokens are split on commas and trimmed, so "en; q=0.5" yields language "en" with
    // quality 0.5.
    StringTokenizer l_header = new StringTokenizer(p_header, ",");
    while (l_header.hasMoreTokens()) {
      String l_token = l_header.nextToken().trim();
      if (l_token.length() == 0) {
        continue;
      }
      int l_semicolon = l_token.indexOf(";");
      String l_lang;
      float l_quality;
      if (l_semicolon != -1) {
        l_lang = l_token.substring(0, l_semicolon).trim();
        String l_qual = l_token.substring(l_semicolon + 1).trim();
        // An entry whose parameter is not a quality, such as "en;level=1", is dropped entirely.
        if (!l_qual.startsWith("q=")) {
          continue;
        }
        else {
          l_qual = l_qual.substring(2);
        }
        try {
          l_quality = Float.parseFloat(l_qual);
        }
        catch (NumberFormatException l_nfe) {
          // An unparsable quality such as "q=abc" also drops the entry.
          continue;
        }
      }
      else {
        l_lang = l_token;
        l_quality = 1.0f;
      }

      if (l_lang.equals("*")) {
        // If several "*" entries appear, the last one's quality wins.
        m_allOtherQuality = l_quality;
      }
      else {
        // A quality of 0 or below means the language is refused, so it is never stored.
        if (l_quality <= 0.0f) {
          continue;
        }
        // "en-US" is stored as "en_US".
        l_lang = l_lang.replace('-', '_');
        m_langs.add(new AcceptLanguage(l_lang, l_quality));
      }
    }
  }

  private int getHighestQuality() {
    int l_highest = 0;
    for (int i = 1; i < m_langs.size(); i++) {
      // Strict greater-than keeps the earliest listed entry when qualities tie.
      if (m_langs.get(i).getQuality() > m_langs.get(l_highest).getQuality()) {
        l_highest = i;
      }
    }

    return l_highest;
  }

  private List<AcceptLanguage> m_langs = new Vector<AcceptLanguage>();
  private float m_allOtherQuality = -1.0f;

  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/AcceptLanguageHeader.java#18 $");
  }
}
