/*
 * Sets up Glide so that decoded images prefer 32-bit ARGB_8888 bitmaps. registerComponents leaves
 * Glide's default components unchanged.
 */
package com.mivorio.dev137436.app218347;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configuration for the Glide image downloading/caching library.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // ARGB_8888 keeps full alpha and colour depth at four bytes per pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
