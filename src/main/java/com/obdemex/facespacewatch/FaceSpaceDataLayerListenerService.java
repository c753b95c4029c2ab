/*
 * Accepts packed watch faces from a paired device over the Wearable data layer, either as an asset
 * in a data item at path /data or as the raw payload of a message at path /message. Both routes
 * end in handleWatchData. That method has the WatchFileStore write and unpack the bytes and, when
 * a watch.xml comes out, broadcasts its path with the change-face action that ChangeFaceReceiver
 * listens for. The store and API client are built in onCreate and must exist before any event
 * arrives; the client is disconnected in onDestroy.
 */
package com.obdemex.facespacewatch;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Receives watch files sent over the data layer and broadcasts them to the watch face.
 */
public class FaceSpaceDataLayerListenerService extends WearableListenerService {

    private WatchFileStore fileStore;
    private GoogleApiClient apiClient;

    /**
     * ChangeFaceReceiver only accepts this absolute path if it lies in the unzip folder, which is
     * where the store places watch.xml.
     */
    private void broadcastChangeFace(File watchXmlFile) {
        Log.d(getClass().getCanonicalName(), "Sending intent CHANGEFACE");
        Intent changeFaceIntent = new Intent("com.obdemex.facespace.intent.changeface");
        changeFaceIntent.putExtra("watchXmlPath", watchXmlFile.getAbsolutePath());
        sendBroadcast(changeFaceIntent);
    }

    /**
     * A null result from the store means saving, unzipping or finding watch.xml failed, so nothing
     * is broadcast.
     */
    private void handleWatchData(byte[] bytes) {
        Log.d(getClass().getCanonicalName(), "Received data length:" + bytes.length);
        File watchXmlFile = fileStore.receiveWatchFile(bytes);
        if (watchXmlFile != null) {
            broadcastChangeFace(watchXmlFile);
        }
    }

    /**
     * Blocks the calling thread while connecting, for up to ten seconds, and while reading.
     * Returns null when the connection fails, the stream is missing or a read fails, so callers
     * must check for null.
     */
    private byte[] readAsset(Asset asset) {
        byte[] data = null;
        ConnectionResult connectionResult = apiClient.blockingConnect(10, TimeUnit.SECONDS);
        if (!connectionResult.isSuccess()) {
            Log.e(getClass().getCanonicalName(), "GoogleApiClient blockingConnect failed");
        } else {
            InputStream assetInputStream = Wearable.DataApi.getFdForAsset(apiClient, asset).await().getInputStream();
            if (assetInputStream == null) {
                Log.e(getClass().getCanonicalName(), "assetInputStream is null");
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                int read = -1;
                try {
                    while ((read = assetInputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, read);
                    }
                    baos.flush();
                    data = baos.toByteArray();
                } catch (IOException ex) {
                    Log.e(getClass().getCanonicalName(), ex.getMessage(), ex);
                } finally {
                    try {
                        assetInputStream.close();
                        baos.close();
                    } catch (IOException e1) {
                        Log.e(getClass().getCanonicalName(), e1.getMessage(), e1);
                    }
                }
            }
        }
        return data;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These folders must match the fswatch/unzip folder that ChangeFaceReceiver builds from
        // the same files directory, or each broadcast path would be rejected.
        File baseDir = new File(getFilesDir(), "fswatch");
        File unzipDir = new File(baseDir, "unzip");
        fileStore = new WatchFileStore(baseDir, unzipDir);
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        try {
            Log.d(getClass().getCanonicalName(), "onDataChanged: " + dataEvents);
            // The events are frozen into a list before the buffer is closed, because the buffer's
            // items are not usable after close.
            List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
            dataEvents.close();
            for (DataEvent event : events) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    DataItem item = event.getDataItem();
                    // Only changed items at path /data are handled, and their asset is read under
                    // the key data.
                    if (item.getUri().getPath().equals("/data")) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                        Asset asset = dataMapItem.getDataMap().getAsset("data");
                        if (asset == null) {
                            Log.d(getClass().getCanonicalName(), "asset is null");
                            continue;
                        }
                        byte[] watchData = readAsset(asset);
                        if (watchData != null) {
                            handleWatchData(watchData);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception ends the whole batch, so later events in it are skipped; it is logged,
            // not rethrown.
            Log.e(getClass().getCanonicalName(), ex.getMessage(), ex);
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        try {
            Log.d(getClass().getCanonicalName(), "onMessageReceived: " + messageEvent);
            if (messageEvent.getPath().equals("/message")) {
                byte[] data = messageEvent.getData();
                // The message payload is the packed watch file itself, so no asset read is needed.
                handleWatchData(data);
            }
        } catch (Exception ex) {
            Log.e(getClass().getCanonicalName(), ex.getMessage(), ex);
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        // Peer connection events are only logged.
        Log.d(getClass().getCanonicalName(), "onPeerConnected: " + node.getDisplayName());
    }

    @Override
    public void onPeerDisconnected(Node node) {
        Log.d(getClass().getCanonicalName(), "onPeerDisconnected: " + node.getDisplayName());
    }
}
