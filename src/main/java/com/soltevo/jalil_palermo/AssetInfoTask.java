package com.soltevo.jalil_palermo;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of the asset given to execute: the ID3v2 tag at its start or, when it has
 * none, the ID3v1 tag in its last 128 bytes. The callback gets the tags on the UI thread, or null
 * when the asset could not be read or has no tag. After cancel(true) nothing is delivered.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        try {
            InputStream in = afd.createInputStream();
            try {
                TrackInfo info = TrackInfo.readId3v2(in);
                long length = afd.getLength();
                if ((info == null)
                        && (length >= TrackInfo.ID3V2_HEADER_LENGTH + TrackInfo.ID3V1_LENGTH)) {
                    // readId3v2 has read the first ID3V2_HEADER_LENGTH bytes.
                    in.skip(length - TrackInfo.ID3V1_LENGTH - TrackInfo.ID3V2_HEADER_LENGTH);
                    info = TrackInfo.fromId3v1(TrackInfo.readBytes(in, TrackInfo.ID3V1_LENGTH));
                }
                return info;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
