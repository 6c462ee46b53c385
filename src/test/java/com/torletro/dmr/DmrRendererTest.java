package com.torletro.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.torletro.dmr.renderer.DmrRenderer;
import com.torletro.dms.PageBridge;
import com.torletro.dms.spark.util.NetUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The renderer as the page drives it, with a controller talking to it over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DmrRendererTest {

    /**
     * UPnP service types, used both in the SOAP body and in the SOAPACTION header.
     */
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";

    PageBridge page;
    DmrRenderer renderer;
    String location;

    @Before
    public void start() throws Exception {
        // Pins the renderer's address to loopback so the test can reach it; cleared in stop so
        // other tests do not inherit it.
        NetUtil.overrideAddress = "127.0.0.1";
        page = new PageBridge(Robolectric.buildActivity(Activity.class).setup().get());
        renderer = new DmrRenderer(page);
        renderer.startDMR("Test Renderer", "page.onDmr");
        // startDMR reports to the page as JSON; its Location is the base URL for every request
        // below.
        JSONObject started = new JSONObject(page.next("DMR Start"));
        assertEquals("Success", started.getString("Status"));
        location = started.getString("Location");
        assertEquals("Started", renderer.getDMRState());
    }

    @After
    public void stop() {
        renderer.stopDMR();
        renderer.uninit();
        NetUtil.overrideAddress = null;
    }

    /**
     * headers is a flat array of name/value pairs.
     */
    static String[] http(String method, String url, String[] headers, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The timeouts make a silent renderer fail the test instead of hanging it.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on 4xx/5xx, so error bodies such as SOAP
        // faults are read from the error stream, which can be null.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        c.disconnect();
        return new String[] {String.valueOf(code), bytes.toString("UTF-8")};
    }

    /** A controller's SOAP action; args are name/value pairs. */
    String[] soap(String path, String service, String action, String... args) throws Exception {
        // args must have an even length; an odd count throws ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + service + "\">");
        for (int i = 0; i < args.length; i += 2) {
            body.append('<').append(args[i]).append('>').append(args[i + 1]).append("</").append(args[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        // Each service takes its actions at <Location>/<service>/control, with the SOAPACTION
        // value quoted as "service#action".
        return http("POST", location + "/" + path + "/control",
                new String[] {"Content-Type", "text/xml; charset=\"utf-8\"", "SOAPACTION", "\"" + service + "#" + action + "\""},
                body.toString());
    }

    @Test
    public void startServesTheDescription() throws Exception {
        String[] rsp = http("GET", location + "/", new String[0], null);
        assertEquals("200", rsp[0]);
        assertTrue(rsp[1].contains("<friendlyName>Test Renderer</friendlyName>"));
        assertTrue(rsp[1].contains("urn:schemas-upnp-org:device:MediaRenderer:1"));
        assertTrue(rsp[1].contains("<UDN>uuid:"));
    }

    @Test
    public void controllerPlaysAndReadsTheStateTheAppSets() throws Exception {
        String uri = "http://127.0.0.1:9/clip.mp4";
        assertEquals("200", soap("MediaRenderer_AVTransport", AVT, "SetAVTransportURI",
                "InstanceID", "0", "CurrentURI", uri, "CurrentURIMetaData", "")[0]);
        // Each accepted action is also passed on to the page, with its arguments as JSON.
        assertEquals(uri, new JSONObject(page.next("SetAVTransportURI")).getString("CurrentURI"));
        assertEquals("200", soap("MediaRenderer_AVTransport", AVT, "Play", "InstanceID", "0", "Speed", "1")[0]);
        assertEquals(uri, new JSONObject(page.next("Play")).getString("CurrentURI"));

        // The controller reads back whatever state the app sets here.
        renderer.setPlayState("PLAYING");
        renderer.setDuration(300);
        renderer.setPosition(75);
        String info = soap("MediaRenderer_AVTransport", AVT, "GetTransportInfo", "InstanceID", "0")[1];
        assertTrue(info, info.contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
        String position = soap("MediaRenderer_AVTransport", AVT, "GetPositionInfo", "InstanceID", "0")[1];
        // 75 s is shown as 0:01:15 and 300 s as 0:05:00, in H:MM:SS form with an unpadded hour.
        assertTrue(position, position.contains("<RelTime>0:01:15</RelTime>"));
        assertTrue(position, position.contains("<TrackDuration>0:05:00</TrackDuration>"));
        assertTrue(position, position.contains("<TrackURI>" + uri + "</TrackURI>"));
    }

    @Test
    public void volumeAndMuteRoundTripAndBadInputIsRefused() throws Exception {
        assertEquals("200", soap("MediaRenderer_RenderingControl", RCS, "SetVolume",
                "InstanceID", "0", "Channel", "Master", "DesiredVolume", "30")[0]);
        assertEquals("30", new JSONObject(page.next("SetVolume")).getString("DesiredVolume"));
        assertTrue(soap("MediaRenderer_RenderingControl", RCS, "GetVolume", "InstanceID", "0", "Channel", "Master")[1]
                .contains("<CurrentVolume>30</CurrentVolume>"));
        soap("MediaRenderer_RenderingControl", RCS, "SetMute", "InstanceID", "0", "Channel", "Master", "DesiredMute", "1");
        assertTrue(soap("MediaRenderer_RenderingControl", RCS, "GetMute", "InstanceID", "0", "Channel", "Master")[1]
                .contains("<CurrentMute>1</CurrentMute>"));
        assertEquals(Boolean.TRUE, renderer.getMute(null));

        // Only instance 0 exists; instance 3 is answered with HTTP 500 and code 702 in the fault.
        String[] badInstance = soap("MediaRenderer_RenderingControl", RCS, "SetVolume",
                "InstanceID", "3", "Channel", "Master", "DesiredVolume", "10");
        assertEquals("500", badInstance[0]);
        assertTrue(badInstance[1], badInstance[1].contains("702"));
        // 150 is outside the accepted volume range; the fault carries 601, and the volume set
        // earlier stays at 30.
        String[] outOfRange = soap("MediaRenderer_RenderingControl", RCS, "SetVolume",
                "InstanceID", "0", "Channel", "Master", "DesiredVolume", "150");
        assertTrue(outOfRange[1], outOfRange[1].contains("601"));
        assertEquals(Integer.valueOf(30), renderer.getVolume(null));
    }

    @Test
    public void refusedWhileTheAppDoesNotAllowControl() throws Exception {
        // While control is not allowed, actions get HTTP 500 with code 606; once control is
        // allowed again, the same action is accepted.
        renderer.allowRequest(false);
        String[] rsp = soap("MediaRenderer_AVTransport", AVT, "Stop", "InstanceID", "0");
        assertEquals("500", rsp[0]);
        assertTrue(rsp[1], rsp[1].contains("606"));
        renderer.allowRequest(true);
        assertEquals("200", soap("MediaRenderer_AVTransport", AVT, "Stop", "InstanceID", "0")[0]);
        assertNotNull(page.next("Stop"));
    }

    @Test
    public void searchForARendererGetsAReply() throws Exception {
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
        try (DatagramSocket controller = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // With the timeout, receive throws SocketTimeoutException after 4 s instead of
            // blocking when no reply comes.
            controller.setSoTimeout(4000);
            byte[] data = search.getBytes("UTF-8");
            controller.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 1900));
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            controller.receive(reply);
            String text = new String(reply.getData(), 0, reply.getLength(), "UTF-8");
            assertTrue(text, text.startsWith("HTTP/1.1 200"));
            assertTrue(text, text.contains("urn:schemas-upnp-org:device:MediaRenderer:1"));
            // The reply must point at the same description URL that the start report gave.
            assertTrue(text, text.contains(location + "/"));
        }
    }

    @Test
    public void stopReportsAndClosesThePort() throws Exception {
        int port = new URL(location).getPort();
        renderer.stopDMR();
        assertEquals("Success", new JSONObject(page.next("DMR Stop")).getString("Status"));
        assertEquals("Stopped", renderer.getDMRState());
        // A refused connect throws an IOException, which passes the test; fail throws
        // AssertionError, which this catch does not swallow.
        try (Socket s = new Socket("127.0.0.1", port)) {
            fail("port still open");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void releaseClosesThePort() throws Exception {
        int port = new URL(location).getPort();
        // release alone, with no stopDMR before it, must also close the port.
        renderer.release();
        assertEquals("Stopped", renderer.getDMRState());
        try (Socket s = new Socket("127.0.0.1", port)) {
            fail("port still open");
        } catch (java.io.IOException expected) {
        }
    }
}
