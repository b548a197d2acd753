// Stand-in for Minecraft's MutableComponent (host): a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    @Nullable
    private final String literal;
    @Nullable
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(@Nullable String literal, @Nullable String key, @Nullable String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent ofTranslatable(String key, @Nullable String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args);
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(literal, key, fallback, args.clone());
    }

    @Override
    public MutableComponent copy() {
        MutableComponent m = plainCopy().setStyle(style);
        m.siblings.addAll(siblings);
        return m;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contentsString());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * No language file is consulted here: a translatable part shows its fallback, or else its raw
     * key, with the arguments filled in. Minecraft first looks the key up in the loaded language
     * and uses the fallback only when the key is missing.
     */
    private String contentsString() {
        if (literal != null) return literal;
        String pattern = fallback != null ? fallback : key;
        if (args.length == 0) return pattern;
        StringBuilder sb = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                char n = pattern.charAt(i + 1);
                if (n == '%') {
                    sb.append('%');
                    i += 2;
                    continue;
                }
                if (n == 's') {
                    sb.append(argString(next++));
                    i += 2;
                    continue;
                }
                int d = pattern.indexOf("$s", i);
                if (Character.isDigit(n) && d > i) {
                    try {
                        sb.append(argString(Integer.parseInt(pattern.substring(i + 1, d)) - 1));
                        i = d + 2;
                        continue;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private String argString(int index) {
        // An argument index with no matching argument gives an empty string here. In Minecraft it
        // makes the whole translation show its pattern unformatted.
        if (index < 0 || index >= args.length) return "";
        Object a = args[index];
        return a instanceof Component comp ? comp.getString() : String.valueOf(a);
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        return setStyle(op.apply(style));
    }

    public MutableComponent withStyle(Style s) {
        return setStyle(s.applyTo(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public boolean equals(Object o) {
        // Equality here ignores the fallback text. Minecraft's translatable contents compare the
        // fallback as well.
        return this == o || (o instanceof MutableComponent m && Objects.equals(literal, m.literal) && Objects.equals(key, m.key)
                && java.util.Arrays.equals(args, m.args) && style.equals(m.style) && siblings.equals(m.siblings));
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
