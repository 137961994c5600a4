/*
 * Checks a first launch from start to finish. The launcher shows the privacy consent dialog, and
 * tapping its accept text brings the game activity to the top. The game's script then gets an
 * answer saying that consent was given.
 */
package com.cocos.game;

import static org.junit.Assert.assertTrue;

import com.cocos.game.privacy.CocosPrivacyAuthorizationDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppDriver app;

    @After
    public void closeApp() {
        app.close();
    }

    @Test
    public void firstLaunchAsksConsentThenTheGameAnswersItsScript() throws Exception {
        app = AppDriver.launch();
        // getLatestDialog looks only at the newest dialog Robolectric recorded, so this holds only
        // while nothing else shows a dialog after the consent dialog during launch.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CocosPrivacyAuthorizationDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        app.tap("同意并继续");

        assertTrue(app.top() instanceof AppActivity);
        JSONObject response = app.request("qyj_privacy_authorization_request", "start-1",
                "getAuthorization", new JSONObject());
        assertTrue(response.getBoolean("success"));
        assertTrue(response.getJSONObject("data").getBoolean("authorized"));
    }
}
