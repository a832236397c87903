/*
 * Resets test state and starts MainActivity under Robolectric. Without an account it must forward
 * to LoginActivity. A signed-in account must get the home screen, with HomeFragment in the
 * container.
 */
package mellevel.reward.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import mellevel.reward.app.activity.LoginActivity;
import mellevel.reward.app.activity.MainActivity;
import mellevel.reward.app.fragment.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Resets shared state so each test starts without an account.
        TestSupport.reset();
    }

    @Test
    public void withoutAccountTheLauncherOpensLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next started activity shows where MainActivity sent the user when no account exists.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withAccountTheLauncherShowsHome() {
        // Signing in first creates the account that MainActivity looks for.
        TestSupport.signIn("9876543210");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.you_earn_textview));
        assertEquals(HomeFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }
}
