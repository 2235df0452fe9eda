package com.bridelin.installer.util;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import org.junit.Test;

/**
 * The installer's messages come from its prompts bundle: a key that is missing is shown as the key,
 * unformatted, and a key that is there is formatted with its argument.
 */
public class MessageBundleTest
{
    @Test
    public void missingKeysFallBackToTheKeyAndPresentOnesAreFormatted()
    {
        MessageBundle l_bundle = new MessageBundle(ResourceBundle.getBundle("com.bridelin.installer.messages.installerPrompts"));
        assertEquals("NO_SUCH_PROMPT", l_bundle.getFormattedString("NO_SUCH_PROMPT", "install.log"));
        assertEquals("See the log file install.log for details.", l_bundle.getFormattedString("SEE_LOG_FOR_DETAILS", "install.log"));
        assertEquals("Document Store 2", l_bundle.getFormattedString("DOCUMENT_STORE_NAME_FORMAT", "2"));
    }
}
