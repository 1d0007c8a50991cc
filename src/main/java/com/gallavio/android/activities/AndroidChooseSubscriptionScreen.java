/*
 * Lists the subscription plans read from the server and sends the plan the user taps back to the
 * server, moving on in the app flow when that save returns a response. onCreate wires the views
 * and ends by starting loadPlans, which reads the plans on a background thread and hands them to
 * showPlans on the UI thread. showPlans fills the shared plans list in the same order as the row
 * labels, so a row position picks the matching plan. A successful choosePlan and the continue
 * button both end in goOn, which records the screen as shown, saves the configuration and opens
 * the next screen of the flow.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The choose subscription screen (screen 18): lists the server's plans, cheapest first, and asks
 * the server for the one the user picks; the server decides whether the plan is active. The
 * continue button leaves the screen for the next one of the flow.
 */
public class AndroidChooseSubscriptionScreen extends BasicActivity implements Screen {

    private static final String TAG_LOG = AndroidChooseSubscriptionScreen.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;
    private Localization localization;
    private SubscriptionHandler subscriptionHandler;
    private ListView planList;
    private TextView emptyText;
    /**
     * Holds the plans in row order. Only showPlans changes it and only the click listener reads
     * it, both on the UI thread; being final, the listener's reference stays valid while it is
     * cleared and refilled.
     */
    private final List<SubscriptionPlan> plans = new ArrayList<SubscriptionPlan>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_subscription);
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        configuration = appInitializer.getConfiguration();
        localization = appInitializer.getLocalization();
        // One handler per screen, built from the shared configuration and used by both the loading
        // thread and the saving thread.
        subscriptionHandler = new SubscriptionHandler(configuration);
        setTitle(localization.getLanguage("subscription_title"));

        emptyText = (TextView) findViewById(R.id.subscription_empty);
        emptyText.setText(localization.getLanguage("subscription_no_plans"));
        planList = (ListView) findViewById(R.id.subscription_plans);
        planList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into plans because showPlans adds each plan and its
                // row at the same index; tapping the third row picks plans.get(2).
                choosePlan(plans.get(position));
            }
        });
        Button next = (Button) findViewById(R.id.subscription_continue);
        next.setText(localization.getLanguage("subscription_continue"));
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goOn();
            }
        });
        // Loading starts last, so the list and the empty text already exist when showPlans runs.
        loadPlans();
    }

    /**
     * The plans come from the server, so they are read off the UI thread; a failure is only logged
     * and leaves null, which showPlans treats as no plans.
     */
    private void loadPlans() {
        new Thread(new Runnable() {
            public void run() {
                Vector available = null;
                try {
                    available = subscriptionHandler.getAvailableSubscriptionPlans(true);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot read the subscription plans", e);
                }
                // The inner Runnable can only capture a final local, so the result is copied here
                // before being posted.
                final Vector result = available;
                runOnUiThread(new Runnable() {
                    public void run() {
                        showPlans(result);
                    }
                });
            }
        }, "SubscriptionPlans").start();
    }

    /**
     * Rebuilds the rows from scratch; null and an empty vector both end with an empty list and the
     * empty text shown.
     */
    private void showPlans(Vector available) {
        plans.clear();
        List<String> rows = new ArrayList<String>();
        if (available != null) {
            for (int i = 0; i < available.size(); i++) {
                SubscriptionPlan plan = (SubscriptionPlan) available.elementAt(i);
                plans.add(plan);
                // A plan named "Basic" with price 5 and currency EUR gives the row "Basic - 5
                // EUR"; with a null currency it gives "Basic - 5".
                String price = plan.getCurrency() != null
                        ? plan.getPrice() + " " + plan.getCurrency() : String.valueOf(plan.getPrice());
                rows.add(plan.getDisplayName() + " - " + price);
            }
        }
        // The empty text shows only when no plan was added, and is hidden again once a later load
        // finds plans.
        emptyText.setVisibility(plans.isEmpty() ? View.VISIBLE : View.GONE);
        planList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * Asks the server for the plan; a refusal is told to the user, who stays on the plan he has.
     */
    void choosePlan(final SubscriptionPlan plan) {
        new Thread(new Runnable() {
            public void run() {
                boolean saved = false;
                try {
                    SubscriptionHandler.SaveSubscriptionPlanResponse response =
                            subscriptionHandler.saveSubscriptionPlan(plan);
                    // Any non-null response counts as activated; its content is not examined. A
                    // null response or an exception leaves saved false, so the message is shown
                    // and the screen stays.
                    saved = response != null;
                } catch (Exception e) {
                    Log.error(TAG_LOG, "The plan " + plan.getName() + " was not activated", e);
                }
                final boolean activated = saved;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (activated) {
                            goOn();
                        } else {
                            controller.getDisplayManager().showMessage(AndroidChooseSubscriptionScreen.this,
                                    localization.getLanguage("subscription_not_activated"));
                        }
                    }
                });
            }
        }, "SubscriptionSave").start();
    }

    /**
     * The flag is set and saved before navigating; finish then removes this activity, so going
     * back does not return to the plan list.
     */
    private void goOn() {
        configuration.setSubscriptionScreenAlreadyShown(true);
        configuration.save();
        controller.getDisplayManager().showScreen(controller.getAppFlowNavigator().getNextScreenInFlow(this));
        finish();
    }

    /**
     * Screen implementation: the activity is its own UI screen, and its id is the one the flow
     * navigator knows it by.
     */
    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID;
    }
}
