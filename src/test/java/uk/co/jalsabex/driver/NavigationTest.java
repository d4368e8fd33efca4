/*
 * Signs in, then opens a bulletin, a rota day and a knowledgebase document in turn, pressing back
 * after each and checking for text from the screen it was opened from.
 */
package uk.co.jalsabex.driver;

import org.junit.Test;

/** Back goes from each inner screen to the one it came from. */
public class NavigationTest extends AppTest {
    @Test
    public void backReturnsFromInnerScreens() {
        signInToHome();
        tap("North Depot gate code change");
        see("Page 1 of 1");
        activity.onBackPressed();
        see("2 awaiting your signature");

        tap("My shifts");
        tap("View day · " + ShiftsTest.TODAY);
        see("Back to My shifts");
        activity.onBackPressed();
        see("Daily rota");

        tap("Knowledgebase");
        tap("Vehicle daily check");
        see("Page 1 of 1");
        activity.onBackPressed();
        see("3 documents");
    }
}
