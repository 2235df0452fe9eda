package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ObservableValue;

import java.io.IOException;

/**
 * ObservableQuestion is a base class for a set of ones that are used to ask questions related to
 * ObservableValues.
 */
public abstract class ObservableQuestion extends Question {

    protected ObservableValue m_observable;
    protected boolean m_onlyAskIfNotConfirmed;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/ObservableQuestion.java#13 $");
    }

    /**
     * Creates an Observable question.
     */
    public ObservableQuestion(ObservableValue p_observable, String p_msg, boolean p_onlyAskIfNotConfirmed) {
        super(p_msg);
        m_observable = p_observable;
        m_onlyAskIfNotConfirmed = p_onlyAskIfNotConfirmed;

        // setup() is called from the constructor, so subclass implementations run before the
        // subclass's own constructor body and field initialisers.
        setup();
    }

    public ObservableQuestion(ObservableValue p_observable, String p_msg, String p_arg, boolean p_onlyAskIfNotConfirmed) {
        super(p_msg, p_arg);
        m_observable = p_observable;
        m_onlyAskIfNotConfirmed = p_onlyAskIfNotConfirmed;

        setup();
    }

    /**
     * Creates an Observable question.
     */
    public ObservableQuestion(ObservableValue p_observable, String p_msg, String[] p_args, boolean p_onlyAskIfNotConfirmed) {

        super(p_msg, p_args);
        m_observable = p_observable;
        m_onlyAskIfNotConfirmed = p_onlyAskIfNotConfirmed;

        setup();
    }

    /**
     * Asks the question and sets the value in this question's ObservableValue.
     */
    public abstract void askQuestion() throws IOException;

    /**
     * Called once during construction to bind the typed observable and seed the question's
     * default.
     */
    protected abstract void setup();
}
