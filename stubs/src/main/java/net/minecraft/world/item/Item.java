// Stand-in for Minecraft's Item (host): an item kind with its properties, default components and plain callbacks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    protected static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    protected static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final Map<DataComponentType<?>, Object> components;
    private final boolean fireResistant;
    @Nullable
    private final ResourceKey<JukeboxSong> jukeboxSong;

    public Item(Item.Properties properties) {
        this.components = new LinkedHashMap<>(properties.components);
        this.fireResistant = properties.fireResistant;
        this.jukeboxSong = properties.jukeboxSong;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Nullable
    Object defaultComponent(DataComponentType<?> type) {
        return components.get(type);
    }

    boolean hasDefaultComponent(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    /** Food is eaten over its use duration; anything else passes. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);
        // Any food is eaten here whether or not the player can eat; Minecraft asks canEat and
        // fails when the player is full and the food cannot always be eaten.
        if (!stack.has(DataComponents.FOOD)) return InteractionResultHolder.pass(stack);
        player.startUsingItem(usedHand);
        return InteractionResultHolder.consume(stack);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
    }

    public void onUseTick(Level level, LivingEntity livingEntity, ItemStack stack, int remainingUseDuration) {
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity livingEntity, int timeCharged) {
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
        // Eating only takes one item here and gives no nutrition or effects, unlike Minecraft,
        // which has the eater eat the food.
        if (stack.has(DataComponents.FOOD) && !(livingEntity instanceof Player player && player.getAbilities().instabuild)) stack.shrink(1);
        return stack;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return stack.has(DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Every food takes 32 ticks here; Minecraft takes the duration from the food's own
        // properties.
        return stack.has(DataComponents.FOOD) ? 32 : 0;
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
        return false;
    }

    /** The modifiers a stack of this item gives where its own attribute modifiers component lists none. */
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        return ItemAttributeModifiers.EMPTY;
    }

    public int getEnchantmentValue() {
        return 0;
    }

    public int getEnchantmentValue(ItemStack stack) {
        return getEnchantmentValue();
    }

    public boolean isEnchantable(ItemStack stack) {
        return stack.getMaxStackSize() == 1 && stack.has(DataComponents.MAX_DAMAGE);
    }

    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return true;
    }

    public boolean isDamageable(ItemStack stack) {
        // Reads the item's default components and ignores the stack, unlike NeoForge, which checks
        // whether the stack has MAX_DAMAGE.
        return components.containsKey(DataComponents.MAX_DAMAGE);
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public interface TooltipContext {
        Item.TooltipContext EMPTY = () -> null;

        @Nullable
        HolderLookup.Provider registries();

        default float tickRate() {
            return 20.0F;
        }
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private boolean fireResistant;
        @Nullable
        private ResourceKey<JukeboxSong> jukeboxSong;

        public Properties() {
            // Minecraft's common defaults also give every item empty lore, empty enchantments and
            // a repair cost of 0; here those read as absent.
            components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
            components.put(DataComponents.RARITY, Rarity.COMMON);
            components.put(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        }

        public Item.Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        public Item.Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        public Item.Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Item.Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public Item.Properties fireResistant() {
            // Kept as a flag, unlike Minecraft, which adds a FIRE_RESISTANT component, so stacks
            // here never report one.
            this.fireResistant = true;
            return this;
        }

        public Item.Properties jukeboxPlayable(ResourceKey<JukeboxSong> song) {
            this.jukeboxSong = song;
            return this;
        }

        public Item.Properties attributes(ItemAttributeModifiers attributes) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, attributes);
        }

        public <T> Item.Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type);
            else components.put(type, value);
            return this;
        }
    }
}
