/*
 * Makes fake entries appear in and disappear from connected clients' player lists. addEntryDirect
 * builds a profile, optionally with a signed skin, records it in a shared static map and
 * broadcasts an add packet. removeEntry drops it from the map and broadcasts a removal.
 * syncToPlayerDirect replays every recorded profile to one joining player, and the map keeps its
 * contents until clearAll.
 */
package com.jalviren.array.network;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import io.netty.buffer.Unpooled;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class FakeTabListManager {

    /**
     * Profiles currently shown, keyed by UUID; adding an existing UUID replaces its profile, and
     * this map is what removeEntry, isShown and syncToPlayerDirect consult.
     */
    private static final Map<UUID, GameProfile> ACTIVE_ENTRIES = new HashMap<>();

    /**
     * Fixed UUIDs let callers later remove the same fake entry or check it with isShown.
     */
    public static final UUID HAZEL_TAB_UUID = UUID.fromString("70600949-82d7-4173-a3cf-85f756470a9b");
    public static final UUID JACOB_TAB_UUID = UUID.fromString("6a82a3b4-3aaa-450b-92af-4f9c9e0c91fe");

    private static final String HAZEL_SKIN_VALUE =
            "ewogICJ0aW1lc3RhbXAiIDogMTc4MTU0Nzk3ODI1MywKICAicHJvZmlsZUlkIiA6ICJkZWFmNjAxNDU1NDY0MGU5YWJmNmUyMWZiZDgyZDU2NiIsCiAgInByb2ZpbGVOYW1lIiA6ICJBaWxvcnlLIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzczZDlmN2FhMmY4NGRiOTg5NmFlNjM5MTcyZGUzNmEwNGRlN2M0ZDc1YmMxY2NhMThhZjY0ZWEyYzlhNTNmMzkiLAogICAgICAibWV0YWRhdGEiIDogewogICAgICAgICJtb2RlbCIgOiAic2xpbSIKICAgICAgfQogICAgfQogIH0KfQ==";
    private static final String HAZEL_SKIN_SIGNATURE =
            "vt8PizTja4nxR/HKGj+lt3a3nLn2T+DWCQDFTbmJUHdFgX7hGXSEld9t/MEHZhc/F5NCGV+ccoFQeheGMJY3q0sicK1hSqQn78OWlZRdvp99tXGZIXPeIotojHyQWWiJPGZkE1dN1TkQOBevPjmmhv2yz2RR4aFGvpGQqQRwyQPb1loqywnsdCgImPMnVidwvCdSsUmQeQ6vR8wWFc293o+R7XH+vJFqMH9LLjeQGaVGlRaaRaN846E+Yh+fEMWUwpBjlEw/HKARVU7mq3XWVbVqrU2sfHVyJ+rYSZltT+lw0Qmj7zhSLU7RcxLeWJmcS2Q/pA8B1VQOFpV/BWSGm7T4ehoZN1jAxLQp2iXrjG+UNAM4/iviMGFu5qH7Xp2MhXj+uu887aj082bmztBHKOZqudHvIKS1mZQfNTSLO5Rz/hJ4m96vyLkpZDFX324VQTMP2Sa4LRAQQHJ5WgFfLpE9dpqfZ8z2MJMENm+VRycN5OZbFpNHBcn3kGdj+pL65q8InaSsds4eqh7PYbWJN5ReLIEepWsWDaGsiRL9Gx+yHz0xP+H6CocVgPDs+1OUM9J6YKObAytQA81oVwvfzRgGmuuZQrL7MIZW+j+bZFHqSFBLdMIDFp05EkrjZCqklJvUea40fRjczrXitaDhq/VmtC7HF++bqe9C299PYPA=";

    private static final String JACOB_SKIN_VALUE =
            "ewogICJ0aW1lc3RhbXAiIDogMTc4MTU0ODI4NDcxOSwKICAicHJvZmlsZUlkIiA6ICI2YTgyYTNiNDNhYWE0NTBiOTJhZjRmOWM5ZTBjOTFmZSIsCiAgInByb2ZpbGVOYW1lIiA6ICJKYW1lc0dheSIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS80MGY2ZmUwZjk1NjVlN2JkMDk2ZWIyNzU5NTk2NjJiNTVlYmM4NzY4NDIzYjBkMmVlZWQxMTIxMWYzMGI0OGZiIgogICAgfQogIH0KfQ==";
    private static final String JACOB_SKIN_SIGNATURE =
            "HT+RcwQ0zcnfYgnLiHWGqQPUX/Y0S1QyGh8eiuBILxHRxq/jTEfnb9ANn3y56OAOXMJu0rP8/LYX/oSb0k8AODCCUBD32G0wuR0XbAxzcBDOptOs1wT3N2UNHZGQcBfqOqm60VDkME3NUsjz43mtQAYFt78emwAyPW9ffdCnEsgyGMqHwZhCcdvUSmb1iixwHT1KQUKAP2KtIESXSjgsP5qha7/dv5YJLBFZ/Ed5DzRvubjFglPTivTOVgC+BEFGaM6MyEjslpL92CKH+FsVccfoLST9DhhkYxvkrghtiLFTn3JfP/h55u8+FzvgU+5bK5lk6y2b93ETTE6zFENEWBWK4CgZVslPZHwBr24NY0uuhg8YCxhGKIDvIgQEHqwC78s1jMD8620o/n6zNLZFUIAlojz476HJQxTKfsL5qq7DZtBRDtT37bHURIQj5UmStD7ZhFUhF4ia+eqzcikVLSn7G0T9sBJkhfqwVgQub5f/XQVd1LcrZU28InGTsbw/43o/9kbOG17mV45U15ssXxtnDGF0qGUOAwJ4xT/rkgSdGqf4/TqNk0Sr/YQVsSFDZ3CROvrsXPrawnNLrVm2c35/sMUnTO0J5wzcBsu3O50VFL+zBn9J3Wyg7IYjg/anuzL417GA3uLBXNNSSPHMFUmEyZooSb84x1d8cZheMyE=";

    /**
     * Returns without recording anything on a null or client-side level, or when the level is not
     * a ServerLevel.
     */
    public static void addEntryDirect(Level level, UUID uuid, String name) {
        if (level == null || level.isClientSide()) return;
        if (!(level instanceof ServerLevel serverLevel)) return;

        MinecraftServer server = serverLevel.getServer();
        if (server == null) return;

        GameProfile profile = new GameProfile(uuid, name);

        // A textures property is attached only when the name exactly matches one of the two
        // case-sensitive names and its skin string passes isValidSkinValue; any other name gets a
        // profile with no properties.
        if ("Hazel".equals(name) && isValidSkinValue(HAZEL_SKIN_VALUE)) {
            profile.getProperties().put("textures",
                    new Property("textures", HAZEL_SKIN_VALUE, HAZEL_SKIN_SIGNATURE));
        } else if ("Jacob".equals(name) && isValidSkinValue(JACOB_SKIN_VALUE)) {
            profile.getProperties().put("textures",
                    new Property("textures", JACOB_SKIN_VALUE, JACOB_SKIN_SIGNATURE));
        }

        // Recorded before the packet is built, so the entry stays tracked and is still replayed to
        // joiners even if buildAddPacket returns null.
        ACTIVE_ENTRIES.put(uuid, profile);

        ClientboundPlayerInfoUpdatePacket packet = buildAddPacket(profile, serverLevel);
        if (packet == null) return;

        // Only players online now receive the entry; later joiners get it through
        // syncToPlayerDirect.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.connection != null) player.connection.send(packet);
        }
    }

    public static void removeEntry(Level level, UUID uuid) {
        if (level == null || level.isClientSide()) return;
        // Unknown UUIDs return before any packet is sent; the map entry is removed before the
        // ServerLevel check, so a non-server level untracks it without notifying clients.
        if (!ACTIVE_ENTRIES.containsKey(uuid)) return;
        ACTIVE_ENTRIES.remove(uuid);

        if (!(level instanceof ServerLevel serverLevel)) return;
        MinecraftServer server = serverLevel.getServer();
        if (server == null) return;

        ClientboundPlayerInfoRemovePacket packet =
                new ClientboundPlayerInfoRemovePacket(List.of(uuid));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.connection != null) player.connection.send(packet);
        }
    }

    /**
     * Sends one add packet per recorded profile to the joining player only, skipping any profile
     * whose packet fails to build.
     */
    public static void syncToPlayerDirect(ServerLevel serverLevel, ServerPlayer joiner) {
        if (serverLevel == null || joiner == null || joiner.connection == null) return;
        if (ACTIVE_ENTRIES.isEmpty()) return;

        for (GameProfile profile : ACTIVE_ENTRIES.values()) {
            ClientboundPlayerInfoUpdatePacket packet = buildAddPacket(profile, serverLevel);
            if (packet != null) joiner.connection.send(packet);
        }
    }

    public static boolean isShown(UUID uuid) {
        return ACTIVE_ENTRIES.containsKey(uuid);
    }

    /**
     * Empties the map without sending removal packets, so clients are not told about the cleared
     * entries.
     */
    public static void clearAll() {
        ACTIVE_ENTRIES.clear();
    }

    /**
     * Accepts only non-null strings longer than 100 characters that do not end in three dots.
     */
    private static boolean isValidSkinValue(String value) {
        return value != null && value.length() > 100 && !value.endsWith("...");
    }

    // Writes the raw player-info wire format by hand and decodes it into a packet
    private static ClientboundPlayerInfoUpdatePacket buildAddPacket(GameProfile profile, ServerLevel serverLevel) {
        // Any exception while writing or decoding, such as writeUtf rejecting a name over 16
        // characters, is printed and turned into a null return, which both callers treat as
        // nothing to send.
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(), serverLevel.registryAccess());
            EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions = EnumSet.of(
                    ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY);
            // Each action sets bit 1 << ordinal in one byte; for example, ordinals 0, 3 and 4 give
            // 1 + 8 + 16 = 25, and an ordinal of 8 or more would fall outside the byte.
            byte actionMask = 0;
            for (ClientboundPlayerInfoUpdatePacket.Action action : actions) {
                actionMask |= (byte) (1 << action.ordinal());
            }
            buf.writeByte(actionMask);
            buf.writeVarInt(1);
            buf.writeUUID(profile.getId());
            buf.writeUtf(profile.getName(), 16);
            // Property count, then for each property its name, value, a signed flag and, when
            // signed, the signature, each within the length cap passed to writeUtf.
            buf.writeVarInt(profile.getProperties().size());
            profile.getProperties().forEach((key, prop) -> {
                buf.writeUtf(prop.name(), 64);
                buf.writeUtf(prop.value(), 32767);
                boolean signed = prop.signature() != null;
                buf.writeBoolean(signed);
                if (signed) buf.writeUtf(prop.signature(), 1024);
            });
            // The listed flag and the latency of 0 answer the UPDATE_LISTED and UPDATE_LATENCY
            // actions and are written after the ADD_PLAYER data, in the order the codec reads
            // them.
            buf.writeBoolean(true);
            buf.writeVarInt(0);
            // Decoding the bytes with the packet's own codec produces an instance carrying exactly
            // these fields.
            return ClientboundPlayerInfoUpdatePacket.STREAM_CODEC.decode(buf);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
