// Stand-in for authlib's PropertyMap (host): profile properties, several per name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Authlib's PropertyMap is a full Guava Multimap; this stub offers only put, size and forEach.
 */
public class PropertyMap {
    private final Map<String, List<Property>> entries = new LinkedHashMap<>();

    public boolean put(String key, Property value) {
        return entries.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public int size() {
        int size = 0;
        for (List<Property> values : entries.values()) size += values.size();
        return size;
    }

    public void forEach(BiConsumer<? super String, ? super Property> action) {
        entries.forEach((key, values) -> values.forEach(value -> action.accept(key, value)));
    }
}
