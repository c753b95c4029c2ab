package com.obdemex.facespacemessage;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

/**
 * Replacement for the sender that ships in the www/dl/message*.apk files, another build that is
 * not part of this project. It sends over the Play services data layer the way the watch's
 * FaceSpaceDataLayerListenerService reads it: a data item on "/data" with the bytes as asset
 * "data", or a message on "/message" to each connected node. Callers run it off the UI thread; a
 * new sender is made for every send, so each one disconnects when it is done.
 */
public class FaceSpaceMessageSender {
    private final GoogleApiClient apiClient;

    public FaceSpaceMessageSender(Context context) {
        apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
    }

    public void sendData(byte[] data) {
        if (connect()) {
            try {
                PutDataMapRequest request = PutDataMapRequest.create("/data");
                request.getDataMap().putAsset("data", Asset.createFromBytes(data));
                Log.d(getClass().getCanonicalName(), "putDataItem: "
                        + Wearable.DataApi.putDataItem(apiClient, request.asPutDataRequest().setUrgent()).await().getStatus());
            } finally {
                apiClient.disconnect();
            }
        }
    }

    public void sendMessage(byte[] message) {
        if (connect()) {
            try {
                for (Node node : Wearable.NodeApi.getConnectedNodes(apiClient).await().getNodes()) {
                    Log.d(getClass().getCanonicalName(), "sendMessage to " + node.getDisplayName() + ": "
                            + Wearable.MessageApi.sendMessage(apiClient, node.getId(), "/message", message).await().getStatus());
                }
            } finally {
                apiClient.disconnect();
            }
        }
    }

    private boolean connect() {
        ConnectionResult connectionResult = apiClient.blockingConnect(10, TimeUnit.SECONDS);
        if (!connectionResult.isSuccess()) {
            Log.e(getClass().getCanonicalName(), "GoogleApiClient blockingConnect failed: " + connectionResult);
        }
        return connectionResult.isSuccess();
    }
}
