// Stand-in for Glide's builder under the obfuscated name GlideConfiguration uses: holds the decode
// format a module sets.
package com.bumptech.glide;

public final class f_2 {
    public com.bumptech.glide.load.a_2 g;
}
