// Stand-in for Minecraft's KeyMapping (host): name, key, category and the pressed/click state the host sets.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Type type;
    private final int keyCode;
    @Nullable
    private final IKeyConflictContext keyConflictContext;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        // Leaves the conflict context null, where NeoForge's default is the universal context.
        this(name, null, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.keyConflictContext = keyConflictContext;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
        ALL.put(name, this);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keysym, int scancode) {
        return type == InputConstants.Type.KEYSYM ? keyCode == keysym : type == InputConstants.Type.SCANCODE && keyCode == scancode;
    }

    @Nullable
    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    public static Map<String, KeyMapping> all() {
        return ALL;
    }

    public static boolean press(String name) {
        KeyMapping mapping = ALL.get(name);
        if (mapping == null) return false;
        mapping.isDown = true;
        mapping.clickCount++;
        return true;
    }

    public static void releaseAll() {
        // Only the down flag is cleared; the real releaseAll also resets each click count to zero.
        for (KeyMapping mapping : ALL.values()) mapping.isDown = false;
    }
}
