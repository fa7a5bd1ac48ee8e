package com.soltevo.carole_samaha;

import com.bumptech.glide.f_2;

/**
 * Glide module that sets the builder to prefer ARGB_8888 bitmaps.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
