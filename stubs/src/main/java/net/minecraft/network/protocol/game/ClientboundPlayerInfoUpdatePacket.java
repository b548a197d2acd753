// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (host): tab-list entries with their wire format (actions bit set, then per-entry data).
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlayerInfoUpdatePacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.write(buf), ClientboundPlayerInfoUpdatePacket::read);

    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    public List<Entry> entries() {
        return entries;
    }

    private static ClientboundPlayerInfoUpdatePacket read(RegistryFriendlyByteBuf buf) {
        EnumSet<Action> actions = EnumSet.noneOf(Action.class);
        int mask = buf.readUnsignedByte();
        for (Action action : Action.values()) {
            if ((mask & (1 << action.ordinal())) != 0) actions.add(action);
        }
        int count = buf.readVarInt();
        List<Entry> entries = new ArrayList<>(Math.min(count, 1024));
        for (int i = 0; i < count; i++) {
            UUID id = buf.readUUID();
            GameProfile profile = null;
            boolean listed = false;
            int latency = 0;
            GameType gameMode = null;
            Component displayName = null;
            for (Action action : actions) {
                switch (action) {
                    case ADD_PLAYER -> {
                        profile = new GameProfile(id, buf.readUtf(16));
                        int properties = buf.readVarInt();
                        for (int p = 0; p < properties; p++) {
                            String name = buf.readUtf(64);
                            String value = buf.readUtf(32767);
                            String signature = buf.readBoolean() ? buf.readUtf(1024) : null;
                            profile.getProperties().put(name, new Property(name, value, signature));
                        }
                    }
                    // Chat session data is read and thrown away, and write always sends the absent
                    // flag, so a session never survives a round trip here. Minecraft keeps the
                    // session in each entry.
                    case INITIALIZE_CHAT -> {
                        if (buf.readBoolean()) {
                            buf.readUUID();
                            buf.readLong();
                            buf.readByteArray();
                            buf.readByteArray();
                        }
                    }
                    case UPDATE_GAME_MODE -> {
                        int modeId = buf.readVarInt();
                        gameMode = GameType.SURVIVAL;
                        for (GameType t : GameType.values()) if (t.getId() == modeId) gameMode = t;
                    }
                    case UPDATE_LISTED -> listed = buf.readBoolean();
                    case UPDATE_LATENCY -> latency = buf.readVarInt();
                    // Display names travel as their plain string and come back as a literal, which
                    // loses style, translation keys and siblings. Minecraft encodes the full
                    // component.
                    case UPDATE_DISPLAY_NAME -> {
                        if (buf.readBoolean()) displayName = Component.literal(buf.readUtf());
                    }
                }
            }
            entries.add(new Entry(id, profile, listed, latency, gameMode, displayName));
        }
        return new ClientboundPlayerInfoUpdatePacket(actions, entries);
    }

    private void write(RegistryFriendlyByteBuf buf) {
        int mask = 0;
        for (Action action : actions) mask |= 1 << action.ordinal();
        buf.writeByte(mask);
        buf.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buf.writeUUID(entry.profileId());
            for (Action action : actions) {
                switch (action) {
                    case ADD_PLAYER -> {
                        buf.writeUtf(entry.profile().getName(), 16);
                        buf.writeVarInt(entry.profile().getProperties().size());
                        entry.profile().getProperties().forEach((key, prop) -> {
                            buf.writeUtf(prop.name(), 64);
                            buf.writeUtf(prop.value(), 32767);
                            buf.writeBoolean(prop.signature() != null);
                            if (prop.signature() != null) buf.writeUtf(prop.signature(), 1024);
                        });
                    }
                    case INITIALIZE_CHAT -> buf.writeBoolean(false);
                    case UPDATE_GAME_MODE -> buf.writeVarInt(entry.gameMode() == null ? 0 : entry.gameMode().getId());
                    case UPDATE_LISTED -> buf.writeBoolean(entry.listed());
                    case UPDATE_LATENCY -> buf.writeVarInt(entry.latency());
                    case UPDATE_DISPLAY_NAME -> {
                        buf.writeBoolean(entry.displayName() != null);
                        if (entry.displayName() != null) buf.writeUtf(entry.displayName().getString());
                    }
                }
            }
        }
    }

    public enum Action {
        ADD_PLAYER,
        INITIALIZE_CHAT,
        UPDATE_GAME_MODE,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME
    }

    public record Entry(UUID profileId, @Nullable GameProfile profile, boolean listed, int latency,
                        @Nullable GameType gameMode, @Nullable Component displayName) {
    }
}
