/*
 * Signs in through the SignInJobs rule, builds the plan chooser and waits for the server's plans
 * to fill its list. It then checks that tapping the paid plan leaves the screen open with a
 * not-activated toast and no current subscription on the server. Finally, continuing must lead to
 * the terms screen.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.widget.ListView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.sapisync.SapiException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The plan chooser after the first login: it lists the server's plans, a paid plan is not
 * activated without payment, and continuing leads to the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidChooseSubscriptionScreenTest {

    @Rule
    public final SignInJobs jobs = new SignInJobs();

    @Test
    public void listsTheServerPlansAndAPaidChoiceStaysUnpaid() throws Exception {
        jobs.walkToLoginAndSignIn();
        AndroidChooseSubscriptionScreen screen = jobs.start(AndroidChooseSubscriptionScreen.class);
        final ListView plans = (ListView) screen.findViewById(R.id.subscription_plans);
        // The plan list is filled asynchronously; a non-null adapter marks the server's answer.
        SignInJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return plans.getAdapter() != null;
            }
        });
        assertEquals(2, plans.getAdapter().getCount());
        assertEquals("Free - 0.0", plans.getAdapter().getItem(0));
        assertEquals("Premium - 4.99 EUR", plans.getAdapter().getItem(1));

        // Clearing earlier toasts means the toast awaited after the tap can only come from it.
        ShadowToast.reset();
        // Position 1 is the "Premium - 4.99 EUR" entry asserted above.
        plans.performItemClick(null, 1, 1);
        SignInJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(AppInitializer.i(jobs.app).getLocalization().getLanguage("subscription_not_activated"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        try {
            // Only SubscriptionNotFound from the server counts as proof that nothing was
            // activated; a normal return reaches fail.
            new SubscriptionHandler(jobs.configuration).getCurrentSubscriptionInfo();
            fail("the paid plan was activated");
        } catch (SapiException.SubscriptionNotFound expected) {
        }

        // Continuing without a paid plan must still start the terms screen, which jobs.start looks
        // for next.
        screen.findViewById(R.id.subscription_continue).performClick();
        jobs.start(AndroidTermsOfServiceScreen.class);
    }
}
