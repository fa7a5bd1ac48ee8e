// Stand-in for Glide's decode format enum under the obfuscated name GlideConfiguration uses.
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
