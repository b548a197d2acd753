/*
 * Declares the sound events of the "brokenarray" namespace through one DeferredRegister and
 * exposes each one as a static DeferredHolder field. Each field initializer runs when the class
 * loads and queues a supplier with SOUND_EVENTS. That supplier builds a variable-range SoundEvent
 * whose location is "brokenarray:" plus the id string, and it runs only when the game fires the
 * sound-event registration phase. Most entries go through registerSound, which uses one string for
 * both the registry name and the sound location; the rest spell out the same call inline with the
 * string typed twice. SOUND_EVENTS has to be attached to the mod event bus, and this class
 * initialized, before that phase, or the holders never get a value.
 */
package com.jalviren.array.sound;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every member is static, so the first access to any field runs the whole initializer from top to
 * bottom and queues every entry at once. A DeferredRegister refuses new entries once its
 * registration phase has fired, so this class must be initialized before then.
 */
public class ModSounds {
    /**
     * This must stay the first static field. Java runs static initializers in textual order, and
     * every holder below registers through this object, so moving it lower would leave it unset
     * when those initializers run. The string argument is the namespace that every registry name
     * below is placed in.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "brokenarray");

    // Универсальный метод регистрации
    private static DeferredHolder<SoundEvent, SoundEvent> registerSound(String name) {
        // The one name becomes both the registry key (this register's namespace plus the name) and
        // the SoundEvent's own location, so "convex_kill" yields brokenarray:convex_kill for both.
        // Sharing one string keeps the registered id and the location the client resolves audio by
        // from drifting apart. The lambda defers construction, so the SoundEvent is built only
        // during registration, not at class load. A name with characters a resource path forbids,
        // such as uppercase letters or spaces, is rejected with an exception.
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("brokenarray", name)));
    }

    // =========================================================
    // 1. ДРУГОЕ
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> SILENT_EQUIP = registerSound("silent_equip");

    // =========================================================
    // 2. Convex
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> CONVEX_SPAWN = registerSound("convex_spawn");
    /**
     * Only the string reaches the registry, so renaming the Java constant affects source alone.
     * Changing the string changes the key, here brokenarray:convex_jumpscare, that the sound
     * definitions and any caller looking it up by location must match.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONVEX_JUMPSCARE = registerSound("convex_jumpscare");
    /**
     * The id is "convex_chasenewshort", not "convex_chase_short". Anything that refers to this
     * sound by location has to use the string exactly as written, with the words run together.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONVEX_CHASE_SHORT = registerSound("convex_chasenewshort");
    /**
     * This is registered as an event separate from the short variant, with its own key and its own
     * sound definition. Nothing in this class links the two or decides which one plays.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONVEX_CHASE_LONG = registerSound("convex_chasenewlong");
    /**
     * Each call produces a holder bound to its own key. Passing "convex_kill" to the register a
     * second time would be refused as a duplicate name rather than handing back this holder, so
     * ids must be unique across the whole register.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONVEX_KILL = registerSound("convex_kill");
    /**
     * The holder has no value until the register has run. Reading it during class initialization
     * or from another static initializer fails, so callers resolve it only when they actually play
     * the sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONVEX_GONE = registerSound("convex_gone");
    /**
     * createVariableRangeEvent takes only a location, so this event sets no category, volume or
     * looping. Those come from the sound definitions and from the code that plays it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONVEX_AMBIENT = registerSound("convex_ambient");
    /**
     * Ids in a section follow an <entity>_<event> shape, but the code enforces no pattern. The
     * only checks are resource-path validity and uniqueness inside the register.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONVEX_DEATH = registerSound("convex_death");

    // =========================================================
    // 3. Atlas & Disguises
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_PASSIVE_JUMPSCARE = registerSound("atlas_passive_jumpscare");
    /**
     * The passive and hostile jumpscares are two distinct keys,
     * brokenarray:atlas_passive_jumpscare and brokenarray:atlas_hostile_jumpscare. Choosing
     * between them is left entirely to callers.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_HOSTILE_JUMPSCARE = registerSound("atlas_hostile_jumpscare");
    /**
     * Kill and death sounds are separate keys per entity throughout this class. Pairs such as
     * atlas_kill and atlas_death are never merged, so each needs its own sound definition.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_KILL = registerSound("atlas_kill");
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DEATH = registerSound("atlas_death");
    /**
     * Audible distance is worked out per play call from the volume. At volume 1.0 or below it
     * reaches 16 blocks; above 1.0 it reaches 16 times the volume. So a caller wanting this heard
     * 40 blocks away would pass 2.5.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_HEARTBEAT = registerSound("atlas_heartbeat");
    /**
     * Like each registerSound entry, this stores nothing but the location brokenarray:atlas_laugh.
     * Pitch and volume variation belong to the caller.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_LAUGH = registerSound("atlas_laugh");
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_TWITCH = registerSound("atlas_twitch");
    /**
     * The vanish key is unrelated at registry level to the death and kill keys nearby. Each entry
     * stands alone, and removing one does not affect the others.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_VANISH = registerSound("atlas_vanish");
    /**
     * This is the Atlas counterpart of the run-together Convex chase ids, spelled
     * "atlas_chasenewshort".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_CHASE_SHORT = registerSound("atlas_chasenewshort");
    /**
     * The long chase variant, spelled "atlas_chasenewlong" with no separators between chase, new
     * and long.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_CHASE_LONG = registerSound("atlas_chasenewlong");
    /**
     * The constant name says proximity, but the key is brokenarray:atlas_jumpscare. A search by
     * string must use the shorter form, which is also distinct from the passive and hostile keys
     * above.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_PROXIMITY_JUMPSCARE = registerSound("atlas_jumpscare");
    /**
     * A third chase id, "atlas_chasenewinstant", follows the same run-together spelling as the
     * short and long ones.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_CHASE_INSTANT = registerSound("atlas_chasenewinstant");

    /**
     * This entry is written inline rather than through registerSound, with the id typed twice. The
     * result matches a registerSound entry only while both strings agree. Editing one copy alone
     * would register the key under one name while the SoundEvent reports another location.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PLAYER_DECEIVE_1 = SOUND_EVENTS.register("player_deceive_1",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "player_deceive_1")));
    /**
     * The numeric suffix is simply part of the path. player_deceive_1, _2 and _3 are three
     * unrelated keys to the game, and picking one of them is done elsewhere.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PLAYER_DECEIVE_2 = SOUND_EVENTS.register("player_deceive_2",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "player_deceive_2")));
    /**
     * This is the same inline form as the two above it. Both copies of "player_deceive_3" must
     * change together.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PLAYER_DECEIVE_3 = SOUND_EVENTS.register("player_deceive_3",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "player_deceive_3")));

    /**
     * Disguise entries come in threes for each animal: a base key, a _hurt key and a _death key.
     * That is only a naming convention, so adding an animal means registering all three strings
     * explicitly.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_COW = registerSound("atlas_disguise_cow");
    /**
     * brokenarray:atlas_disguise_cow_hurt is a separate key from the base cow key. A missing sound
     * definition for one leaves the other unaffected.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_COW_HURT = registerSound("atlas_disguise_cow_hurt");
    /**
     * This closes the cow triplet. The ids differ from the base key only by the "_death" suffix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_COW_DEATH = registerSound("atlas_disguise_cow_death");
    /**
     * The horse triplet starts here, with the same base, _hurt and _death layout as the cow set.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_HORSE = registerSound("atlas_disguise_horse");
    /**
     * The hurt key for the horse disguise, brokenarray:atlas_disguise_horse_hurt.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_HORSE_HURT = registerSound("atlas_disguise_horse_hurt");
    /**
     * The death key for the horse disguise completes its triplet.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_HORSE_DEATH = registerSound("atlas_disguise_horse_death");
    /**
     * The pig triplet starts here. Its layout matches the cow and horse sets exactly, so the three
     * strings move together when renamed.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_PIG = registerSound("atlas_disguise_pig");
    /**
     * The hurt key for the pig disguise.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_PIG_HURT = registerSound("atlas_disguise_pig_hurt");
    /**
     * The death key for the pig disguise.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_PIG_DEATH = registerSound("atlas_disguise_pig_death");
    /**
     * The sheep triplet starts here, following the same three-key layout.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_SHEEP = registerSound("atlas_disguise_sheep");
    /**
     * The hurt key for the sheep disguise, brokenarray:atlas_disguise_sheep_hurt.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_SHEEP_HURT = registerSound("atlas_disguise_sheep_hurt");
    /**
     * The death key for the sheep disguise.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_SHEEP_DEATH = registerSound("atlas_disguise_sheep_death");
    /**
     * The villager set starts here. Unlike the other animals, it has a fourth related key below.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_VILLAGER = registerSound("atlas_disguise_villager");
    /**
     * The hurt key for the villager disguise.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_VILLAGER_HURT = registerSound("atlas_disguise_villager_hurt");
    /**
     * The death key for the villager disguise.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_VILLAGER_DEATH = registerSound("atlas_disguise_villager_death");
    /**
     * This key leaves out the "disguise" segment, as brokenarray:atlas_villager_explode. A lookup
     * built by appending a suffix to "atlas_disguise_villager" would not reach it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_VILLAGER_EXPLODE = registerSound("atlas_villager_explode");
    /**
     * The skeleton triplet follows the same base, _hurt and _death layout.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_SKELETON = registerSound("atlas_disguise_skeleton");
    /**
     * The hurt key for the skeleton disguise.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_SKELETON_HURT = registerSound("atlas_disguise_skeleton_hurt");
    /**
     * The death key for the skeleton disguise.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_SKELETON_DEATH = registerSound("atlas_disguise_skeleton_death");
    /**
     * The zombie triplet is the last disguise set in the class.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_ZOMBIE = registerSound("atlas_disguise_zombie");
    /**
     * The hurt key for the zombie disguise.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_ZOMBIE_HURT = registerSound("atlas_disguise_zombie_hurt");
    /**
     * The death key for the zombie disguise closes the group.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATLAS_DISGUISE_ZOMBIE_DEATH = registerSound("atlas_disguise_zombie_death");

    // =========================================================
    // 4. Ansky
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> ANSKY_CHASE = registerSound("ansky_chasenew");
    /**
     * The section's chase id above is "ansky_chasenew", while this kill key follows the plain
     * <entity>_kill form.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ANSKY_KILL = registerSound("ansky_kill");
    /**
     * The death key for this entity. Kill and death remain separate keys here as elsewhere.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ANSKY_DEATH = registerSound("ansky_death");

    // =========================================================
    // 5. Broadcast
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> BROADCAST_AURA = registerSound("broadcast_aura");
    /**
     * The talk and the hardmode talk are two independent keys. Any switch between them by
     * difficulty is made by the caller.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BROADCAST_TALK = registerSound("broadcast_talk");
    /**
     * The words are run together as "broadcast_talkhardmode". A lookup for broadcast_talk_hardmode
     * would not find this event.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BROADCAST_TALK_HARDMODE = registerSound("broadcast_talkhardmode");
    /**
     * A plain registerSound entry with key brokenarray:broadcast_scream.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BROADCAST_SCREAM = registerSound("broadcast_scream");
    /**
     * The kill key for this section follows the usual <entity>_kill form.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BROADCAST_KILL = registerSound("broadcast_kill");
    /**
     * Here the chase id is plain "broadcast_chase", without the "new" segment used by some chase
     * ids above.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BROADCAST_CHASE = registerSound("broadcast_chase");

    // =========================================================
    // 6. Pack
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> PACK_HOWL = registerSound("pack_howl");
    /**
     * The bark key is registered separately from the howl key above it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PACK_BARK = registerSound("pack_bark");
    /**
     * The hurt key. With a volume above 1.0 it carries further than 16 blocks, at 16 blocks per
     * unit of volume.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PACK_HURT = registerSound("pack_hurt");
    /**
     * The death key closes this four-entry section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PACK_DEATH = registerSound("pack_death");

    // =========================================================
    // 7. Thren
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> THREN_SEEN = SOUND_EVENTS.register("thren_seen",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "thren_seen")));
    /**
     * This uses the inline form again. "thren_despawn" appears twice and both copies must stay
     * identical for the registry key and the event location to agree.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> THREN_DESPAWN = SOUND_EVENTS.register("thren_despawn",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "thren_despawn")));

    // =========================================================
    // 8. Stellan
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> STELLAN_BUZZ = registerSound("stellan_buzz");
    /**
     * Both Stellan entries use registerSound, so each string appears once.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STELLAN_CHASE = registerSound("stellan_chase");

    // =========================================================
    // 9. Iris
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> IRIS_EMERGE = SOUND_EVENTS.register("iris_emerge",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "iris_emerge")));
    /**
     * Every Iris entry is written inline. Each has its id twice, and a change must touch both
     * copies on the same line pair.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> IRIS_ACCEPT = SOUND_EVENTS.register("iris_accept",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "iris_accept")));
    /**
     * Inline registration of brokenarray:iris_retreat, with both strings matching.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> IRIS_RETREAT = SOUND_EVENTS.register("iris_retreat",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "iris_retreat")));
    /**
     * Inline registration of brokenarray:iris_jitter, with both strings matching.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> IRIS_JITTER = SOUND_EVENTS.register("iris_jitter",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "iris_jitter")));
    /**
     * The id is "iris_hereiam", run together. An id of the same shape, "invalid_hereiam", is
     * registered further down as a separate key.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> IRIS_HEREIAM = SOUND_EVENTS.register("iris_hereiam",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "iris_hereiam")));

    // =========================================================
    // 10. Obsolete
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_MUSIC = SOUND_EVENTS.register("obsolete",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "obsolete")));
    /**
     * This section mixes both styles. OBSOLETE_MUSIC above is inline with the bare key
     * brokenarray:obsolete, while this entry and those after it use registerSound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_APPEAR = registerSound("obsolete_appear");
    /**
     * Footstep sounds are ordinary variable-range events like the rest. At default volume they are
     * heard within 16 blocks.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_FOOTSTEP = registerSound("obsolete_footstep");
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_HURT = registerSound("obsolete_hurt");
    /**
     * The swing and the hit are separate keys, so an attack that both swings and connects resolves
     * two holders.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_ATTACK_SWING = registerSound("obsolete_attack_swing");
    /**
     * The hit key that pairs with the swing key above.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_ATTACK_HIT = registerSound("obsolete_attack_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_KNEEL = registerSound("obsolete_kneel");
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_SPEAK = registerSound("obsolete_speak");
    /**
     * The bury and bury_hit keys differ only by a suffix, and both are registered independently.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_BURY = registerSound("obsolete_bury");
    /**
     * The hit key that pairs with obsolete_bury.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_BURY_HIT = registerSound("obsolete_bury_hit");
    /**
     * A plain registerSound entry with key brokenarray:obsolete_flee.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_FLEE = registerSound("obsolete_flee");
    /**
     * The id has no underscore: "obsoletedestruction", unlike every other key in this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OBSOLETE_DESTRUCTION = registerSound("obsoletedestruction");

    // =========================================================
    // 11. Transmit
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> TRANSMIT_HURT = registerSound("transmit_hurt");
    /**
     * The hurt and damage keys are separate entries, and the code gives no relation between them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRANSMIT_DAMAGE = registerSound("transmit_damage");
    /**
     * A plain registerSound entry with key brokenarray:transmit_hopeless.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRANSMIT_HOPELESS = registerSound("transmit_hopeless");
    /**
     * The death key closes this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRANSMIT_DEATH = registerSound("transmit_death");

    // =========================================================
    // 12. Nearby
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> NEARBY_JUMPSCARE = registerSound("nearby_jumpscare");
    /**
     * The leave key is registered independently of the jumpscare key above.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> NEARBY_LEAVE = registerSound("nearby_leave");
    /**
     * The chase key for this section, with no "new" segment.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> NEARBY_CHASE = registerSound("nearby_chase");

    // =========================================================
    // 13. Invalid
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> INVALID_VANISH = registerSound("invalid_vanish");
    /**
     * The chase key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> INVALID_CHASE = registerSound("invalid_chase");
    /**
     * The kill key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> INVALID_KILL = registerSound("invalid_kill");
    /**
     * "scare" here is distinct from the "jumpscare" ids used elsewhere.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> INVALID_SCARE = registerSound("invalid_scare");
    /**
     * The id has the same run-together shape as "iris_hereiam", but under a different key,
     * brokenarray:invalid_hereiam.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> INVALID_HEREIAM = registerSound("invalid_hereiam");

    // =========================================================
    // 14. Vexorath
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> VEXORATH_ARRIVE = registerSound("vexorath_arrive");
    /**
     * A plain registerSound entry with key brokenarray:vexorath_fate.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> VEXORATH_FATE = registerSound("vexorath_fate");
    /**
     * The constant says END_NEW, but the id is run together as "vexorath_endnew".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> VEXORATH_END_NEW = registerSound("vexorath_endnew");
    /**
     * The kill key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> VEXORATH_KILL = registerSound("vexorath_kill");

    // =========================================================
    // 15. Tenebris
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_IDLE = registerSound("tenebris_idle");
    /**
     * Emerge and idle are separate keys, and nothing here orders their playback.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_EMERGE = registerSound("tenebris_emerge");
    /**
     * The hurt key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_HURT = registerSound("tenebris_hurt");
    /**
     * A plain registerSound entry with key brokenarray:tenebris_seek.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_SEEK = registerSound("tenebris_seek");
    /**
     * A plain registerSound entry with key brokenarray:tenebris_grasp.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_GRASP = registerSound("tenebris_grasp");
    /**
     * A plain registerSound entry with key brokenarray:tenebris_stare.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_STARE = registerSound("tenebris_stare");
    /**
     * A plain registerSound entry with key brokenarray:tenebris_laugh.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_LAUGH = registerSound("tenebris_laugh");
    /**
     * The kill key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_KILL = registerSound("tenebris_kill");
    /**
     * The id is one run-together word after the prefix, "tenebris_endisnear".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_ENDISNEAR = registerSound("tenebris_endisnear");
    /**
     * A plain registerSound entry with key brokenarray:tenebris_flee.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_FLEE = registerSound("tenebris_flee");
    /**
     * The step key is named "step" here, where other sections use "footstep".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENEBRIS_STEP = registerSound("tenebris_step");

    // =========================================================
    // 16. Static
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_AMBIENT = registerSound("static_ambient");
    /**
     * The footstep key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_FOOTSTEP = registerSound("static_footstep");
    /**
     * Warning, close and closest are three independent keys. Any choice among them by distance
     * happens in the caller, not in this class.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_WARNING = registerSound("static_warning");
    /**
     * The middle key of the warning, close and closest set.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_CLOSE = registerSound("static_close");
    /**
     * The last key of that set, brokenarray:static_closest.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_CLOSEST = registerSound("static_closest");
    /**
     * A plain registerSound entry with key brokenarray:static_scream.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_SCREAM = registerSound("static_scream");
    /**
     * The chase key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_CHASE = registerSound("static_chase");
    /**
     * The kill key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_KILL = registerSound("static_kill");

    // =========================================================
    // 17. 0b0 и Axiom
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> ZERO_B_ZERO_IDLE = registerSound("zerobzero_idle");
    /**
     * The field prefix ZERO_B_ZERO maps to the id prefix "zerobzero" with no separators. Both the
     * idle key above and this one use that spelling.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ZERO_B_ZERO_ANGER = registerSound("zerobzero_anger");
    /**
     * The kill key, brokenarray:zerobzero_kill.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ZERO_B_ZERO_KILL = registerSound("zerobzero_kill");

    /**
     * The Axiom entries begin here and share the section header with 0b0, but only the string
     * prefix sets their keys.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_IDLE = registerSound("axiom_idle");
    /**
     * The footstep key for Axiom.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_FOOTSTEP = registerSound("axiom_footstep");
    /**
     * A plain registerSound entry with key brokenarray:axiom_hum.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_HUM = registerSound("axiom_hum");
    /**
     * Phase out and phase in keep underscores, "axiom_phase_out". The Axiom EX entries below spell
     * theirs without them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_PHASE_OUT = registerSound("axiom_phase_out");
    /**
     * The phase-in key, "axiom_phase_in", with underscores.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_PHASE_IN = registerSound("axiom_phase_in");
    /**
     * A plain registerSound entry with key brokenarray:axiom_warning.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_WARNING = registerSound("axiom_warning");
    /**
     * A plain registerSound entry with key brokenarray:axiom_projection.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_PROJECTION = registerSound("axiom_projection");
    /**
     * A plain registerSound entry with key brokenarray:axiom_lock.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_LOCK = registerSound("axiom_lock");
    /**
     * The aggro and chase keys are separate entries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_AGGRO = registerSound("axiom_aggro");
    /**
     * The chase key for Axiom.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_CHASE = registerSound("axiom_chase");
    /**
     * A plain registerSound entry with key brokenarray:axiom_regenerate.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_REGENERATE = registerSound("axiom_regenerate");
    /**
     * The kill key for Axiom.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_KILL = registerSound("axiom_kill");
    /**
     * A plain registerSound entry with key brokenarray:axiom_crack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_CRACK = registerSound("axiom_crack");
    /**
     * The hurt key for Axiom.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_HURT = registerSound("axiom_hurt");
    /**
     * The death key closes the base Axiom group. The EX variants further down use a separate
     * "axiom_ex_" prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_DEATH = registerSound("axiom_death");

    // =========================================================
    // 18. Атмосферные звуки (Frequency)
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> FREQUENCY_ALERT = registerSound("frequency_alert");
    /**
     * The id has no section prefix, so the key is the bare brokenarray:behind_you.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHIND_YOU = registerSound("behind_you");
    /**
     * This is also unprefixed, brokenarray:footsteps_approach.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FOOTSTEPS_APPROACH = registerSound("footsteps_approach");

    // =========================================================
    // 19. Mortis
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_FOOTSTEP = registerSound("mortis_footstep");
    /**
     * The windup key is independent of the slash key that follows it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_WINDUP = registerSound("mortis_windup");
    /**
     * The slash and slash_hit keys differ only by suffix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_SLASH = registerSound("mortis_slash");
    /**
     * The hit key that pairs with mortis_slash.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_SLASH_HIT = registerSound("mortis_slash_hit");
    /**
     * A plain registerSound entry with key brokenarray:mortis_stab.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_STAB = registerSound("mortis_stab");
    /**
     * A plain registerSound entry with key brokenarray:mortis_prepare.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_PREPARE = registerSound("mortis_prepare");
    /**
     * A plain registerSound entry with key brokenarray:mortis_execute.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_EXECUTE = registerSound("mortis_execute");
    /**
     * A plain registerSound entry with key brokenarray:mortis_relocate.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_RELOCATE = registerSound("mortis_relocate");
    /**
     * The first hurt key is plain "mortis_hurt". There is no mortis_hurt_1.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_HURT = registerSound("mortis_hurt");
    /**
     * The second hurt key is "mortis_hurt_2". Choosing between the two is up to callers.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_HURT_2 = registerSound("mortis_hurt_2");
    /**
     * The death key closes this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MORTIS_DEATH = registerSound("mortis_death");

    // =========================================================
    // 20. Executioner
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_APPEAR = registerSound("exec_appear");
    /**
     * The constant prefix EXEC maps straight to the id prefix "exec_".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_CHAT = registerSound("exec_chat");
    /**
     * A plain registerSound entry with key brokenarray:exec_damage.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_DAMAGE = registerSound("exec_damage");
    /**
     * A plain registerSound entry with key brokenarray:exec_laugh.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_LAUGH = registerSound("exec_laugh");
    /**
     * A plain registerSound entry with key brokenarray:exec_stance.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_STANCE = registerSound("exec_stance");
    /**
     * A plain registerSound entry with key brokenarray:exec_charge.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_CHARGE = registerSound("exec_charge");
    /**
     * "exec_success" and the "exec_successful" key below are two distinct entries that differ only
     * by a suffix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_SUCCESS = registerSound("exec_success");
    /**
     * A separate key from exec_success, despite the near-identical name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_SUCCESSFUL = registerSound("exec_successful");
    /**
     * The phase keys keep underscores here, as "exec_phase_in" and "exec_phase_out".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_PHASE_IN = registerSound("exec_phase_in");
    /**
     * The phase-out key, "exec_phase_out".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_PHASE_OUT = registerSound("exec_phase_out");
    /**
     * A plain registerSound entry with key brokenarray:exec_crack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_CRACK = registerSound("exec_crack");
    /**
     * A plain registerSound entry with key brokenarray:exec_magic.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_MAGIC = registerSound("exec_magic");
    /**
     * This is a separate key from the kernel_ entries in the next section, even though both names
     * contain "kernel".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_KERNEL = registerSound("exec_kernel");
    /**
     * The death key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_DEATH = registerSound("exec_death");
    /**
     * A plain registerSound entry with key brokenarray:exec_loss.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EXEC_LOSS = registerSound("exec_loss");

    /**
     * This id carries no "exec_" prefix. Its digit suffix is joined directly, as
     * "the_final_execution1".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_FINAL_EXECUTION1 = registerSound("the_final_execution1");
    /**
     * The second key of the pair, "the_final_execution2", also with no underscore before the
     * digit.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_FINAL_EXECUTION2 = registerSound("the_final_execution2");

    // =========================================================
    // 21. Kernel
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_IDLE = registerSound("kernel_idle");
    /**
     * The walk key for Kernel.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_WALK = registerSound("kernel_walk");
    /**
     * A plain registerSound entry with key brokenarray:kernel_attack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_ATTACK = registerSound("kernel_attack");
    /**
     * A plain registerSound entry with key brokenarray:kernel_jump.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_JUMP = registerSound("kernel_jump");
    /**
     * The stomp and stomp_shockwave keys are independent, so one stomp can play either or both.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_STOMP = registerSound("kernel_stomp");
    /**
     * The shockwave key that pairs with kernel_stomp.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_STOMP_SHOCKWAVE = registerSound("kernel_stomp_shockwave");
    /**
     * A plain registerSound entry with key brokenarray:kernel_webshot.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_WEBSHOT = registerSound("kernel_webshot");
    /**
     * The skitter and skitter_hit keys differ only by suffix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_SKITTER = registerSound("kernel_skitter");
    /**
     * The hit key that pairs with kernel_skitter.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_SKITTER_HIT = registerSound("kernel_skitter_hit");
    /**
     * A plain registerSound entry with key brokenarray:kernel_summon.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_SUMMON = registerSound("kernel_summon");
    /**
     * The id runs its words together as "kernel_signaljam".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_SIGNALJAM = registerSound("kernel_signaljam");
    /**
     * A plain registerSound entry with key brokenarray:kernel_overload.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_OVERLOAD = registerSound("kernel_overload");
    /**
     * A plain registerSound entry with key brokenarray:kernel_swarm.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_SWARM = registerSound("kernel_swarm");
    /**
     * A plain registerSound entry with key brokenarray:kernel_aim.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_AIM = registerSound("kernel_aim");
    /**
     * The gauntlet section registers its own "gauntlet_pew". The two are unrelated keys.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_PEW = registerSound("kernel_pew");
    /**
     * The death key for Kernel.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_DEATH = registerSound("kernel_death");
    /**
     * The hurt keys here put an underscore before the digit, "kernel_hurt_1", unlike the Ossus
     * hurt keys.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_HURT_1 = registerSound("kernel_hurt_1");
    /**
     * The second of three numbered hurt keys.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_HURT_2 = registerSound("kernel_hurt_2");
    /**
     * The third numbered hurt key. Picking among the three is left to callers.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KERNEL_HURT_3 = registerSound("kernel_hurt_3");

    // =========================================================
    // 22. Ossus
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_WAKE = registerSound("ossus_wake");
    /**
     * The digit is joined with no underscore, "ossus_hurt1", so code that builds these ids from a
     * number must follow this section's spelling rather than Kernel's.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_HURT1 = registerSound("ossus_hurt1");
    /**
     * The second numbered hurt key, "ossus_hurt2".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_HURT2 = registerSound("ossus_hurt2");
    /**
     * The third numbered hurt key, "ossus_hurt3".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_HURT3 = registerSound("ossus_hurt3");
    /**
     * The id runs its words together as "ossus_hardlift".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_HARDLIFT = registerSound("ossus_hardlift");
    /**
     * The normal and hard swing and hit keys form two pairs of independent entries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_SWING_NORMAL = registerSound("ossus_swing_normal");
    /**
     * The hit key for the normal swing.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_HIT_NORMAL = registerSound("ossus_hit_normal");
    /**
     * The swing key for the hard variant.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_SWING_HARD = registerSound("ossus_swing_hard");
    /**
     * The hit key for the hard variant.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_HIT_HARD = registerSound("ossus_hit_hard");
    /**
     * The step key for Ossus.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_STEP = registerSound("ossus_step");
    /**
     * The special start and special end keys are separate, and the code imposes no order between
     * them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_SPECIAL_START = registerSound("ossus_special_start");
    /**
     * The end key that pairs with ossus_special_start.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_SPECIAL_END = registerSound("ossus_special_end");
    /**
     * A plain registerSound entry with key brokenarray:ossus_empower.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_EMPOWER = registerSound("ossus_empower");
    /**
     * A plain registerSound entry with key brokenarray:ossus_summon.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_SUMMON = registerSound("ossus_summon");
    /**
     * A plain registerSound entry with key brokenarray:ossus_fireball.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_FIREBALL = registerSound("ossus_fireball");
    /**
     * A plain registerSound entry with key brokenarray:ossus_shockwave.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_SHOCKWAVE = registerSound("ossus_shockwave");
    /**
     * A plain registerSound entry with key brokenarray:ossus_crack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_CRACK = registerSound("ossus_crack");
    /**
     * The id runs its words together as "ossus_liftrotatefirst".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_LIFTROTATEFIRST = registerSound("ossus_liftrotatefirst");
    /**
     * The rotate key is separate from the liftrotatefirst key above it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_ROTATE = registerSound("ossus_rotate");
    /**
     * The id is "ossus_rotatehit", with no underscore before "hit".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_ROTATEHIT = registerSound("ossus_rotatehit");
    /**
     * The death key closes this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OSSUS_DEATH = registerSound("ossus_death");

    // =========================================================
    // 23. Galgalim
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> GALGALIM_FAKE_HAGGSTROM = registerSound("galgalim_fake_haggstrom");
    /**
     * Each "galgalim_fake_" key is an independent event with its own definition. The suffix is
     * simply the string written here.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GALGALIM_FAKE_BLOCKS = registerSound("galgalim_fake_blocks");
    /**
     * A plain registerSound entry with key brokenarray:galgalim_fake_strad.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GALGALIM_FAKE_STRAD = registerSound("galgalim_fake_strad");
    /**
     * A plain registerSound entry with key brokenarray:galgalim_fake_ward.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GALGALIM_FAKE_WARD = registerSound("galgalim_fake_ward");
    /**
     * A plain registerSound entry with key brokenarray:galgalim_fake_dryhands.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GALGALIM_FAKE_DRYHANDS = registerSound("galgalim_fake_dryhands");
    /**
     * This is the only inline entry in the section. Both copies of "galgalim_presence" must stay
     * identical.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GALGALIM_PRESENCE = SOUND_EVENTS.register("galgalim_presence",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "galgalim_presence")));
    /**
     * A plain registerSound entry with key brokenarray:galgalim_scream.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GALGALIM_SCREAM = registerSound("galgalim_scream");
    /**
     * The chase key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GALGALIM_CHASE = registerSound("galgalim_chase");
    /**
     * The kill key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GALGALIM_KILL = registerSound("galgalim_kill");

    // =========================================================
    // 24. True Convex и True Atlas
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_CONVEX_STAB_CHARGE = registerSound("true_convex_stab_charge");
    /**
     * The attack_hit and stab_hit keys are separate from the stab_charge key above.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_CONVEX_ATTACK_HIT = registerSound("true_convex_attack_hit");
    /**
     * The hit key for the stab attack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_CONVEX_STAB_HIT = registerSound("true_convex_stab_hit");
    /**
     * The numbered hit keys use an underscore before the digit, "true_convex_hit_1".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_CONVEX_HIT_1 = registerSound("true_convex_hit_1");
    /**
     * The second numbered hit key.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_CONVEX_HIT_2 = registerSound("true_convex_hit_2");
    /**
     * The third numbered hit key.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_CONVEX_HIT_3 = registerSound("true_convex_hit_3");

    /**
     * The "true_atlas_" keys do not overlap the base "atlas_" keys, so both sets coexist in the
     * register.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_ATLAS_HURT_1 = registerSound("true_atlas_hurt_1");
    /**
     * The second numbered hurt key for True Atlas.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_ATLAS_HURT_2 = registerSound("true_atlas_hurt_2");
    /**
     * The light and heavy hit keys are independent entries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_ATLAS_LIGHT_HIT = registerSound("true_atlas_light_hit");
    /**
     * The charge key for the heavy attack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_ATLAS_HEAVY_CHARGE = registerSound("true_atlas_heavy_charge");
    /**
     * The hit key for the heavy attack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_ATLAS_HEAVY_HIT = registerSound("true_atlas_heavy_hit");
    /**
     * The anger and rage keys are distinct, and the code sets no relation between them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_ATLAS_ANGER = registerSound("true_atlas_anger");
    /**
     * A plain registerSound entry with key brokenarray:true_atlas_rage.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_ATLAS_RAGE = registerSound("true_atlas_rage");
    /**
     * The hit key that pairs with true_atlas_rage.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_ATLAS_RAGE_HIT = registerSound("true_atlas_rage_hit");
    /**
     * A plain registerSound entry with key brokenarray:true_atlas_speech.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_ATLAS_SPEECH = registerSound("true_atlas_speech");
    /**
     * The death key closes this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUE_ATLAS_DEATH = registerSound("true_atlas_death");

    // =========================================================
    // 25. Hazel
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> HAZEL_JUMPSCARE = registerSound("hazel_jumpscare");
    /**
     * A plain registerSound entry with key brokenarray:hazel_transformation.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HAZEL_TRANSFORMATION = registerSound("hazel_transformation");
    /**
     * The death key for this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HAZEL_DEATH = registerSound("hazel_death");

    // =========================================================
    // 26. Axiom EX
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_TRANSFORM = registerSound("axiom_ex_transform");
    /**
     * The "axiom_ex_" prefix keeps these keys apart from the base axiom_ entries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_WARNING = registerSound("axiom_ex_warning");
    /**
     * The fist and punch keys are separate entries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_FIST = registerSound("axiom_ex_fist");
    /**
     * The punch key.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_PUNCH = registerSound("axiom_ex_punch");
    /**
     * A plain registerSound entry with key brokenarray:axiom_ex_impact.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_IMPACT = registerSound("axiom_ex_impact");
    /**
     * The hurt key for Axiom EX.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_HURT = registerSound("axiom_ex_hurt");
    /**
     * A plain registerSound entry with key brokenarray:axiom_ex_reflect.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_REFLECT = registerSound("axiom_ex_reflect");
    /**
     * "axiom_ex_phaseout" has no underscore between phase and out, unlike the base
     * "axiom_phase_out".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_PHASEOUT = registerSound("axiom_ex_phaseout");
    /**
     * "axiom_ex_phasein" follows the same run-together spelling.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_PHASEIN = registerSound("axiom_ex_phasein");
    /**
     * The rocket, explode and rocketbarrage keys are all independent entries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_ROCKET = registerSound("axiom_ex_rocket");
    /**
     * A plain registerSound entry with key brokenarray:axiom_ex_explode.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_EXPLODE = registerSound("axiom_ex_explode");
    /**
     * The id runs its words together as "axiom_ex_rocketbarrage".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_ROCKETBARRAGE = registerSound("axiom_ex_rocketbarrage");
    /**
     * The id runs its words together as "axiom_ex_fingerguns".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_FINGERGUNS = registerSound("axiom_ex_fingerguns");
    /**
     * A plain registerSound entry with key brokenarray:axiom_ex_domain.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_DOMAIN = registerSound("axiom_ex_domain");
    /**
     * The death key closes this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AXIOM_EX_DEATH = registerSound("axiom_ex_death");

    // =========================================================
    // 27. ПЕРЧАТКИ (Gauntlet)
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> GAUNTLET_CHARGE = registerSound("gauntlet_charge");
    /**
     * The gauntlet keys are independent of the Axiom EX keys with similar names, such as
     * axiom_ex_punch.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GAUNTLET_PUNCH = registerSound("gauntlet_punch");
    /**
     * This is a separate key from kernel_pew.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GAUNTLET_PEW = registerSound("gauntlet_pew");
    /**
     * This is a separate key from axiom_ex_rocket.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GAUNTLET_ROCKET = registerSound("gauntlet_rocket");
    /**
     * A plain registerSound entry with key brokenarray:gauntlet_switch.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GAUNTLET_SWITCH = registerSound("gauntlet_switch");

    // =========================================================
    // 28. Xerathos
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_IDLE = registerSound("xerathos_idle");
    /**
     * The step key for Xerathos.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_STEP = registerSound("xerathos_step");
    /**
     * A plain registerSound entry with key brokenarray:xerathos_growl.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_GROWL = registerSound("xerathos_growl");
    /**
     * The digit is joined with no underscore, as in the Ossus section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_HURT1 = registerSound("xerathos_hurt1");
    /**
     * The second numbered hurt key, "xerathos_hurt2".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_HURT2 = registerSound("xerathos_hurt2");
    /**
     * The third numbered hurt key, "xerathos_hurt3".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_HURT3 = registerSound("xerathos_hurt3");
    /**
     * The claw, dig and whip hit keys are separate entries, one per attack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_CLAW_HIT = registerSound("xerathos_claw_hit");
    /**
     * The hit key for the dig attack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_DIG_HIT = registerSound("xerathos_dig_hit");
    /**
     * The hit key for the whip attack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_WHIP_HIT = registerSound("xerathos_whip_hit");
    /**
     * A plain registerSound entry with key brokenarray:xerathos_attack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_ATTACK = registerSound("xerathos_attack");
    /**
     * The id runs its words together as "xerathos_tailwhip".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_TAILWHIP = registerSound("xerathos_tailwhip");
    /**
     * A plain registerSound entry with key brokenarray:xerathos_burrow.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_BURROW = registerSound("xerathos_burrow");
    /**
     * The rumble and dig_attack keys are independent of the burrow key.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_DIG_RUMBLE = registerSound("xerathos_dig_rumble");
    /**
     * A plain registerSound entry with key brokenarray:xerathos_dig_attack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_DIG_ATTACK = registerSound("xerathos_dig_attack");
    /**
     * A plain registerSound entry with key brokenarray:xerathos_emerge.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_EMERGE = registerSound("xerathos_emerge");
    /**
     * The breath start, loop and end keys are three separate events. The event carries no looping
     * setting, so whether the loop key repeats is up to the code that plays it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_BREATH_START = registerSound("xerathos_breath_start");
    /**
     * The loop key of the breath set.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_BREATH_LOOP = registerSound("xerathos_breath_loop");
    /**
     * The end key of the breath set.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_BREATH_END = registerSound("xerathos_breath_end");
    /**
     * The death key closes this section.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XERATHOS_DEATH = registerSound("xerathos_death");

    // =========================================================
    // 29. ПРЕДМЕТЫ
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> PLUSHIE_SQUEAK = registerSound("plushie_squeak");
    /**
     * The key is the bare brokenarray:agnes, with no section prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AGNES = registerSound("agnes");
    /**
     * This is an inline entry with the bare key brokenarray:teto. Both copies of the string must
     * match.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TETO = SOUND_EVENTS.register("teto",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "teto")));
    /**
     * This is an inline entry with the bare key brokenarray:vineboom.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> VINEBOOM = SOUND_EVENTS.register("vineboom",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "vineboom")));
    /**
     * This is an inline entry with the bare key brokenarray:okayu.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OKAYU = SOUND_EVENTS.register("okayu",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "okayu")));
    // =========================================================
    // 30. МУЗЫКА (Music)
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> ARRAY_MUSIC = registerSound("array_music");
    /**
     * The path contains a dot, which resource paths allow, so the key is
     * brokenarray:music.shattered_memories. The field name leaves out the "music." part, so
     * searches by string must include it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SHATTERED_MEMORIES = SOUND_EVENTS.register("music.shattered_memories",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("brokenarray", "music.shattered_memories")));

    // =========================================================
    // 31. ОБЩИЕ АМБИЕНТНЫЕ/АТМОСФЕРНЫЕ ЗВУКИ (Ambient)
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> ARRAY_FOOTSTEPS = registerSound("array_footsteps");
    /**
     * The "array_" keys carry no entity prefix. At default volume they reach 16 blocks, like any
     * other variable-range event.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARRAY_HEARTBEAT = registerSound("array_heartbeat");
    /**
     * A plain registerSound entry with key brokenarray:array_grass.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARRAY_GRASS = registerSound("array_grass");
    /**
     * This is a separate key from the atlas_disguise_zombie entries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARRAY_ZOMBIE = registerSound("array_zombie");
    /**
     * A plain registerSound entry with key brokenarray:array_door.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARRAY_DOOR = registerSound("array_door");

    // =========================================================
    // 32. ДИСКИ (Discs)
    // =========================================================
    public static final DeferredHolder<SoundEvent, SoundEvent> BINARY_DISC = registerSound("binary_disc");

    /**
     * The digit is joined directly, "disc1". This is a plain sound event, and nothing in this
     * class ties it to an item.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DISC_1 = registerSound("disc1");
    /**
     * The second numbered disc key, "disc2".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DISC_2 = registerSound("disc2");
    /**
     * The third numbered disc key, "disc3".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DISC_3 = registerSound("disc3");
    /**
     * The fourth numbered disc key, "disc4".
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DISC_4 = registerSound("disc4");
    /**
     * The constant name is longer than the id. The key is just brokenarray:abandoned.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FORTIFICATION_ABANDONED = registerSound("abandoned");
    /**
     * A plain registerSound entry with the bare key brokenarray:mathematical.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MATHEMATICAL = registerSound("mathematical");

    /**
     * The digit is joined directly, "bossrush1". This is the last pair queued, so it runs last in
     * the class initializer.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSSRUSH1 = registerSound("bossrush1");
    /**
     * This is the final entry. Anything added after it must still come below SOUND_EVENTS and keep
     * its id unique within the register.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSSRUSH2 = registerSound("bossrush2");

}
