/*
 * Drives the HUFPALCORE bridge of a freshly launched RecordingPage the way the web page calls it,
 * then checks either an Android side effect or the JS callback the bridge records. The side
 * effects checked are a toast, a window flag, a dialog, a finishing activity and a listening
 * socket. Calls that post UI work are followed by idling the main looper, because their effects
 * only appear once the looper runs. The XHR tests start a throwaway loopback HttpServer on a free
 * port, so each request leaves the process and comes back, and they stop the server in finally.
 * Each test gets its own page and core from setUp.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.bridge.RelayServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** HUFPALCORE driven as the page drives it. */
@RunWith(RobolectricTestRunner.class)
public class HufPalCoreTest {
    /**
     * Launched again for every test; it queues each JS call the bridge makes, so tests can wait
     * for a callback with next.
     */
    private RecordingPage page;
    private HufPalCore core;

    @Before
    public void setUp() throws Exception {
        page = RecordingPage.launch();
        // The cast ties every test to the type registered under "HUFPALCORE"; a different type
        // there fails each test in setUp.
        core = (HufPalCore) page.getJavaScriptInterface("HUFPALCORE");
    }

    private static void idle() {
        // Runs every task queued on the main looper; without it, posted toasts, dialogs and window
        // flag changes stay undone under Robolectric's paused looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configFlagsToastAndKeepScreenOn() {
        // Expected values come from the app's resources, not literals, so the test follows
        // whatever the build configures.
        assertEquals(page.getResources().getBoolean(R.bool.CONFIG_ENABLE_DMR), core.isEnabledDMR());
        // The integer resource counts as enabled for any nonzero value.
        assertEquals(page.getResources().getInteger(R.integer.CONFIG_ENABLE_DTS_IN_APP_PURCHASE) != 0, core.isEnabledDTSPurchase());
        assertTrue(core.isSubtitle());

        core.showToast("hello", Toast.LENGTH_SHORT);
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        core.setKeepScreenOn(true);
        idle();
        // Only FLAG_KEEP_SCREEN_ON is masked out, so other window flags cannot affect the check;
        // after setKeepScreenOn(false) that bit alone must be clear, giving 0.
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        core.setKeepScreenOn(false);
        idle();
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void xhrProxyAnswersThroughHttpCallback() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress; a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", exchange -> {
            // The body contains a space so the test can see the bridge URL-encode it: "ok 1" must
            // arrive as "ok%201".
            byte[] body = "ok 1".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Request id 7 is echoed as the callback's first argument so the page can match a
            // reply to its request; the reply is asynchronous, so next waits up to 5 s for it.
            core.sendXmlHttpRequest(7, "http://127.0.0.1:" + server.getAddress().getPort() + "/data", "GET", "", "", "");
            String[] call = page.next("huf.pal._httpCallback");
            // Callback shape: function name, request id, HTTP status, URL-encoded body.
            assertArrayEquals(new String[] {"huf.pal._httpCallback", "7", "200", "ok%201"}, call);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void xhrGetCarriesThePageHeaders() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/auth", exchange -> {
            // String.valueOf turns a missing header into the text "null", so a bridge that drops
            // headers fails with a readable body instead of an exception in the handler.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The last argument is a JSON object of request headers; the echoed "Bearer x" comes
            // back as "Bearer%20x".
            core.sendXmlHttpRequest(9, "http://127.0.0.1:" + server.getAddress().getPort() + "/auth", "GET", "", "",
                    "{\"Authorization\":\"Bearer x\"}");
            String[] call = page.next("huf.pal._httpCallback");
            assertArrayEquals(new String[] {"huf.pal._httpCallback", "9", "200", "Bearer%20x"}, call);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void xhrProxyAnswers500WhenNothingListens() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago,
        // most likely with no listener when the request is made.
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        core.sendXmlHttpRequest(8, "http://127.0.0.1:" + port + "/", "GET", "", "", "");
        // A failed connection is reported as status 500 with an empty body rather than as an
        // exception.
        assertArrayEquals(new String[] {"huf.pal._httpCallback", "8", "500", ""}, page.next("huf.pal._httpCallback"));
    }

