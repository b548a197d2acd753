// Stand-in for Minecraft's Component (host): chat text made of literal or translatable parts, a style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import javax.annotation.Nullable;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    String getString();

    MutableComponent plainCopy();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.ofTranslatable(key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.ofTranslatable(key, fallback, args);
    }

    static Component nullToEmpty(@Nullable String text) {
        return text != null ? literal(text) : CommonComponents.EMPTY;
    }
}
