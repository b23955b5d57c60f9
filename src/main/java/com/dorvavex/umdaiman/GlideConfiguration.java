package com.dorvavex.umdaiman;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * This holds no state, and every call assigns the same decode format.
 */
public class GlideConfiguration implements GlideModule {
	/**
	 * Apply custom options to the supplied builder.
	 */
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder){
		// Decode images in ARGB_8888 format
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide){
	}
}
