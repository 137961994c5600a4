package com.cocos.game;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.cocos.lib.JsbBridgeWrapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as a phone would (the Application, then the launcher) and plays
 * the script file named by -Dapp.script, one line at a time:
 * <pre>
 *   qyj_some_request {"id": "...", "action": "...", "data": {...}}   an event from the game's script
 *   tap 同意并继续                                                    a tap on the shown text
 *   back                                                              the back key
 *   wait 1500                                                         1500 ms pass for the app
 *   allow [PERMISSION ...]                                            the user grants the named
 *                                                                     permissions of the last system
 *                                                                     request (all when none is
 *                                                                     named) and refuses the rest
 *   deny                                                              the user refuses them all
 * </pre>
 * After each line it prints what the app did. Run it with
 * {@code mvn -q test -Dtest=AppRun -Dapp.script=examples/consent-then-request.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private int startedSeen;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("app.script");
        if (script == null || script.isEmpty()) {
            throw new IllegalArgumentException("name the script: -Dapp.script=examples/consent-then-request.txt");
        }
        List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        AppDriver app = AppDriver.launch();
        System.out.println("== start");
        report(app);
        for (String line : lines) {
            String step = line.trim();
            if (step.isEmpty() || step.startsWith("#")) {
                continue;
            }
            System.out.println("== " + step);
            if (step.startsWith("tap ")) {
                app.tap(step.substring(4).trim());
            } else if (step.equals("back")) {
                app.back();
            } else if (step.startsWith("wait ")) {
                app.waitFor(Long.parseLong(step.substring(5).trim()));
            } else if (step.equals("allow")) {
                app.answerPermissions(app.permissionRequest.getStringArrayExtra(
                        PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            } else if (step.startsWith("allow ")) {
                app.answerPermissions(step.substring(6).trim().split("\\s+"));
            } else if (step.equals("deny")) {
                app.answerPermissions();
            } else {
                int space = step.indexOf(' ');
                app.send(step.substring(0, space), step.substring(space + 1).trim());
            }
            report(app);
        }
        app.close();
    }

    private void report(AppDriver app) {
        for (String shown : app.newlyShown()) {
            System.out.println("  " + shown);
        }
        List<Intent> started = app.startedIntents;
        for (; startedSeen < started.size(); startedSeen++) {
            System.out.println("  started: " + started.get(startedSeen));
        }
        for (JsbBridgeWrapper.ScriptEvent event : app.scriptEvents) {
            System.out.println("  to script: " + event);
        }
        app.scriptEvents.clear();
        System.out.println("  on top: " + (app.top() == null ? "nothing" : app.top().getClass().getName()));
    }
}
