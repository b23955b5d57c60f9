package com.dorvavex.umdaiman;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * This holds no state, and every call assigns the same decode format.
 */
public class GlideConfiguration implements a {
	/**
	 * Apply custom options to the supplied builder.
	 */
	@Override
	public final void a(final f_2 builder){
		// Decode images in ARGB_8888 format
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
