package com.RaldaRa.SaifAmer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Does the host's part for the tests: runs the services the app starts, delivers broadcasts. */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service started so far and those they start in turn; gives their class names. */
    @SuppressWarnings("unchecked")
    static List<String> runStartedServices() throws Exception {
        List<String> ran = new ArrayList<>();
        idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            ran.add(service.getSimpleName());
            if (IntentService.class.isAssignableFrom(service))
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
        }
        return ran;
    }

    /** Collects the local broadcasts with these actions (category DEFAULT, as the app sends). */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }
}
