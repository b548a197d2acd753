// Stand-in for NeoForge's NetworkRegistry (host): the payload table, the in-process delivery of payloads and the record of client-received ones.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Payloads are delivered within one process: each send encodes the payload with its codec and
 * decodes it straight back before calling the handler, instead of going over a connection as in
 * NeoForge.
 */
public final class NetworkRegistry {
    private static final Logger LOGGER = LogManager.getLogger("NetworkRegistry");
    private static final Map<String, Registration<?>> PAYLOADS = new LinkedHashMap<>();
    private static final List<CustomPacketPayload> CLIENT_RECEIVED = new ArrayList<>();
    @Nullable
    private static RegistryAccess registryAccess;
    @Nullable
    private static Supplier<? extends Player> clientPlayer;
    @Nullable
    private static Supplier<? extends ServerPlayer> localServerPlayer;
    @Nullable
    private static Consumer<CustomPacketPayload> clientListener;

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            @Nullable PacketFlow flow, String version) {
    }

    private NetworkRegistry() {
    }

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            @Nullable PacketFlow flow, String version) {
        String id = type.id().toString();
        if (PAYLOADS.containsKey(id)) {
            throw new IllegalStateException("Payload " + id + " is already registered");
        }
        PAYLOADS.put(id, new Registration<>(type, codec, handler, flow, version));
    }

    public static synchronized Map<String, Registration<?>> getRegistrations() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(PAYLOADS));
    }

    public static void setRegistryAccess(@Nullable RegistryAccess access) {
        registryAccess = access;
    }

    public static void setClientPlayer(@Nullable Supplier<? extends Player> player) {
        clientPlayer = player;
    }

    public static void setLocalServerPlayer(@Nullable Supplier<? extends ServerPlayer> player) {
        localServerPlayer = player;
    }

    public static void setClientListener(@Nullable Consumer<CustomPacketPayload> listener) {
        clientListener = listener;
    }

    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        // When a client-side player supplier is set, its player becomes the receiver, so handlers
        // see that player rather than the target server player; NeoForge delivers to the target's
        // own client.
        Player receiver = clientPlayer != null ? clientPlayer.get() : null;
        CustomPacketPayload received = transfer(payload, PacketFlow.CLIENTBOUND, receiver != null ? receiver : target);
        if (received != null) {
            synchronized (NetworkRegistry.class) {
                CLIENT_RECEIVED.add(received);
            }
            if (clientListener != null) clientListener.accept(received);
        }
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = localServerPlayer != null ? localServerPlayer.get() : null;
        if (sender == null) {
            LOGGER.error("Payload {} sent to the server while no player is connected", payload.type().id());
            return;
        }
        transfer(payload, PacketFlow.SERVERBOUND, sender);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static CustomPacketPayload transfer(CustomPacketPayload payload, PacketFlow flow, @Nullable Player receiver) {
        String id = payload.type().id().toString();
        Registration<?> reg;
        synchronized (NetworkRegistry.class) {
            reg = PAYLOADS.get(id);
        }
        if (reg == null) {
            LOGGER.error("Attempted to send unregistered payload {}", id);
            return null;
        }
        if (reg.flow() != null && reg.flow() != flow) {
            LOGGER.error("Payload {} may only be sent {}, not {}", id, reg.flow(), flow);
            return null;
        }
        Registration<CustomPacketPayload> r = (Registration<CustomPacketPayload>) reg;
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) r.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        CustomPacketPayload decoded;
        try {
            buf.writeUtf(id);
            codec.encode(buf, payload);
            String readId = buf.readUtf();
            if (!id.equals(readId)) throw new IllegalStateException("Read payload id " + readId + ", expected " + id);
            decoded = codec.decode(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException("Payload " + id + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
            }
        } catch (RuntimeException e) {
            LOGGER.error("Failed to encode or decode payload {}", id, e);
            return null;
        } finally {
            buf.release();
        }
        // In this stub the handler runs synchronously inside the send call, whereas NeoForge runs
        // it when the packet arrives over the connection.
        r.handler().handle(decoded, new Context(receiver, flow));
        return decoded;
    }

    private record Context(@Nullable Player player, PacketFlow flow) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LOGGER.error("Failed to process a payload task", e);
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                LOGGER.error("Failed to process a payload task", e);
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