    @Test
    public void inputDialogRefusesShortEntryAndCallsBackWithText() throws Exception {
        // Minimum length 3, maximum 10; with empty initial text the confirm button starts
        // disabled.
        core.showNativeDialog("Name", "Enter a name", "false", "", 3, 10, "OK", "Cancel", false);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        EditText edit = dialog.findViewById(R.id.editText);
        Button ok = dialog.findViewById(R.id.positiveButton);
        assertFalse(ok.isEnabled());
        // "ab" has 2 characters, below the minimum of 3, so OK stays disabled; "abcd" has 4,
        // inside 3..10, and enables it. No idle runs between setText and the check, so the enable
        // state must follow the text at once.
        edit.setText("ab");
        assertFalse(ok.isEnabled());
        edit.setText("abcd");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // OK hands the typed text to onDlgCallback and dismisses the dialog.
        assertArrayEquals(new String[] {"huf.pal.onDlgCallback", "abcd"}, page.next("huf.pal.onDlgCallback"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputDialogWithoutInitialTextShowsWithConfirmDisabled() {
        // A null initial text must behave like an empty one: the dialog still shows and confirm
        // stays disabled.
        core.showNativeDialog("Name", "Enter a name", "false", null, 3, 10, "OK", "Cancel", false);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(((Button) dialog.findViewById(R.id.positiveButton)).isEnabled());
    }

    @Test
    public void progressWelcomeAndNetworkDialogsShowAndCallBack() throws Exception {
        core.showWelcomeNativeDialog("Welcome", "Hi", "false", "false", "Go", "Later", false);
        idle();
        Dialog welcome = ShadowDialog.getLatestDialog();
        ((Button) welcome.findViewById(R.id.welcomedialog_negativeButton)).performClick();
        // The welcome dialog's negative button calls onDlgCancelCallback and closes the dialog.
        assertNotNull(page.next("huf.pal.onDlgCancelCallback"));
        assertFalse(welcome.isShowing());

        core.showNetworkNativeDialog("Wi-Fi", "10.0.0.2", "aa:bb", "10.0.0.1");
        idle();
        Dialog network = ShadowDialog.getLatestDialog();
        // The second argument is the text shown as the IP address.
        assertEquals("10.0.0.2", ((android.widget.TextView) network.findViewById(R.id.network_info_dialog_ip_address)).getText().toString());
        network.findViewById(R.id.network_info_dialog_closeButton).performClick();
        assertFalse(network.isShowing());

        final boolean[] hidden = {false};
        // The fourth argument is called when the hide button is pressed; the one-element array
        // lets the lambda record that it ran. Progress 50 must reach the ProgressBar unchanged.
        core.showProgressNativeDialog("Copying", "1 of 2", 50, (d, w) -> hidden[0] = true, null);
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(50, ((android.widget.ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());
        progress.findViewById(R.id.positiveButton).performClick();
        assertTrue(hidden[0]);
        assertFalse(progress.isShowing());
    }

    @Test
    public void progressDialogShowsHideButtonAgainAfterAnUpdateWithoutIt() {
        // A first call with no hide listener, then a second with one: the hide button on the
        // latest dialog must be visible again and call the new listener.
        core.showProgressNativeDialog("Deleting", "", 10, null, null);
        idle();
        final boolean[] hidden = {false};
        core.showProgressNativeDialog("Copying", "1 of 2", 50, (d, w) -> hidden[0] = true, null);
        idle();
        Button hide = ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton);
        assertEquals(android.view.View.VISIBLE, hide.getVisibility());
        hide.performClick();
        assertTrue(hidden[0]);
    }

    @Test
    public void relayListensOnThePortItReports() throws Exception {
        // A positive port, and the same port on a second call, shows the relay is started once and
        // then reused.
        int port = core.getTcpRelayPort();
        assertTrue(port > 0);
        assertEquals(port, core.getTcpRelayPort());
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertTrue(socket.isConnected());
        } finally {
            // The relay is a singleton that outlives the test, so it is stopped in finally to free
            // its port for later tests.
            RelayServer.getInstance().stop();
        }
    }

    @Test
    public void popHostActivityFinishes() {
        // The host activity must be finishing after this call.
        core.popHostActivity();
        assertTrue(page.isFinishing());
    }
}
