/*
 * Feeds messages into the watch's data-layer listener service and checks the files it writes and
 * the broadcasts it sends. Zip archives are built in memory and delivered as MessageEvents on a
 * given path. A received face should be saved under fswatch as a .watch file named after its
 * content hash, unpacked under fswatch/unzip and announced with a changeface broadcast. Empty,
 * malformed or escaping archives and other paths must produce no broadcast.
 */
package com.obdemex.facespacewatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.obdemex.system.HashUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceSpaceDataLayerListenerServiceTest {
    private FaceSpaceDataLayerListenerService service;
    private File baseDir;

    @Before
    public void startService() {
        service = Robolectric.setupService(FaceSpaceDataLayerListenerService.class);
        // Where the service is expected to save faces; the tests inspect it directly.
        baseDir = new File(service.getFilesDir(), "fswatch");
    }

    /** A zip of the given entry names and texts, in pairs. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Names and texts alternate, so an odd number of arguments fails at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void receive(String path, byte[] data) {
        // Only the four methods the MessageEvent interface asks for; request id and source node
        // are fixed, as the service's reaction depends only on path and data.
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "phone"; }
        });
    }

    private List<Intent> changeFaceBroadcasts() {
        // Filters by action because Robolectric records every broadcast the application sends, not
        // only the face changes.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.obdemex.facespace.intent.changeface".equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void savesUnzipsAndBroadcastsReceivedFace() throws Exception {
        byte[] face = zip("watch.xml", "<Watch/>", "images/a.txt", "a");
        // The same bytes are sent twice to show that a repeat overwrites one file but is still
        // announced again.
        receive("/message", face);
        receive("/message", face);

        // The file name is the first six hex digits of the content's MD5, so identical faces share
        // a name and a single .watch file.
        String name = HashUtil.md5Hex(face).substring(0, 6);
        File[] saved = baseDir.listFiles((dir, file) -> file.endsWith(".watch"));
        assertEquals(1, saved.length);
        assertEquals(name + ".watch", saved[0].getName());
        assertTrue(new File(baseDir, "unzip/" + name + "/images/a.txt").isFile());
        List<Intent> sent = changeFaceBroadcasts();
        assertEquals(2, sent.size());
        // The broadcast carries the absolute path of watch.xml inside the unpacked folder, which
        // the watch face engine reads as watchXmlPath.
        assertEquals(new File(baseDir, "unzip/" + name + "/watch.xml").getAbsolutePath(), sent.get(0).getStringExtra("watchXmlPath"));
    }

    @Test
    public void refusesWhatIsNoFace() throws Exception {
        // Refused inputs in order: no bytes, a watch.xml that is not at the archive root, an entry
        // that climbs out with "../", bytes that are no zip, and the right archive on a path other
        // than /message.
        receive("/message", new byte[0]);
        receive("/message", zip("face/watch.xml", "<Watch/>"));
        receive("/message", zip("watch.xml", "<Watch/>", "../x", "outside"));
        receive("/message", new byte[]{1, 2, 3});
        receive("/other", zip("watch.xml", "<Watch/>"));

        assertTrue(changeFaceBroadcasts().isEmpty());
        // Unpacked under unzip/name, the entry "../x" would land at unzip/x, so its absence shows
        // the escaping entry was not written.
        assertFalse(new File(baseDir, "unzip/x").exists());
    }
}
