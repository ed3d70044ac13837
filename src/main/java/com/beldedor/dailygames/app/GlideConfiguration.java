/*
 * Glide module that switches decoding to 16-bit RGB_565 bitmaps, puts the disk cache in an "image"
 * folder on external cache storage capped at diskCacheSize, and assigns Glide a dedicated view tag
 * id.
 */
package com.beldedor.dailygames.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.casual.gameday.R;

public class GlideConfiguration implements GlideModule {
    private String diskCacheName = "image";
    /**
     * 1024 * 1024 * 500 = 524,288,000 bytes (500 MiB), which still fits in an int.
     */
    final int diskCacheSize = 1024 * 1024 * 500;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
        builder.setDiskCache(new ExternalCacheDiskCacheFactory(
                context, diskCacheName, diskCacheSize));

        // set the tag id
        ViewTarget.setTagId(R.id.glide_tag_id);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }

}
