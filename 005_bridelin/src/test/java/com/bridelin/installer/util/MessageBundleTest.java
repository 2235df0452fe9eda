package com.bridelin.installer.util;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import org.junit.Test;

/**
 * The installer's messages come from a bundle that holds only the texts it stores: a key that is
 * missing is shown as the key, unformatted, and a key that is there is formatted with its argument.
 */
public class MessageBundleTest
{
    @Test
    public void missingKeysFallBackToTheKeyAndPresentOnesAreFormatted()
    {
        MessageBundle l_bundle = new MessageBundle(ResourceBundle.getBundle("com.bridelin.installer.messages.installerPrompts"));
        assertEquals("ENTER_LICENSE_KEY", l_bundle.getString("ENTER_LICENSE_KEY"));
        assertEquals("SEE_LOG_FOR_DETAILS", l_bundle.getFormattedString("SEE_LOG_FOR_DETAILS", "install.log"));
        assertEquals("Document Store 2", l_bundle.getFormattedString("DOCUMENT_STORE_NAME_FORMAT", "2"));
    }
}
