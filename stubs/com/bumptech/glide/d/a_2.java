// Stand-in for Glide's module interface under the obfuscated name the app's GlideConfiguration
// implements; Glide itself is not in this build.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a_2 {
    void a(f_2 builder);
}
