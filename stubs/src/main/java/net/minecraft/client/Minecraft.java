// Stand-in for Minecraft's Minecraft (host): the client singleton with its player, level, screen, options, window and sounds.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Font font = new Font();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final ToastComponent toasts = new ToastComponent();
    private final List<Screen> openedScreens = new ArrayList<>();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Thread clientThread = Thread.currentThread();
    /**
     * A fixed offline user; the game takes its user from launch arguments.
     */
    private User user = new User("Dev", UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes()));
    @Nullable
    private ClientPacketListener connection;
    /** What the integrated server does when the client asks: join the single player world (Singleplayer), respawn (Respawn). The launcher sets them. */
    public Runnable joinWorld = () -> {};
    public Runnable respawn = () -> {};

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // Creates a client on first call; the real getInstance just returns the one the game built
        // at start.
        if (instance == null) new Minecraft();
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public User getUser() {
        return user;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public void setScreen(@Nullable Screen newScreen) {
        // Always a non-hardcore death screen; the real method checks hardcore mode and opens the
        // title screen when no level is loaded.
        if (newScreen == null && player != null && player.isDeadOrDying()) newScreen = new DeathScreen(null, false);
        if (newScreen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, newScreen));
            if (opening.isCanceled()) return;
            newScreen = opening.getNewScreen();
        }
        if (screen != null) screen.removed();
        screen = newScreen;
        if (newScreen != null) {
            openedScreens.add(newScreen);
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(newScreen));
        }
    }

    public List<Screen> getOpenedScreens() {
        return openedScreens;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else pendingTasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }
}
