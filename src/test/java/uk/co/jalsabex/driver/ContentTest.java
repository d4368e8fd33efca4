/*
 * Drives the signed-in app through contact details at onboarding and in settings, the offline
 * inbox and reconnection, the bottom tabs with their badges, a message's PDF and the knowledgebase
 * search. badge reads a tab's count from the views on screen, which lets the tests watch counts
 * fall as items are opened. One test adds a null entry to the activity's notices list to check
 * that the Bulletins tab still draws.
 */
package uk.co.jalsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Contact details, inbox and offline mode, tabs and badges, messages, knowledge. */
public class ContentTest extends AppTest {
    /** The count on a tab of the bottom navigation, or null when it shows none. */
    String badge(String tab) {
        // The tab is the view group whose content description equals the name. Its count is a
        // TextView whose grandparent is that group and whose text matches [0-9+]+, such as "2" or
        // "9+".
        for (View view : shown())
            if (view instanceof ViewGroup && tab.equals(String.valueOf(view.getContentDescription()))) {
                for (View inner : shown())
                    if (inner instanceof TextView && inner.getParent().getParent() == view
                            && ((TextView) inner).getText().toString().matches("[0-9+]+"))
                        return ((TextView) inner).getText().toString();
                // A tab with no count TextView gives null, and a name with no matching tab fails
                // the test below.
                return null;
            }
        throw new AssertionError("No tab " + tab);
    }

    @Test
    public void contactDetailsAreRequiredAtOnboardingAndEditableInSettings() {
        // A new driver is asked for an email address after agreeing, before home is reached, while
        // the work mobile stays optional in settings.
        launch();
        signIn("Lee Jones", "jones-lee-1");
        answerBiometricOffer(false);
        tap("Agree and continue");
        see("Your contact details");
        type("Email address (required)", "lee.jones@example.com");
        tap("Save and continue");
        see("awaiting your signature");
        tap("Settings");
        see("Contact details");
        type("Work mobile (optional)", "07700 900303");
        tap("Save contact details");
        see("Contact details saved.");
    }

    @Test
    public void theInboxIsKeptForOfflineUseAndReconnects() throws Exception {
        signInToHome();
        see("Winter driving and vehicle preparation");
        // With the server stopped, Refresh falls back to the saved documents and marks the inbox
        // offline.
        server.stop();
        tap("Refresh");
        see("Offline · Saved documents");
        see("North Depot gate code change");
        server.restart();
        tap("Reconnect");
        until("the reconnection", () -> !screenText().contains("Offline"));
        see("2 awaiting your signature");
    }

    @Test
    public void tabsShowTheirListsAndBadgesFallOnceSeen() {
        signInToHome();
        // Before anything is opened, Messages counts 2 and Knowledgebase counts 3.
        until("the badges", () -> "2".equals(badge("Messages")));
        assertEquals("3", badge("Knowledgebase"));
        tap("Messages");
        see("Welcome to the driver app");
        tap("Welcome to the driver app");
        see("This app shows your rota");
        // Opening one message lowers the Messages badge from 2 to 1.
        until("the message to count as seen", () -> "1".equals(badge("Messages")));
        tap("My shifts");
        see("Shift clock");
        tap("Knowledgebase");
        see("Vehicle daily check");
        // A list entry that is no notice is passed over.
        ReflectionHelpers.<JSONArray>getField(activity, "notices").put(JSONObject.NULL);
        tap("Bulletins");
        see("2 awaiting your signature");
    }

    @Test
    public void aMessageOpensItsPdf() {
        signInToHome();
        tap("Messages");
        tap("Updated fuel card guidance");
        see("Please read the attached guide.");
        tap("Read fuel-card-guidance.pdf");
        see("Page 1 of 1");
        // Back from the attachment returns to the message text, not to the message list.
        tap("Back");
        see("Please read the attached guide.");
    }

    @Test
    public void theKnowledgebaseSearchesAndOpensDocuments() {
        signInToHome();
        tap("Knowledgebase");
        see("Incident reporting guide");
        type("Search guidance", "tachograph");
        tap("Search");
        see("Search results");
        see("Drivers' hours and tachograph rules");
        // Results hold only the matching document, so an unrelated title must be gone from the
        // screen.
        assertFalse(screenText().contains("Vehicle daily check"));
        tap("Drivers' hours and tachograph rules");
        see("Page 1 of 1");
    }
}
