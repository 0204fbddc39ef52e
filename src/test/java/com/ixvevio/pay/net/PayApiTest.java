/*
 * Runs PayApi's create, query, image and cancel calls against the stub pay server, which is
 * started once for the class. Each call waits on its callback by idling the main looper, where the
 * tasks deliver. Every helper makes a fresh Result, so the results of separate calls never mix.
 * Nothing here clears server.orders, so orders pile up across the tests.
 */
package com.ixvevio.pay.net;

import static com.talbemex.paysdk.utils.PayTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixvevio.pay.PayInfo;
import com.talbemex.paysdk.utils.PayTests;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import payserver.PayServerStub;

// Native graphics decode images for real, so bytes that are no image give no Bitmap.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PayApiTest {
    /**
     * These match the keys PayTests.startServer gives the stub, so requests signed with them pass
     * its checkedParams.
     */
    private static final String APP_KEY = "demo-app-key";
    private static final String CHANNEL_KEY = "demo-channel-key";
    private static PayServerStub server;

    /** Records what a task's callback got. */
    private static class Result implements PayApi.OrderCallback {
        /**
         * Both callbacks write done last, so once await sees it set, data, code and message are
         * already filled in.
         */
        volatile boolean done;
        Object data;
        /**
         * Only onError sets code, so -1 remains after a success.
         */
        int code = -1;
        String message;

        @Override
        public void onSuccess(Object data) {
            this.data = data;
            this.done = true;
        }

        @Override
        public void onError(int code, String message, Throwable cause) {
            this.code = code;
            this.message = message;
            this.done = true;
        }

        /**
         * Fails the test through idleUntil if no callback arrives in time, and returns this so the
         * caller can read a field in the same expression.
         */
        Result await() {
            idleUntil(() -> this.done);
            return this;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = PayTests.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static PayInfo createOrder() {
        Result result = new Result();
        PayApi.createOrder(new PayInfo("Gold", 600, 2, 0, "", "level=3 & more"), APP_KEY, CHANNEL_KEY, result);
        // The cast holds because CreateOrderTask returns the PayInfo it filled; after an error,
        // data stays null.
        return (PayInfo) result.await().data;
    }

    private static Result queryOrder(String orderId) {
        Result result = new Result();
        PayApi.queryOrder(orderId, APP_KEY, CHANNEL_KEY, result);
        return result.await();
    }

    private static Result loadImage(String url) {
        Result result = new Result();
        PayApi.loadImage(url, result);
        return result.await();
    }

    @Test
    public void createOrderGivesTheOrderAndItsPayImage() {
        PayInfo order = createOrder();
        assertTrue(server.orders.containsKey(order.getOrderId()));
        assertTrue(order.getPayImageUrl().endsWith("/qrcode/" + order.getOrderId() + ".png"));
    }

    @Test
    public void queryOrderGivesUnpaidUntilTheOrderIsPaid() {
        String orderId = createOrder().getOrderId();
        // The stub records each new order as false, and putting true into the shared map is the
        // only way an order becomes paid.
        assertEquals(false, queryOrder(orderId).data);
        server.orders.put(orderId, true);
        assertEquals(true, queryOrder(orderId).data);
    }

    @Test
    public void loadImageGivesTheBitmap() {
        Bitmap image = (Bitmap) loadImage(createOrder().getPayImageUrl()).data;
        // 64 is the width of the plain PNG the stub draws; with NATIVE graphics this needs a real
        // decode.
        assertEquals(64, image.getWidth());
    }

    @Test
    public void cancelStopsThePendingTaskWithoutCallingBack() {
        Result result = new Result();
        PayApi.createOrder(new PayInfo("Gold", 600, 1, 0, "", ""), APP_KEY, CHANNEL_KEY, result);
        PayApi.cancel(result);
        // Waits until JsonTask.getTask finds no task for this callback, then checks that neither
        // callback ran.
        idleUntil(() -> JsonTask.getTask(result) == null);
        assertFalse(result.done);
    }

    @Test
    public void theServersRefusalReachesOnErrorWithItsMsg() {
        Result result = new Result();
        // The app key is still known, so the stub answers status 200 with the msg "bad signature".
        PayApi.createOrder(new PayInfo("Gold", 600, 1, 0, "", ""), APP_KEY, "another-channel-key", result);
        assertEquals(JsonTask.Callback.ERROR_NETWORK, result.await().code);
        assertEquals("bad signature", result.message);
    }

    @Test
    public void aRefusalWith403GivesTheAuthCode() {
        Result result = new Result();
        // An unknown app key makes the stub answer 403, and the message is expected to start with
        // that status.
        PayApi.createOrder(new PayInfo("Gold", 600, 1, 0, "", ""), "another-app-key", CHANNEL_KEY, result);
        assertEquals(JsonTask.Callback.ERROR_AUTH_FAILURE, result.await().code);
        assertTrue(result.message.startsWith("403"));
    }

    @Test
    public void transportFailuresGiveTheirCodes() {
        // Nothing is expected to listen on loopback port 1, so the connection is refused.
        assertEquals(JsonTask.Callback.ERROR_CONNECTION, loadImage("http://127.0.0.1:1/a.png").code);
        // a JSON answer is no image
        Result notAnImage = loadImage(System.getProperty("paysdk.server") + "/api/order-status?key=" + APP_KEY);
        // With only key sent, the key is known but the sign does not match, so the stub answers
        // 200 with a JSON "bad signature" body, and decoding that as an image fails.
        assertEquals(JsonTask.Callback.ERROR_PARSE, notAnImage.code);
        // 0123 was never created by the stub, whose ids are 32 hex characters, so sendPayImage
        // answers 404 with no body.
        Result notFound = loadImage(System.getProperty("paysdk.server") + "/qrcode/0123.png");
        assertEquals(JsonTask.Callback.ERROR_NETWORK, notFound.code);
        assertTrue(notFound.message.startsWith("404"));
    }
}
