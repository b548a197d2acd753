// Stand-in for Minecraft's SystemToast (host): a titled system notification toast.
package net.minecraft.client.gui.components.toasts;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private final Component title;
    @Nullable
    private final Component message;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastComponent toastComponent, SystemToastId id, Component title, @Nullable Component message) {
        toastComponent.addToast(new SystemToast(id, title, message));
    }

    public Component getTitle() {
        return title;
    }

    @Nullable
    public Component getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return title.getString() + (message == null ? "" : ": " + message.getString());
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId(5000L);
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
