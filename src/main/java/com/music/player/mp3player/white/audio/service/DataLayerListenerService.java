/*
 * Forwards messages from a paired Wear device to the wearser service, passing each message's path
 * as a string extra; data-change events are received but ignored.
 */
package com.music.player.mp3player.white.audio.service;

import android.content.Intent;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.music.player.mp3player.white.wear.wearser;

public class DataLayerListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Only the path is forwarded; the message's payload bytes are never read.
        String msg = messageEvent.getPath();
        Intent intent = new Intent(DataLayerListenerService.this, wearser.class);
        intent.putExtra("msg", msg);
        // A new intent is sent for each message.
        startService(intent);
    }
}
