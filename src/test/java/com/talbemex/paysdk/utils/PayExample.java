package com.talbemex.paysdk.utils;

import static com.talbemex.paysdk.utils.PayTests.idleUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the game's part, as Unity would call the plug-in, against the pay server at paysdk.server
 * (started apart, see README): init, pay for one good, the player's press on the pay dialog's
 * confirm, exit. Not in the default test run: mvn test -Dtest=PayExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    @Test
    public void playTheGamesPart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("init: " + PaySdkUtils.init(activity));
        PaySdkUtils.pay(activity, "{\"goodId\":\"gold-6\",\"goodName\":\"600 gold\",\"goodFee\":600,\"goodCount\":1,\"extra\":\"level 3\"}");
        // The dialog shows once the order and its image are there; an error reaches the game at once.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null || !UnityPlayer.received.isEmpty());
        if (ShadowDialog.getLatestDialog() != null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil(() -> !UnityPlayer.received.isEmpty());
        }
        for (String message : UnityPlayer.received) {
            System.out.println("the game received: " + message);
        }
        PaySdkUtils.exit();
    }
}
