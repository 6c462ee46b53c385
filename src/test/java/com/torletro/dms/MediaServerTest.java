/*
 * Starts the media server through NativeBridge and then talks to it as a LAN client would, using
 * raw sockets on 127.0.0.1. Requests include HTTP GET, SOAP POST, SUBSCRIBE/UNSUBSCRIBE and a UDP
 * M-SEARCH. MediaProvider, created under the authority "media", serves the video, audio and images
 * tables from an in-memory SQLite database, so rows inserted through MediaStore URIs become the
 * server's content. setUp starts the DMS and takes host and port from the Location in the "DMS
 * Start" page callback, and every request helper uses those two fields. tearDown stops the DMS,
 * uninitialises it and clears the address override so the next test starts fresh. http, parse,
 * get, browseRequest, xml, value and didl build raw requests and pick answers out of the raw
 * responses.
 */
package com.torletro.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.torletro.dms.access.ContentDirectory;
import com.torletro.dms.access.MediaServer;
import com.torletro.dms.access.NativeBridge;
import com.torletro.dms.access.UPnPMediaServer;
import com.torletro.dms.spark.util.NetUtil;
import com.torletro.dms.spark.util.ServiceLock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** The media server as the page drives it (NativeBridge), with LAN clients on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    /**
     * The ContentDirectory service type; it is used both as the u: namespace of Browse bodies and
     * as the prefix of the SOAPACTION header.
     */
    static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    /**
     * Sent as the MacAddress header of Browse requests; the access-control calls (allowDevice,
     * blockDevice, allowRequest) are keyed on it.
     */
    static final String MAC = "00:11:22:33:44:55";

    /** MediaStore's provider: three tables on SQLite, files opened from their _data path. */
    public static final class MediaProvider extends ContentProvider {
        /**
         * An in-memory database made in onCreate, so each provider instance starts with three
         * empty tables.
         */
        SQLiteDatabase db;

        static String table(Uri uri) {
            String path = uri.getPath();
            return path.contains("/video/") ? "video" : path.contains("/audio/") ? "audio" : "images";
        }

        /**
         * True when the last path segment is all digits, as in .../video/media/7. A segment of
         * "-1" or "media" is false.
         */
        static boolean hasId(Uri uri) {
            return uri.getLastPathSegment().matches("\\d+");
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String t : new String[] {"video", "audio", "images"}) {
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, title TEXT,"
                        + " date_added INTEGER, _size INTEGER, duration INTEGER, album TEXT, artist TEXT, album_id INTEGER,"
                        + " bucket_display_name TEXT, description TEXT, language TEXT, resolution TEXT,"
                        + " mini_thumb_magic INTEGER, is_music INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // With an id in the URI, the row selection replaces whatever selection the caller
            // passed; selection args and sort order are still forwarded.
            if (hasId(uri)) {
                selection = "_id = " + uri.getLastPathSegment();
            }
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only single-row URIs can be opened; a collection URI, or an id with no row, ends in
            // FileNotFoundException.
            if (!hasId(uri)) {
                throw new FileNotFoundException(uri.toString());
            }
            Cursor c = db.query(table(uri), new String[] {"_data"}, "_id = " + uri.getLastPathSegment(), null, null, null, null);
            try {
                if (!c.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                // Opens the file at the row's _data path read-only; the cursor is closed in
                // finally whether this succeeds or throws.
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            } finally {
                c.close();
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Answers the collection URI with the new rowid appended. If the insert fails,
            // db.insert gives -1, the URI ends in "-1", and hasId rejects that.
            return Uri.withAppendedPath(uri, Long.toString(db.insert(table(uri), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A response read off a raw connection. */
    static final class Response {
        /**
         * The number from the status line, for example 206 from "HTTP/1.1 206 Partial Content"; it
         * stays 0 in a Response that was never filled.
         */
        int status;
        /**
         * Header names are stored lower-cased, so lookups use, for example, "content-range". A
         * repeated header keeps its last value.
         */
        final Map<String, String> headers = new HashMap<String, String>();
        /**
         * Every byte after the blank line, read until the server closed the connection.
         */
        byte[] body;

        String text() throws Exception {
            // Decodes the body as UTF-8; it throws if body is null, as it is in an empty Response.
            return new String(body, "UTF-8");
        }
    }

    Activity activity;
    PageBridge page;
    NativeBridge bridge;
    /**
     * The provider built in setUp; the content resolver routes MediaStore URIs to it.
     */
    MediaProvider provider;
    String host;
    /**
     * Taken from the Location of the last DMS start. Tests that restart the server assign it
     * again, because the new Location's port is read back.
     */
    int port;
    /**
     * Maps each id from addVideo to the exact bytes written to the file, so streamed bodies can be
     * compared byte for byte.
     */
    final Map<Long, byte[]> videos = new HashMap<Long, byte[]>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The authority "media" is the MediaStore authority, so inserts into
        // MediaStore.Video.Media.EXTERNAL_CONTENT_URI land in this provider.
        provider = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
        // Set before the server starts; the assertion below checks that the advertised host came
        // out as 127.0.0.1.
        NetUtil.overrideAddress = "127.0.0.1";
        page = new PageBridge(activity);
        bridge = new NativeBridge(page);
        // The arguments are a JSON array: the friendly name, which the description test reads
        // back, and an empty string.
        bridge.callNativeUPnPMethod("startDMS", "[\"Test Server\", \"\"]");
        // page.next gives the payload of the "DMS Start" callback, a JSON object carrying Status
        // and Location.
        JSONObject started = new JSONObject(page.next("DMS Start"));
        assertEquals("Success", started.getString("Status"));
        URL location = new URL(started.getString("Location"));
        host = location.getHost();
        port = location.getPort();
        assertEquals("127.0.0.1", host);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the DMS first and then calls uninit, so the next test's setUp begins from an
        // uninitialised server.
        bridge.callNativeUPnPMethod("stopDMS", "[]");
        bridge.callNativeUPnPMethod("uninit", "[]");
        // Static state, so it is cleared here to keep it from carrying into other tests.
        NetUtil.overrideAddress = null;
    }

    /** Adds an mp4 of the size to MediaStore's videos; returns its id. */
    long addVideo(String title, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7 + title.length());
        }
        File file = new File(activity.getCacheDir(), title + ".mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("mime_type", "video/mp4");
        v.put("title", title);
        v.put("date_added", 1700000000L);
        v.put("_size", size);
        v.put("duration", 61000);
        // The MediaStore row carries the path, mime type, title, size and a duration of 61000 ms;
        // the server reads its content from these columns.
        Uri uri = activity.getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        // The resolver returns the URI built by MediaProvider.insert, whose last segment is the
        // rowid.
        long id = Long.parseLong(uri.getLastPathSegment());
        videos.put(id, data);
        return id;
    }

    Response http(String request) throws Exception {
        // A fresh connection per request. The read loop below ends only when the server closes the
        // socket, so a connection kept open fails after the 15 s timeout instead.
        Socket s = new Socket(host, port);
        try {
            s.setSoTimeout(15000);
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes("UTF-8"));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream; 0 cannot happen with a non-empty buffer, so "> 0"
            // ends the loop only at close.
            while ((n = in.read(buf)) > 0) {
                all.write(buf, 0, n);
            }
            return parse(all.toByteArray());
        } finally {
            s.close();
        }
    }

    static Response parse(byte[] raw) throws Exception {
        Response r = new Response();
        int split = 0;
        // Scans for the first CRLF CRLF. A response without one runs off the array and throws
        // ArrayIndexOutOfBoundsException.
        while (!(raw[split] == '\r' && raw[split + 1] == '\n' && raw[split + 2] == '\r' && raw[split + 3] == '\n')) {
            split++;
        }
        // The head is decoded as ISO-8859-1, so each byte maps to exactly one char and split stays
        // a byte offset into raw.
        String[] lines = new String(raw, 0, split, "ISO-8859-1").split("\r\n");
        // The status is the second space-separated token of the first line, so "HTTP/1.1 416 Range
        // Not Satisfiable" gives 416.
        r.status = Integer.parseInt(lines[0].split(" ")[1]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Every header line must contain a colon; one without a colon makes substring(0, -1)
            // throw.
            r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        r.body = Arrays.copyOfRange(raw, split + 4, raw.length);
        return r;
    }

    String get(String path, String extraHeaders) {
        // extraHeaders must end each header in CRLF. The final CRLF closes the head, and no body
        // or Connection header is sent.
        return "GET " + path + " HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\n" + extraHeaders + "\r\n";
    }

    String browseRequest(String objectId, String flag, int start, int count, String mac) {
        // The arguments go into the XML unescaped, so object ids must not contain markup
        // characters.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:Browse xmlns:u=\"" + CDS + "\"><ObjectID>" + objectId + "</ObjectID><BrowseFlag>" + flag + "</BrowseFlag>"
                + "<Filter>*</Filter><StartingIndex>" + start + "</StartingIndex><RequestedCount>" + count + "</RequestedCount>"
                + "<SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
        // Content-Length is the body's char count, which equals its UTF-8 byte count only while
        // the arguments are ASCII.
        return "POST /MediaServer_ContentDirectory/control HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\n"
                + "Content-Type: text/xml; charset=\"utf-8\"\r\nSOAPACTION: \"" + CDS + "#Browse\"\r\n"
                + "MacAddress: " + mac + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    static Document xml(byte[] data) throws Exception {
        // A default factory is not namespace-aware, so getElementsByTagName later matches prefixed
        // names literally, such as "dc:title".
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    static String value(Document doc, String tag) {
        NodeList list = doc.getElementsByTagName(tag);
        // Returns the text of the first matching element anywhere in the document, or null when
        // there is none.
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    /** The DIDL-Lite document of a Browse response. */
    static Document didl(Response r) throws Exception {
        // Passing the body as the assertion message shows the SOAP fault text when the status is
        // not 200.
        assertEquals(r.text(), 200, r.status);
        // Result holds the DIDL-Lite as escaped text: getTextContent unescapes it once, and the
        // second parse reads it as its own document.
        return xml(value(xml(r.body), "Result").getBytes("UTF-8"));
    }

    String call(String method, String args) {
        return bridge.callNativeUPnPMethod(method, args);
    }

    /** Started server serves its description and both service descriptions. */
    @Test
    public void startServesDescriptions() throws Exception {
        // GET / returns the device description; its friendlyName is the name given to startDMS in
        // setUp.
        Response root = http(get("/", ""));
        assertEquals(200, root.status);
        Document desc = xml(root.body);
        assertEquals("Test Server", value(desc, "friendlyName"));
        assertTrue(value(desc, "UDN").startsWith("uuid:"));
        for (String scpd : new String[] {"/MediaServer_ContentDirectory/scpd.xml", "/MediaServer_ConnectionManager/scpd.xml"}) {
            Response r = http(get(scpd, ""));
            assertEquals(scpd, 200, r.status);
            // Both service descriptions must parse as XML and contain an actionList element.
            assertNotNull(xml(r.body).getElementsByTagName("actionList").item(0));
        }
        assertEquals("Started", call("getDMSStatus", "[]"));
    }

    /** Browse of the root and of the video folder (paged), and an unknown object. */
    @Test
    public void browseOverSoap() throws Exception {
        addVideo("alpha", 300);
        long second = addVideo("beta", 400);
        long third = addVideo("gamma & co", 500);
        // Allowing the MAC first lets the Browse calls below be answered without the access prompt
        // that accessControl exercises.
        call("allowDevice", "[\"" + MAC + "\"]");

        // A RequestedCount of 0 asks for all children of the root; three containers are expected.
        Document root = didl(http(browseRequest("0", "BrowseDirectChildren", 0, 0, MAC)));
        assertEquals(3, root.getElementsByTagName("container").getLength());

        // Object "3" is browsed from index 1 for 2 items. Of the three videos added in order this
        // gives beta and gamma, with TotalMatches still 3.
        Response page2 = http(browseRequest("3", "BrowseDirectChildren", 1, 2, MAC));
        // NumberReturned and TotalMatches sit in the SOAP body beside Result, so they are read
        // from the outer document.
        Document items = xml(page2.body);
        assertEquals("2", value(items, "NumberReturned"));
        assertEquals("3", value(items, "TotalMatches"));
        Document videoDidl = didl(page2);
        NodeList list = videoDidl.getElementsByTagName("item");
        assertEquals(2, list.getLength());
        assertEquals("V" + second, ((org.w3c.dom.Element) list.item(0)).getAttribute("id"));
        // The "&" in the title is escaped once inside the DIDL and once more in the SOAP body; the
        // two parses in didl undo both.
        assertEquals("gamma & co", ((org.w3c.dom.Element) list.item(1)).getElementsByTagName("dc:title").item(0).getTextContent());
        // The res URL is built from the server's own host and port with the MediaStore id, for
        // example /Video/3.mp4.
        assertEquals("http://" + host + ":" + port + "/Video/" + third + ".mp4",
                ((org.w3c.dom.Element) list.item(1)).getElementsByTagName("res").item(0).getTextContent());

        // An id that matches no object gives a 500 fault carrying errorCode 701.
        Response unknown = http(browseRequest("X1", "BrowseMetadata", 0, 0, MAC));
        assertEquals(500, unknown.status);
        assertEquals("701", value(xml(unknown.body), "errorCode"));
    }

    /** An item's resource streams with the DLNA headers, and a byte range gives that range. */
    @Test
    public void streamsItemWithRange() throws Exception {
        long id = addVideo("clip", 5000);
        String path = "/Video/" + id + ".mp4";
        // getcontentFeatures asks for the DLNA content features header, and transferMode asks for
        // streaming; the server echoes the mode.
        Response whole = http(get(path, "getcontentFeatures.dlna.org: 1\r\ntransferMode.dlna.org: Streaming\r\n"));
        assertEquals(200, whole.status);
        assertEquals("video/mp4", whole.headers.get("content-type"));
        assertEquals("DLNA.ORG_OP=01", whole.headers.get("contentfeatures.dlna.org"));
        assertEquals("Streaming", whole.headers.get("transfermode.dlna.org"));
        assertArrayEquals(videos.get(id), whole.body);

        // The range is inclusive, so 1000-1999 is 1000 bytes. copyOfRange's end is exclusive,
        // hence 2000 below.
        Response part = http(get(path, "Range: bytes=1000-1999\r\n"));
        assertEquals(206, part.status);
        assertEquals("bytes 1000-1999/5000", part.headers.get("content-range"));
        assertArrayEquals(Arrays.copyOfRange(videos.get(id), 1000, 2000), part.body);
    }

    /** Ranges: a suffix range gives the last bytes; a range past the end gives 416. */
    @Test
    public void rangeRules() throws Exception {
        long id = addVideo("tail", 1000);
        // A suffix range of 100 on a 1000-byte file gives bytes 900 to 999.
        Response suffix = http(get("/Video/" + id + ".mp4", "Range: bytes=-100\r\n"));
        assertEquals(206, suffix.status);
        assertArrayEquals(Arrays.copyOfRange(videos.get(id), 900, 1000), suffix.body);
        // A range starting at the length (1000 of 1000 bytes) lies past the last byte and gets
        // 416.
        assertEquals(416, http(get("/Video/" + id + ".mp4", "Range: bytes=1000-\r\n")).status);
    }

    /** While the DMS is stopped only local play-to URIs (lpt=1) are served. */
    @Test
    public void stoppedServesOnlyLocalPlayTo() throws Exception {
        long id = addVideo("local", 200);
        call("stopDMS", "[]");
        // Consumes the stop callback so that later page.next calls do not see it.
        page.next("DMS Stop");
        assertEquals(403, http(get("/", "")).status);
        // Another query parameter does not count; only lpt=1 is served while stopped.
        assertEquals(403, http(get("/Video/" + id + ".mp4?x=1", "")).status);
        // The call's result is wrapped in brackets to parse it as a one-element JSON array, which
        // decodes the quoted string it returns.
        String uri = new org.json.JSONArray("[" + call("getLocalPlayToUri", "[\"Video\", \"" + id + "\"]") + "]").getString(0);
        assertEquals("http://" + host + ":" + port + "/Video/" + id + ".mp4?lpt=1", uri);
        // Requests the path and query of that URI, starting at /Video.
        Response local = http(get(uri.substring(uri.indexOf("/Video")), ""));
        assertEquals(200, local.status);
        assertArrayEquals(videos.get(id), local.body);
    }

    /** ConnectionManager errors and unknown actions go out as SOAP faults with their UPnP codes. */
    @Test
    public void connectionManagerErrors() throws Exception {
        String cms = "urn:schemas-upnp-org:service:ConnectionManager:1";
        // Each case is an action, its arguments and the expected errorCode: a
        // GetCurrentConnectionInfo for connection 5 gives 706, and the unknown action "Nothing"
        // gives 401.
        String[][] cases = {{"GetCurrentConnectionInfo", "<ConnectionID>5</ConnectionID>", "706"}, {"Nothing", "", "401"}};
        for (String[] c : cases) {
            String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + c[0]
                    + " xmlns:u=\"" + cms + "\">" + c[1] + "</u:" + c[0] + "></s:Body></s:Envelope>";
            Response r = http("POST /MediaServer_ConnectionManager/control HTTP/1.1\r\nHOST: " + host + ":" + port
                    + "\r\nSOAPACTION: \"" + cms + "#" + c[0] + "\"\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
            assertEquals(c[0], 500, r.status);
            assertEquals(c[0], c[2], value(xml(r.body), "errorCode"));
        }
    }

    /** An unknown client waits for the user's answer; the list reads back; a blocked one is refused. */
    @Test
    public void accessControl() throws Exception {
        // Holds the answer of each background browse. An exception adds an empty Response, so the
        // assertions fail at once instead of waiting out the poll.
        final LinkedBlockingQueue<Response> answers = new LinkedBlockingQueue<Response>();
        Runnable browse = new Runnable() {
            public void run() {
                try {
                    answers.add(http(browseRequest("0", "BrowseDirectChildren", 0, 0, MAC)));
                } catch (Exception e) {
                    answers.add(new Response());
                }
            }
        };
        // The browse runs on its own thread because the server holds the unknown client's request
        // until allowRequest is called on this thread.
        new Thread(browse).start();
        assertEquals(MAC, new JSONObject(page.next("AccessNotification")).getString("MacAddress"));
        // Nothing for 300 ms shows the request is still held while the prompt is open.
        assertEquals(null, answers.poll(300, TimeUnit.MILLISECONDS));
        call("allowRequest", "[true]");
        assertEquals(3, didl(answers.poll(10, TimeUnit.SECONDS)).getElementsByTagName("container").getLength());

        // The argument names the JavaScript callback; the payload is read back through the
        // "getAccessControlList" event.
        call("getAccessControlList", "[\"listCallback\"]");
        JSONObject list = new JSONObject(page.next("getAccessControlList"));
        assertEquals(MAC, list.getJSONArray("AccessList").getJSONObject(0).getString("mac"));

        call("blockDevice", "[\"" + MAC + "\"]");
        // Even a blocked MAC raises a notification here, and answering false refuses it with a 500
        // fault carrying errorCode 501.
        new Thread(browse).start();
        page.next("AccessNotification");
        call("allowRequest", "[false]");
        Response refused = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(500, refused.status);
        assertEquals("501", value(xml(refused.body), "errorCode"));
    }

    /** A device allowed and then blocked is still absent from the list after the server restarts. */
    @Test
    public void blockedDeviceStaysOffTheListAfterRestart() throws Exception {
        call("allowDevice", "[\"" + MAC + "\"]");
        // Blocking after allowing must remove the entry, and stopping both servers and starting
        // again must not bring it back.
        call("blockDevice", "[\"" + MAC + "\"]");
        call("stopDMS", "[]");
        page.next("DMS Stop");
        call("stopHTTPServer", "[]");
        page.next("HTTP Server Stop");
        call("startDMS", "[\"Test Server\", \"\"]");
        assertEquals("Success", new JSONObject(page.next("DMS Start")).getString("Status"));
        call("getAccessControlList", "[\"listCallback\"]");
        // An empty list comes back as the bare object "{}".
        assertEquals("{}", page.next("getAccessControlList"));
    }

    /** SUBSCRIBE gets a SID and an initial NOTIFY (SEQ 0) at the callback, the next event SEQ 1; UNSUBSCRIBE ends it. */
    @Test
    public void eventing() throws Exception {
        final ServerSocket callback = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        callback.setSoTimeout(10000);
        final LinkedBlockingQueue<String> notifies = new LinkedBlockingQueue<String>();
        new Thread(new Runnable() {
            public void run() {
                // Accepts two NOTIFY connections, the initial one and the one after the update;
                // each failure is queued as text so the polls below see it.
                for (int n = 0; n < 2; n++) try {
                    Socket s = callback.accept();
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream got = new ByteArrayOutputStream();
                    // Reads one byte at a time until the closing propertyset tag, so the reply can
                    // go out without waiting for the sender to close.
                    while (!got.toString("UTF-8").contains("</e:propertyset>")) {
                        int c = in.read();
                        if (c < 0) {
                            break;
                        }
                        got.write(c);
                    }
                    // The 200 reply with an empty body acknowledges the NOTIFY before the socket
                    // is closed.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                    s.close();
                    notifies.add(got.toString("UTF-8"));
                } catch (Exception e) {
                    notifies.add("failed: " + e);
                }
            }
        }).start();
        try {
            String event = "/MediaServer_ContentDirectory/event";
            // The CALLBACK points at the listener's /notify path; the TIMEOUT asked for is echoed
            // back in the response.
            Response sub = http("SUBSCRIBE " + event + " HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\nCALLBACK: <http://127.0.0.1:"
                    + callback.getLocalPort() + "/notify>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n\r\n");
            assertEquals(200, sub.status);
            String sid = sub.headers.get("sid");
            assertTrue(sid.startsWith("uuid:"));
            assertEquals("Second-300", sub.headers.get("timeout"));

            String notify = notifies.poll(10, TimeUnit.SECONDS);
            assertTrue(notify, notify.startsWith("NOTIFY /notify HTTP/1.1"));
            assertTrue(notify, notify.contains("SID: " + sid));
            assertTrue(notify, notify.contains("<SystemUpdateID>0</SystemUpdateID>"));
            assertTrue(notify, notify.contains("SEQ: 0\r\n"));
            // contentDirectoryService is a static field of MediaServer, read with get(null), and
            // it outlives each test.
            Field cds = MediaServer.class.getDeclaredField("contentDirectoryService");
            cds.setAccessible(true);
            ((ContentDirectory) cds.get(null)).updateSystemUpdateID(1);
            notify = notifies.poll(10, TimeUnit.SECONDS);
            assertTrue(notify, notify.contains("<SystemUpdateID>1</SystemUpdateID>") && notify.contains("SEQ: 1\r\n"));

            String unsubscribe = "UNSUBSCRIBE " + event + " HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\nSID: " + sid + "\r\n\r\n";
            assertEquals(200, http(unsubscribe).status);
            // After the first UNSUBSCRIBE the SID is no longer known, so repeating it gives 412.
            assertEquals(412, http(unsubscribe).status);
        } finally {
            callback.close();
        }
    }

    /** Rule: an expired subscriber, dropped while an event goes out, does not keep it from the next one. */
    @Test
    public void expiredSubscriberDoesNotHideTheEventFromTheNext() throws Exception {
        final ServerSocket callback = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        callback.setSoTimeout(10000);
        final LinkedBlockingQueue<String> notifies = new LinkedBlockingQueue<String>();
        new Thread(new Runnable() {
            public void run() {
                // Three connections: the initial NOTIFY of each of the two subscriptions and one
                // for the update. Try-with-resources closes each socket.
                for (int n = 0; n < 3; n++) try (Socket s = callback.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream got = new ByteArrayOutputStream();
                    // The tag check comes before each read, so reading stops as soon as the
                    // closing propertyset tag has arrived, or at end of stream.
                    for (int c; !got.toString("UTF-8").contains("</e:propertyset>") && (c = in.read()) >= 0; ) {
                        got.write(c);
                    }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                    notifies.add(got.toString("UTF-8"));
                } catch (Exception e) {
                    notifies.add("failed: " + e);
                }
            }
        }).start();
        Field field = MediaServer.class.getDeclaredField("contentDirectoryService");
        field.setAccessible(true);
        ContentDirectory cds = (ContentDirectory) field.get(null);
        try {
            // Each entry is a callback path and a TIMEOUT: /short expires after 1 s and /long
            // after 300 s.
            for (String path : new String[] {"short Second-1", "long Second-300"}) {
                String[] p = path.split(" ");
                assertEquals(200, http("SUBSCRIBE /MediaServer_ContentDirectory/event HTTP/1.1\r\nHOST: " + host + ":" + port
                        + "\r\nCALLBACK: <http://127.0.0.1:" + callback.getLocalPort() + "/" + p[0] + ">\r\nNT: upnp:event\r\nTIMEOUT: "
                        + p[1] + "\r\n\r\n").status);
                // Each subscription's initial NOTIFY is taken off the queue here, so the next poll
                // sees only the update.
                assertTrue(notifies.poll(10, TimeUnit.SECONDS).startsWith("NOTIFY /" + p[0]));
            }
            // 1.5 s is past the one-second timeout of /short, so that subscriber has expired when
            // the event goes out.
            Thread.sleep(1500);
            cds.updateSystemUpdateID(1);
            String notify = notifies.poll(10, TimeUnit.SECONDS);
            // The expired /short gets nothing, and /long must still receive SystemUpdateID 1.
            assertTrue(notify, notify != null && notify.startsWith("NOTIFY /long") && notify.contains("<SystemUpdateID>1</SystemUpdateID>"));
        } finally {
            callback.close();
            cds.updateSystemUpdateID(0); // the service outlives this test
        }
    }

    /** An M-SEARCH for a media server is answered with the server's location. */
    @Test
    public void answersSearch() throws Exception {
        DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            client.setSoTimeout(5000);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n").getBytes("UTF-8");
            // The search goes as unicast to port 1900 on the loopback address, which is where the
            // server's SSDP side is reached on 127.0.0.1.
            client.send(new DatagramPacket(search, search.length, InetAddress.getByName("127.0.0.1"), 1900));
            byte[] buf = new byte[2048];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            client.receive(reply);
            String text = new String(buf, 0, reply.getLength(), "UTF-8");
            assertTrue(text, text.startsWith("HTTP/1.1 200 OK"));
            // The header format is asserted exactly, with no space after the colon, for both
            // LOCATION and ST.
            assertTrue(text, text.contains("LOCATION:http://" + host + ":" + port + "/"));
            assertTrue(text, text.contains("ST:urn:schemas-upnp-org:device:MediaServer:1"));
        } finally {
            client.close();
        }
    }

    /** Stopping the DMS and its HTTP server closes the port. */
    @Test
    public void stopClosesPort() throws Exception {
        call("stopDMS", "[]");
        assertEquals("Success", new JSONObject(page.next("DMS Stop")).getString("Status"));
        call("stopHTTPServer", "[]");
        assertEquals("Success", new JSONObject(page.next("HTTP Server Stop")).getString("Status"));
        assertEquals("Stopped", call("getHTTPServerStatus", "[]"));
        try {
            new Socket(host, port).close();
            // fail throws an AssertionError, which the ConnectException catch below does not
            // swallow.
            fail("port still open");
        } catch (ConnectException expected) {
        }
    }

    /** Stopping the HTTP server stops the DMS too, and a later DMS start serves on an open port. */
    @Test
    public void httpStopStopsTheDmsAndItStartsAgain() throws Exception {
        call("stopHTTPServer", "[]");
        assertEquals("Success", new JSONObject(page.next("HTTP Server Stop")).getString("Status"));
        // Stopping the HTTP server alone leaves the DMS reported as stopped.
        assertEquals("Stopped", call("getDMSStatus", "[]"));
        call("startDMS", "[\"Test Server\", \"\"]");
        JSONObject started = new JSONObject(page.next("DMS Start"));
        assertEquals("Success", started.getString("Status"));
        // The restarted server may listen on a new port, so it is taken from the new Location
        // before the GET.
        port = new URL(started.getString("Location")).getPort();
        assertEquals(200, http(get("/", "")).status);
    }

    /** An HTTP start and a DMS start queued together both succeed, and the DMS gets its name. */
    @Test
    public void httpAndDmsStartsQueuedTogetherBothSucceed() throws Exception {
        call("stopDMS", "[]");
        call("stopHTTPServer", "[]");
        // Only the HTTP stop callback is consumed; a "DMS Stop" left in the queue is skipped by
        // the " Start" filter below.
        page.next("HTTP Server Stop");
        Field field = UPnPMediaServer.class.getDeclaredField("serviceLock");
        field.setAccessible(true);
        // serviceLock is static in UPnPMediaServer, so this is the same lock the server's start
        // paths use.
        ServiceLock lock = (ServiceLock) field.get(null);
        lock.lock();
        // Both start calls are made while the test holds serviceLock, which is released only after
        // both have been issued.
        call("startHTTPServer", "[\"\", false]");
        call("startDMS", "[\"Race Name\", \"\"]");
        lock.unlock();
        Map<String, String> started = new HashMap<String, String>();
        while (started.size() < 2) {
            // Each recorded call has the event name at index 1 and its payload at index 2. A 10 s
            // poll with nothing gives null, and the message lists the starts seen so far.
            String[] c = page.calls.poll(10, TimeUnit.SECONDS);
            assertNotNull("only " + started, c);
            if (c[1].endsWith(" Start")) {
                started.put(c[1], c[2]);
            }
        }
        for (String event : started.keySet()) {
            assertEquals(event + " " + started.get(event), "Success", new JSONObject(started.get(event)).getString("Status"));
        }
        assertEquals("Started", call("getDMSStatus", "[]"));
        port = new URL(new JSONObject(started.get("DMS Start")).getString("Location")).getPort();
        // The description must carry the name from this startDMS, not the one from setUp.
        assertEquals("Race Name", value(xml(http(get("/", "")).body), "friendlyName"));
    }
}
