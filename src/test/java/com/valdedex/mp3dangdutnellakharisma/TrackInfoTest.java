/*
 * Opens the track information dialog from the context menu and checks what it shows for an asset
 * track and for streams. Stream status comes from a local HTTP server. Setup starts that server on
 * a free port, where it answers /7.html with the current status line after an optional delay. It
 * also finds a second port with no listener and saves a fresh playlist of one asset and two
 * streams, one per port. The status and delay fields are read on the server's thread, so changing
 * them alters the next answer.
 */
package com.valdedex.mp3dangdutnellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The track information dialog, with a stream's status from a Shoutcast server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    Host host;
    HttpServer server;
    /**
     * Read by the server's handler thread; from this line the tests expect 5 listeners, 4 unique,
     * a peak of 9, a maximum of 100, 128 kbps and the song Some Song.
     */
    volatile String status = "5,1,9,100,4,128,Some Song";
    /**
     * Milliseconds the handler waits before answering; zero unless a test sets it.
     */
    volatile long delay;
    ActivityController<Audio580435> controller;

    @Before
    public void setUp() throws Exception {
        host = new Host(4000);
        // Port 0 takes any free port on the loopback address, and the real port is read back when
        // the stream URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            Host.sleep(delay);
            byte[] body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closedPort;
        // Binds a free port and closes it again, leaving a port with no listener for the Silent
        // Radio stream.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PlaylistManagerTest.save(host.app, 0,
                new String[]{"track_1.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/live",
                        "http://127.0.0.1:" + closedPort + "/live"},
                new String[]{"Steady Tone", "Radio", "Silent Radio"}, new String[]{"ASSET", "STREAM", "STREAM"});
        // The controller is kept so tests can reach the activity and recreate it; tests that need
        // fresh data start a new one.
        controller = host.start(Audio580435.class, new Intent());
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    Dialog info(int row) {
        // Context group 6 asks for track information, and the item id is the playlist row.
        controller.get().onContextItemSelected(new MenuBuilder(controller.get()).add(6, row, 0, ""));
        host.settle();
        return shown();
    }

    /** The track information dialog shown last, null when none shows. */
    static Dialog shown() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog and returns the first support AlertDialog still
        // showing; the framework ProgressDialog spinner is not one, so it is skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof android.support.v7.app.AlertDialog && dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view gives null, which is how the tests check that a section is absent.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void aStreamShowsItsSongListenersAndBitrate() {
        Dialog dialog = info(1);
        assertTrue(dialog.isShowing());
        String separator = System.getProperty("line.separator");
        // The title text is the track title, a blank line, then the song from the server.
        assertEquals("Radio" + separator + separator + "Some Song", text(dialog, R.id.title_text));
        assertEquals(String.join(separator, "Stream is online", "Listeners: 5 (4 unique)", "Peak listeners: 9",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        // The current and unique counts drop to zero and the song is empty; a newly started
        // activity fetches the status again and must report the stream offline.
        status = "0,0,9,100,0,128,";
        controller = host.start(Audio580435.class, new Intent());
        assertTrue(text(info(1), R.id.shoutcast_text).startsWith("Stream is offline"));
    }

    @Test
    public void anAssetShowsItsTitleDescriptionAndTags() throws Exception {
        Dialog dialog = info(0);
        assertEquals("Steady Tone", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));

        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio580435/playlist_1019987_612866_580435/track_1.mp3");
        // Keys each data source by the asset's offset rather than the descriptor itself, so
        // metadata registered here is found for any descriptor of the same asset at that offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), MediaMetadataRetriever.METADATA_KEY_BITRATE, "32000");
        asset.close();
        // A new activity, so the dialog is built again and reads the tags.
        controller = host.start(Audio580435.class, new Intent());
        dialog = info(0);
        String separator = System.getProperty("line.separator");
        assertEquals("Steady Tone" + separator + separator + "Tagged Title", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 32 kbps"));
    }

    @Test
    public void aSilentServerOrACancelledSpinnerShowsNoDialog() {
        Audio580435 activity = controller.get();
        // The stream on the closed port gets no answer, so no information dialog shows and no
        // spinner with dialog id 3 remains.
        assertNull(info(2));
        assertNull(shadowOf(activity).getDialogById(3));

        // The server now waits 1.5 seconds, long enough to cancel the spinner before the answer
        // arrives.
        delay = 1500;
        activity.onContextItemSelected(new MenuBuilder(activity).add(6, 1, 0, ""));
        // deliver is used here instead of settle, so the spinner can be checked while the request
        // is still waiting on the delayed server.
        host.deliver();
        Dialog spinner = shadowOf(activity).getDialogById(3);
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        spinner.cancel();
        // Waits past the 1.5-second delay so the answer arrives after the cancel, which must then
        // show nothing.
        Host.sleep(1600);
        host.settle();
        assertNull(shown());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void theDialogComesBackAfterTheScreenIsRecreated() {
        info(0);
        // Recreating the activity must bring the open asset dialog back with the same title.
        controller.recreate();
        host.settle();
        Dialog dialog = shown();
        assertEquals("Steady Tone", text(dialog, R.id.title_text));
    }
}
