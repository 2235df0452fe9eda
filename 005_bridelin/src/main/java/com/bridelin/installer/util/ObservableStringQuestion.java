package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;

import java.io.IOException;

/**
 * An ObservableStringQuestion is used to ask questions related to ObservableStrings.  If so
 * configured, the question is only asked if the value has *not* been previously confirmed.
 */
public class ObservableStringQuestion extends ObservableQuestion {

    private ObservableString m_observableString;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/ObservableStringQuestion.java#15 $");
    }

    public ObservableStringQuestion(ObservableString p_observable, String p_msg, boolean p_onlyAskIfNotConfirmed) {
        super(p_observable, p_msg, p_onlyAskIfNotConfirmed);
    }

    public ObservableStringQuestion(ObservableString p_observable, String p_msg, String p_arg, boolean p_onlyAskIfNotConfirmed) {
        super(p_observable, p_msg, p_arg, p_onlyAskIfNotConfirmed);
    }

    public ObservableStringQuestion(ObservableString p_observable, String p_msg, String[] p_args, boolean p_onlyAskIfNotConfirmed) {
        super(p_observable, p_msg, p_args, p_onlyAskIfNotConfirmed);
    }

    /**
     * Asks the question and sets the value in this question's ObservableString.
     */
    public void askQuestion() throws IOException {

        // Skips the prompt only when asked to and the value has already been confirmed. Otherwise
        // the value is replaced by the answer.
        if (m_onlyAskIfNotConfirmed && m_observable.hasBeenConfirmed()) {
            return;
        }

        m_observableString.setValue(ask());
    }

    /**
     * Sets the default in the question to get the default or observable string from the ObservableString.
     */
    protected void setup() {
        // Runs from the superclass constructor, so this field must stay without an initialiser or
        // it would be reset to null afterwards.
        m_observableString = (ObservableString) m_observable;

        String l_default = null;
        boolean l_hasDefault = false;

        // Falls back from the current value to the default. If neither is set, no default is
        // offered and the question starts blank.
        try {
            l_default = m_observableString.getValue();
            l_hasDefault = true;
        } catch (NoValueException l_nve) {
            try {
                l_default = m_observableString.getDefault();
                l_hasDefault = true;
            } catch (NoValueException l_nve2) {
            }
        }

        if (l_hasDefault) {
            setDefault(l_default);
        }
    }
}
