package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocos.game.privacy.CocosPrivacyAuthorizationActivity;
import com.cocos.lib.JsbBridgeWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as Android would inside Robolectric: starts the launcher, starts each activity of
 * this app that the app starts, pauses the one it covers, destroys the ones that finish, and lets
 * the main looper and background threads settle. Intents for other apps are kept for the caller.
 */
public final class AppDriver {
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    public final List<Intent> externalIntents = new ArrayList<>();
    /** Every activity intent the app started, its own and other apps'. */
    public final List<Intent> startedIntents = new ArrayList<>();
    public final List<JsbBridgeWrapper.ScriptEvent> scriptEvents = new ArrayList<>();
    /** The last system permission request that the app started, for answerPermissions. */
    public Intent permissionRequest;
    /** Settling moves the app's clock on by the real time that has passed; a test may stop it. */
    public boolean clockRuns = true;
    private long clockSyncedAt = System.currentTimeMillis();
    private int toastsSeen;
    private int dialogsSeen;

    public static AppDriver launch() {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(driver.application, CocosPrivacyAuthorizationActivity.class.getName()));
        driver.settle();
        return driver;
    }

    /** Launches the app and accepts the consent dialog: the game activity is then on top. */
    public static AppDriver startGame() {
        AppDriver driver = launch();
        driver.tap("同意并继续");
        if (!(driver.top() instanceof AppActivity)) {
            throw new AssertionError("the game did not start: " + driver.top());
        }
        return driver;
    }

    /** The activity on top, or null when every activity has finished. */
    public Activity top() {
        for (int index = controllers.size() - 1; index >= 0; index--) {
            Activity activity = controllers.get(index).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** Sends an event from the game's script to the native side, then settles. */
    public void send(String event, String json) {
        JsbBridgeWrapper.getInstance().dispatchEventToNative(event, json);
        settle();
    }

    /** Sends {"id", "action", "data"} and returns the answer sent on responseEvent for that id. */
    public JSONObject request(String event, String id, String action, JSONObject data) {
        try {
            send(event, new JSONObject().put("id", id).put("action", action).put("data", data).toString());
        } catch (JSONException exception) {
            throw new AssertionError(exception);
        }
        return awaitResponse(event.replace("_request", "_response"), id);
    }

    /** Waits (bounded) for the first answer with this id on the event not yet taken. */
    public JSONObject awaitResponse(String event, String id) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            for (int index = 0; index < scriptEvents.size(); index++) {
                JsbBridgeWrapper.ScriptEvent sent = scriptEvents.get(index);
                if (!sent.event.equals(event)) {
                    continue;
                }
                try {
                    JSONObject response = new JSONObject(sent.arg);
                    if (id.equals(response.optString("id"))) {
                        scriptEvents.remove(index);
                        return response;
                    }
                } catch (JSONException exception) {
                    throw new AssertionError(exception);
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no " + event + " for " + id + "; sent: " + scriptEvents);
            }
            settle();
        }
    }

    /** Taps the shown view whose text is text: a dialog's of the top activity first, then its own. */
    public void tap(String text) {
        View target = null;
        Activity activity = top();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogs.size() - 1; index >= 0 && target == null; index--) {
            Dialog dialog = dialogs.get(index);
            if (dialog.isShowing() && dialog.getWindow() != null && activityOf(dialog) == activity) {
                target = tapIn(dialog.getWindow().getDecorView(), text);
            }
        }
        if (target == null && activity != null) {
            target = tapIn(activity.getWindow().getDecorView(), text);
        }
        if (target == null) {
            throw new AssertionError("nothing shown reads " + text);
        }
        settle();
    }

    private static Activity activityOf(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static View tapIn(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (text.contentEquals(shown)) {
                view.performClick();
                return view;
            }
            if (shown instanceof Spanned) {
                Spanned spanned = (Spanned) shown;
                for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                    if (text.contentEquals(spanned.subSequence(
                            spanned.getSpanStart(span), spanned.getSpanEnd(span)))) {
                        span.onClick(view);
                        return view;
                    }
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = tapIn(group.getChildAt(index), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses back on the top activity, or on the dialog shown over it. */
    public void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogs.size() - 1; index >= 0; index--) {
            Dialog dialog = dialogs.get(index);
            if (dialog.isShowing() && activityOf(dialog) == top()) {
                dialog.dispatchKeyEvent(new android.view.KeyEvent(
                        android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                dialog.dispatchKeyEvent(new android.view.KeyEvent(
                        android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                settle();
                return;
            }
        }
        top().onBackPressed();
        settle();
    }

    /** The user leaves for another app and comes back to the top activity. */
    public void leaveAndReturn() {
        ActivityController<? extends Activity> controller = controllerOf(top());
        controller.windowFocusChanged(false).pause().stop();
        settle();
        controller.restart().start().resume().windowFocusChanged(true);
        settle();
    }

    /** Delivers another app's answer to the activity that started it for a result. */
    public void answer(Intent request, int resultCode, Intent data) {
        shadowOf(top()).receiveResult(request, resultCode, data);
        settle();
    }

    /**
     * The user answers the last system permission request: the permissions named are granted, the
     * others denied. As on Android, the answer comes back to the top activity as the result of the
     * REQUEST_PERMISSIONS activity that it started.
     */
    public String[] answerPermissions(String... granted) {
        String[] requested = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        List<String> grantedList = java.util.Arrays.asList(granted);
        int[] results = new int[requested.length];
        for (int index = 0; index < results.length; index++) {
            boolean grant = grantedList.contains(requested[index]);
            if (grant) {
                shadowOf(application).grantPermissions(requested[index]);
            }
            results[index] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(top()).receiveResult(permissionRequest, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, requested)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
        return requested;
    }

    /** Time passes for the app, on its clock and in real time, then the app settles. */
    public void waitFor(long milliseconds) throws InterruptedException {
        Thread.sleep(milliseconds);
        settle();
    }

    /** Finishes every activity, so that each bridge is released. */
    public void close() {
        for (int index = controllers.size() - 1; index >= 0; index--) {
            ActivityController<? extends Activity> controller = controllers.get(index);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        JsbBridgeWrapper.getInstance().takeEventsSentToScript();
    }

    /**
     * Lets the main looper and background threads run until nothing has changed for a while (at
     * most a few seconds), starting the app's own activities as they are asked for. The main
     * looper's clock first catches up with the real time that has passed, unless it is stopped.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 5_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline
                && System.currentTimeMillis() - quietSince < 150) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockRuns ? now - clockSyncedAt : 0));
            clockSyncedAt = now;
            boolean changed = startRequestedActivities();
            changed |= finishActivities();
            List<JsbBridgeWrapper.ScriptEvent> sent = JsbBridgeWrapper.getInstance().takeEventsSentToScript();
            changed |= !sent.isEmpty();
            scriptEvents.addAll(sent);
            if (changed) {
                quietSince = System.currentTimeMillis();
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private boolean startRequestedActivities() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            startedIntents.add(intent);
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(application.getPackageName())) {
                start(intent);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = intent;
            } else {
                externalIntents.add(intent);
            }
            started = true;
        }
        return started;
    }

    private void start(Intent intent) {
        Activity covered = top();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            if (covered != null) {
                controllerOf(covered).windowFocusChanged(false).pause();
            }
            controllers.add(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
        } catch (ClassNotFoundException exception) {
            throw new AssertionError(exception);
        }
    }

    private boolean finishActivities() {
        boolean finished = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
                finished = true;
                Activity shown = top();
                if (shown != null) {
                    ActivityController<? extends Activity> below = controllerOf(shown);
                    if (!shown.isDestroyed()) {
                        below.resume().windowFocusChanged(true);
                    }
                }
            }
        }
        return finished;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    /** The texts of the newest dialog that the top activity shows, or none. */
    public List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogs.size() - 1; index >= 0; index--) {
            Dialog dialog = dialogs.get(index);
            if (dialog.isShowing() && activityOf(dialog) == top()) {
                collectTexts(dialog.getWindow().getDecorView(), texts);
                break;
            }
        }
        return texts;
    }

    /** Toast texts and dialog texts shown since the last call. */
    public List<String> newlyShown() {
        List<String> shown = new ArrayList<>();
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            shown.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogsSeen; index < dialogs.size(); index++) {
            Dialog dialog = dialogs.get(index);
            if (dialog.getWindow() != null) {
                List<String> texts = new ArrayList<>();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                shown.add("dialog: " + String.join(" | ", texts));
            }
        }
        dialogsSeen = dialogs.size();
        return shown;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collectTexts(group.getChildAt(index), texts);
            }
        }
    }
}
