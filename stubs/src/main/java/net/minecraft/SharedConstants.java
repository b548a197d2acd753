// Stand-in for Minecraft's SharedConstants (host): the game version and tick rate.
package net.minecraft;

public class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;
    private static final WorldVersion VERSION = new WorldVersion() {
        @Override
        public String getId() {
            return "1.21.1";
        }

        @Override
        public String getName() {
            return "1.21.1";
        }
    };

    public static WorldVersion getCurrentVersion() {
        return VERSION;
    }
}
