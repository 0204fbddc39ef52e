/*
 * Drives the plug-in through PaySdkUtils as the game would, with the stub server answering and the
 * UnityPlayer stub recording what the game receives. Before each test, a new activity is built,
 * the received messages and the orders are cleared, and init runs again. Dialogs are found through
 * ShadowDialog.getLatestDialog, and their buttons are pressed directly.
 */
package com.talbemex.paysdk.utils;

import static com.talbemex.paysdk.utils.PayTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.talbemex.payhandlers.ShaFaGuanjiaPayHandler;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import payserver.PayServerStub;

@RunWith(RobolectricTestRunner.class)
public class PaySdkUtilsTest {
    /**
     * goodId gold-6 becomes the second field of every result message.
     */
    private static final String GOOD = "{\"goodId\":\"gold-6\",\"goodName\":\"Gold\",\"goodFee\":600,\"goodCount\":1,\"extra\":\"level 3\"}";
    private static PayServerStub server;
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PayTests.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initPlugin() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.received.clear();
        server.orders.clear();
        PaySdkUtils.init(activity);
    }

    /** Pays for GOOD and waits for the pay dialog, which shows the new order's image. */
    private AlertDialog payUntilTheDialogShows() {
        Dialog before = ShadowDialog.getLatestDialog();
        PaySdkUtils.pay(activity, GOOD);
        // Compares against the dialog seen before the pay, since getLatestDialog still returns an
        // earlier dialog from the same test.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What the game receives when the player presses button; paid marks the order paid first. */
    private String pressAndReceive(int button, boolean paid) {
        UnityPlayer.received.clear();
        // Clearing the orders leaves just the order this pay creates, so iterator().next() below
        // finds it.
        server.orders.clear();
        AlertDialog dialog = payUntilTheDialogShows();
        String orderId = server.orders.keySet().iterator().next();
        // For example, (BUTTON_POSITIVE, true) makes the handler's query get true and send
        // PAY_SUCCESS 0, while false sends PAY_FAILED 1.
        server.orders.put(orderId, paid);
        dialog.getButton(button).performClick();
        idleUntil(() -> !UnityPlayer.received.isEmpty());
        // The order id is random, so it is replaced to let the expected strings stay fixed.
        return UnityPlayer.received.get(0).replace(orderId, "<order>");
    }

    private void idleAWhile() {
        // A one-element array lets the lambda count; 51 rounds of idling and 10 ms sleeps give
        // late callbacks time to arrive.
        int[] rounds = {0};
        idleUntil(() -> ++rounds[0] > 50);
    }

    @Test
    public void initReadsTheManifestAndCreatesTheChannelsHandler() {
        // init's answer has three fields separated by '|', and UUID.fromString throws if the first
        // one is not a UUID.
        String[] parts = PaySdkUtils.init(activity).split("\\|");
        UUID.fromString(parts[0]);
        assertEquals(PayChannel.SHAFAGUANJIA, parts[1]);
        assertEquals("demo-umeng-key", parts[2]);
        assertTrue(PaySdkUtils.handler instanceof ShaFaGuanjiaPayHandler);
    }

    @Test
    public void payEndsWithTheResultThatThePressGives() {
        // The first numbers are ShaFaGuanjiaPayHandler's codes: PAY_SUCCESS 0, PAY_FAILED 1 and
        // PAY_CANCEL 2.
        assertEquals("PayManager.OnPayResult(0,gold-6,<order>)", pressAndReceive(DialogInterface.BUTTON_POSITIVE, true));
        assertEquals("PayManager.OnPayResult(1,gold-6,<order>)", pressAndReceive(DialogInterface.BUTTON_POSITIVE, false));
        assertEquals("PayManager.OnPayResult(2,gold-6,<order>)", pressAndReceive(DialogInterface.BUTTON_NEGATIVE, false));
    }

    @Test
    public void exitEndsThePayWithNothingSent() {
        PaySdkUtils.pay(activity, GOOD);
        // Exiting before the order task answers must leave the game with no message; the second
        // half exits while the dialog shows.
        PaySdkUtils.exit();
        idleAWhile();
        assertTrue(UnityPlayer.received.isEmpty());
        AlertDialog dialog = payUntilTheDialogShows();
        PaySdkUtils.exit();
        idleAWhile();
        assertFalse(dialog.isShowing());
        assertTrue(UnityPlayer.received.isEmpty());
    }

    @Test
    public void payWithJsonThatDoesNotParseSendsFailed() {
        PaySdkUtils.pay(activity, "{\"goodId\":");
        // Broken JSON is expected to give PAY_FAILED at once, with null for both the good and the
        // order.
        assertEquals("[PayManager.OnPayResult(1,null,null)]", UnityPlayer.received.toString());
    }

    @Test
    public void generateOrderIdGives32HexCharacters() {
        // 32 lowercase hex characters is the shape of a UUID without its dashes.
        assertTrue(PaySdkUtils.generateOrderId().matches("[0-9a-f]{32}"));
    }
}
