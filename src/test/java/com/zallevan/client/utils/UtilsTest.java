/*
 * Checks how Utils picks a message's text: first the platform's i18n table for the current locale,
 * then the default table, then the caller's text. tearDown restores the locale and clears all four
 * tables after each test.
 */
package com.zallevan.client.utils;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The messages a refused request or start shows come from the platform's language tables.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Captured when the test instance is created, so tearDown can put back the JVM's default
     * locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        Utils.setI18EnConfig("");
        Utils.setI18CnConfig("");
        Utils.setDefaultEnConfig("");
        Utils.setDefaultCnConfig("");
    }

    @Test
    public void messagesComeFromTheLanguagesTablesWithTheCallersTextAsFallback() {
        Utils.setDefaultEnConfig("{\"client\":{\"5021309\":\"Busy\"},\"server\":{\"10008\":\"Device busy\"}}");
        Utils.setDefaultCnConfig("{\"client\":{\"5021309\":\"cn-busy\"}}");
        Utils.setI18EnConfig("");

        Locale.setDefault(Locale.ENGLISH);
        assertEquals("Busy", Utils.getCnStringByKey(5021309, "given"));
        // With true the server section is read. Without it the client section is used, which has
        // no 10008, so the caller's text comes back.
        assertEquals("Device busy", Utils.getLocalizedString("10008", "given", true));
        assertEquals("given", Utils.getLocalizedString("10008", "given"));

        // The platform's own table wins over the default one; one without the section gives the
        // caller's text.
        Utils.setI18EnConfig("{\"client\":{\"5021309\":\"Busy now\"}}");
        // Text that is not JSON does not replace the table set on the line before.
        Utils.setI18EnConfig("{not json");
        assertEquals("Busy now", Utils.getLocalizedString("5021309", "given"));
        assertEquals("given", Utils.getLocalizedString("10008", "given", true));

        Locale.setDefault(Locale.CHINA);
        assertEquals("cn-busy", Utils.getCnStringByKey(5021309, "given"));
        assertEquals("given", Utils.getLocalizedString("10008", "given", true));
    }
}
