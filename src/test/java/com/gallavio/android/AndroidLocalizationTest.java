/*
 * Checks AndroidLocalization against the app's string resources under Robolectric: plain lookups,
 * the fallback for unknown keys and error codes, and texts combined with a source name or a count.
 */
package com.gallavio.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocalizationTest {

    /**
     * JUnit builds a fresh test object for each method, so each test gets its own instance.
     */
    private final AndroidLocalization localization =
            new AndroidLocalization(RuntimeEnvironment.getApplication());

    @Test
    public void keysAreLookedUpAsStringResourcesAndAMissingKeyComesBackAsItself() {
        assertEquals("Continue", localization.getLanguage("dialog_continue"));
        assertEquals("no_such_key_here", localization.getLanguage("no_such_key_here"));
        // BasicLocalization falls back to the generic message when the code has no text.
        assertEquals(localization.getLanguage("user_message_for_error__generic__joiningfamily"),
                localization.getLanguageWithErrorCode("-99", "joiningfamily"));
    }

    @Test
    public void sourceTextsPreferTheTextOfTheSourceAndFillInItsNameAndNumber() {
        assertEquals("Pictures", localization.getLanguageWithSource("type", "pictures"));
        // For the same key, music gives Playlists and videos gives Albums, so the label is picked
        // per source and the number is filled in as (3).
        assertEquals("Playlists (3)", localization.getLanguageWithNumber("actionbar_action_labels", "music", 3));
        assertEquals("Albums (3)", localization.getLanguageWithNumber("actionbar_action_labels", "videos", 3));
        assertEquals("Reset pictures", localization.getLanguageWithSource("reset_screen_title", "pictures"));
    }
}
