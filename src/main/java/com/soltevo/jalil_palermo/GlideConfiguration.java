/*
 * Configures Glide through its module hook: applyOptions asks decoders to prefer 32-bit ARGB_8888
 * bitmaps, and registerComponents is empty, so Glide's default components stay as they are.
 */
package com.soltevo.jalil_palermo;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
