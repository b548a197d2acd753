// Stand-in for Minecraft's ServerPlayerGameMode (host): a player's game mode and the abilities it grants.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /**
     * Unlike the game, this stub keeps no previous game mode and sends nothing to clients when the
     * mode changes.
     */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        gameModeForPlayer = gameType;
        Abilities abilities = player.getAbilities();
        boolean creative = gameType == GameType.CREATIVE;
        boolean spectator = gameType == GameType.SPECTATOR;
        abilities.instabuild = creative;
        abilities.mayfly = creative || spectator;
        abilities.invulnerable = creative || spectator;
        abilities.flying = spectator || (creative && abilities.flying);
        abilities.mayBuild = gameType != GameType.ADVENTURE && !spectator;
        return true;
    }
}
