// Stand-in for authlib's Property (host): a named, optionally signed profile value.
package com.mojang.authlib.properties;

import javax.annotation.Nullable;

public record Property(String name, String value, @Nullable String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
