/*
 * Wraps an output stream in a buffered print writer that encodes with the configured default
 * charset when parameters are ready, otherwise with the last charset read from them, otherwise
 * UTF-8. The cached charset is static, so one writer created after parameters load sets the
 * charset used by later writers created while parameters are unavailable. An unsupported charset
 * name falls back to a fixed UTF-8 writer.
 */
package com.bridelin.util.output;

import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.ParameterMaster;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

public class CharsetPrintWriter extends java.io.PrintWriter {
    
    static {
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/output/CharsetPrintWriter.java#18 $");      
    }
    
    private boolean m_shouldClose;
    
    public CharsetPrintWriter(OutputStream p_out) {
        super(getCharsetWriter(p_out));
        // False only for System.out and System.err, letting callers skip closing the process's
        // standard streams.
        m_shouldClose = (p_out != System.out) && (p_out != System.err);
    }
    
    public boolean shouldClose() {
        return m_shouldClose;
    }
    
    private static Writer getCharsetWriter(OutputStream p_out) {
        String l_encoding = null;
        if (ParameterMaster.isReady()) {
            l_encoding = ParameterMaster.DEFAULT_CHARSET.getValue();
            // Cached here so writers built while parameters are not ready keep this charset rather
            // than dropping to UTF-8.
            m_cachedEncoding.set(l_encoding);
        } else {
            if (m_cachedEncoding.get() != null) {
                l_encoding = m_cachedEncoding.get();
            } else {
                l_encoding = StandardCharsets.UTF_8.name();
            }
        }

        Writer l_out = null;
        try {
            l_out = new BufferedWriter(new java.io.OutputStreamWriter(p_out, l_encoding));
        } catch (java.io.UnsupportedEncodingException l_uee) {
            //fall back to a hardcoded utf8 writer
            l_out = new BufferedWriter(new OutputStreamUTF8Writer(p_out));
        }
        
        return l_out;
    }
    
    private static AtomicReference<String> m_cachedEncoding = new AtomicReference<String>();
}
