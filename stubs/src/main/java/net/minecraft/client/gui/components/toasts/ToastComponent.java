// Stand-in for Minecraft's ToastComponent (host): records the toasts added.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
    }

    public List<Toast> getToasts() {
        return toasts;
    }

    public void clear() {
        toasts.clear();
    }
}
