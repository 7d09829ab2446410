package com.VelvoRo.CantosdeColeiroMateiro;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a {


    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps as ARGB_8888
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
