package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;

import java.io.IOException;

/**
 * An ObservableIntegerQuestion is used to ask questions related to ObservableIntegers.  It passes
 * the supplied errorMessage to askInt().  If so configured, the question is only asked if the
 * value has *not* been previously confirmed.
 */
public class ObservableIntegerQuestion extends ObservableQuestion {

    private ObservableInteger m_observableInteger;
    private String m_errorMessage;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/ObservableIntegerQuestion.java#14 $");
    }

    /**
     * Creates an ObservableInteger question.  errorMessage will be passed to askInt() if the
     * User does not input a valid integer.
     */
    public ObservableIntegerQuestion(ObservableInteger p_observable, String p_msg, String p_errorMessage, boolean p_onlyAskIfNotConfirmed) {
        super(p_observable, p_msg, p_onlyAskIfNotConfirmed);

        m_errorMessage = p_errorMessage;
    }

    public ObservableIntegerQuestion(ObservableInteger p_observable, String p_msg, String p_arg, String p_errorMessage,
            boolean p_onlyAskIfNotConfirmed) {
        super(p_observable, p_msg, p_arg, p_onlyAskIfNotConfirmed);

        m_errorMessage = p_errorMessage;
    }

    /**
     * Creates an ObservableInteger question.  errorMessage will be passed to askInt() if the
     * User does not input a valid integer.
     */
    public ObservableIntegerQuestion(ObservableInteger p_observable, String p_msg, String[] p_args, String p_errorMessage,
            boolean p_onlyAskIfNotConfirmed) {

        super(p_observable, p_msg, p_args, p_onlyAskIfNotConfirmed);

        m_errorMessage = p_errorMessage;
    }

    /**
     * Asks the question and sets the value in this question's ObservableInteger.
     */
    public void askQuestion() throws IOException {

        // Skips the prompt only when asked to and the value has already been confirmed. Otherwise
        // the current value is overwritten with the new answer.
        if (m_onlyAskIfNotConfirmed && m_observable.hasBeenConfirmed()) {
            return;
        }

        // m_observableInteger is set by setup(), which the superclass constructor calls before the
        // field initialisers here run. It must therefore not be given an initialiser, or that
        // would reset it afterwards.
        m_observableInteger.setValue(askInt(m_errorMessage));
    }

    /**
     * Sets the default in the question to get the default or observable int value from the ObservableInteger.
     */
    protected void setup() {
        // Runs inside the superclass constructor, before m_errorMessage is assigned, so this
        // method must not use that field.
        m_observableInteger = (ObservableInteger) m_observable;

        String l_default = null;
        boolean l_hasDefault = false;

        // A set value is preferred over the default. When neither exists, the question keeps no
        // default.
        try {
            l_default = "" + m_observableInteger.getValue();
            l_hasDefault = true;
        } catch (NoValueException l_nve) {
            try {
                l_default = "" + m_observableInteger.getDefault();
                l_hasDefault = true;
            } catch (NoValueException l_nve2) {
            }
        }

        if (l_hasDefault) {
            setDefault(l_default);
        }
    }
}
