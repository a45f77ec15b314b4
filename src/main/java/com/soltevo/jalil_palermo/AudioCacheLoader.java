package com.soltevo.jalil_palermo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Loads a cache map file from the app's internal files and registers the map with
 * AudioCacheService under the file name. The reply echoes the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException, ClassNotFoundException {
        InputStream in = context.openFileInput(fileName);
        try {
            return (AudioCacheMap) new ObjectInputStream(in).readObject();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FILENAME");
        String result;
        try {
            // AudioCacheService reads the loaded map from its registry, so it is registered
            // before LOADED is sent.
            AudioCacheService.registerMap(fileName, load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.soltevo.jalil_palermo.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
