/*
 * Checks that launching the app ends on the driver sign-in screen.
 */
package uk.co.jalsabex.driver;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startsAtSignInOnceTheUpdatePolicyIsChecked() {
        launch();
        see("Driver sign in");
    }
}
