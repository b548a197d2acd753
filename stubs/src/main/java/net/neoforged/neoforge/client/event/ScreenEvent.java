// Stand-in for NeoForge's ScreenEvent (host): a screen opens, is initialised, drawn or clicked.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public static class Opening extends ScreenEvent implements ICancellableEvent {
        private Screen newScreen;

        public Opening(Screen currentScreen, Screen newScreen) {
            super(currentScreen);
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }

        public void setNewScreen(Screen newScreen) {
            this.newScreen = newScreen;
        }
    }

    /**
     * Init.Post carries only the screen, while NeoForge's also lets handlers add and remove the
     * screen's widgets.
     */
    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) {
            super(screen);
        }

        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }

    /**
     * Render.Pre and MouseButtonPressed.Pre carry only the screen, without NeoForge's mouse
     * position, graphics or button.
     */
    public abstract static class Render extends ScreenEvent {
        protected Render(Screen screen) {
            super(screen);
        }

        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen screen) {
                super(screen);
            }
        }
    }

    public abstract static class MouseButtonPressed extends ScreenEvent {
        protected MouseButtonPressed(Screen screen) {
            super(screen);
        }

        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen) {
                super(screen);
            }
        }
    }
}
