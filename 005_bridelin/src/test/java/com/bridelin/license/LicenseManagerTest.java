package com.bridelin.license;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The licence check that the installer and the server start rest on refuses an empty key, a key
 * of no known type and keys whose digest does not match, whatever their dates.
 */
public class LicenseManagerTest
{
    @Test
    public void keysWithoutAValidDigestAreRefused() throws Exception
    {
        // Each key is refused for its type or its digest alone, so both checks must fail whatever
        // date it carries, including a date computed at run time.
        for (String l_key : new String[] { "", "TRIAL-0123456789abcdef-10-2030/01/01",
                                           "EVAL-0123456789abcdef-10-" + LicenseKey.createDateString(30),
                                           "OEM-acme-0123456789abcdef-10-2030/01/01" })
        {
            LicenseKey l_licence = new LicenseKey(l_key);
            assertFalse(l_key, l_licence.isValidToRun());
            assertFalse(l_key, l_licence.isValidToInstall());
        }
        assertFalse(new LicenseManager(null).checkLicense("EVAL-0123456789abcdef-10-" + LicenseKey.createDateString(30)));
    }
}
