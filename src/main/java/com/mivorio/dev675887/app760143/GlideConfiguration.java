package com.mivorio.dev675887.app760143;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 glideBuilder) {
        // Prefer 32-bit ARGB_8888 decoding, which uses more memory but keeps full colour and
        // alpha.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
