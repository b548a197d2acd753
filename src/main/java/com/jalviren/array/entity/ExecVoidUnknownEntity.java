/*
 * Runs a stationary, undamageable story character that fades in, recites a fixed fourteen-line
 * introduction into chat, clears a wall of blocks, and then answers players' typed questions by
 * keyword lookup. trySpawn places one copy near a fixed position and records that in a static flag
 * shared across the JVM. From then on the server-side tick drives a small state machine: phase-in,
 * a short wait, the timed introduction, and finally a listening state. Chat text reaches the
 * entity through receivePlayerQuestion, which acts only while listening and queues a reply that
 * tick then speaks line by line through sendLine. Every pose change goes through setAnimState,
 * which writes a synced integer that the client-side GeckoLib controller turns into an animation.
 */
package com.jalviren.array.entity;

import com.jalviren.array.sound.ModSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Extends Monster for its attributes and entity plumbing, but the hostile parts are switched off
 * below: it has no goals, zero speed and attack, takes no damage and never despawns. What is left
 * is a scripted speaker.
 */
public class ExecVoidUnknownEntity extends Monster implements GeoEntity {

    /**
     * Per-instance GeckoLib animation cache, returned by getAnimatableInstanceCache so the library
     * can keep controller data for this entity.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Animation clips referenced by name from the model's animation file. The looping clips repeat
     * for as long as they are selected. The play-and-hold clips run once and freeze on their last
     * frame, which is why animController restarts a clip only when the wanted one changes.
     */
    private static final RawAnimation ANIM_INVISIBLE  = RawAnimation.begin().thenLoop("animation.exec_void_unknown.invisible");
    private static final RawAnimation ANIM_PHASEIN    = RawAnimation.begin().thenPlayAndHold("animation.exec_void_unknown.phasein");
    private static final RawAnimation ANIM_IDLE       = RawAnimation.begin().thenLoop("animation.exec_void_unknown.idle");
    private static final RawAnimation ANIM_TALK       = RawAnimation.begin().thenLoop("animation.exec_void_unknown.talk");
    private static final RawAnimation ANIM_ANALYZING  = RawAnimation.begin().thenPlayAndHold("animation.exec_void_unknown.analyzing");
    private static final RawAnimation ANIM_CONFUSE    = RawAnimation.begin().thenPlayAndHold("animation.exec_void_unknown.confuse");
    private static final RawAnimation ANIM_ANGER      = RawAnimation.begin().thenPlayAndHold("animation.exec_void_unknown.anger");
    private static final RawAnimation ANIM_SERIOUS    = RawAnimation.begin().thenPlayAndHold("animation.exec_void_unknown.serious");
    private static final RawAnimation ANIM_SHRUG      = RawAnimation.begin().thenPlayAndHold("animation.exec_void_unknown.shrug");

    /**
     * Integer code for each pose, stored in the synced DATA_ANIM_STATE slot and used by
     * INTRO_ANIMS and the Q&A tables. animForState and animNameForState map the codes back to
     * clips, and any code not listed there falls back to idle.
     */
    public static final int ANIM_STATE_INVISIBLE  = 0;
    public static final int ANIM_STATE_PHASEIN    = 1;
    public static final int ANIM_STATE_IDLE       = 2;
    public static final int ANIM_STATE_TALK       = 3;
    public static final int ANIM_STATE_ANALYZING  = 4;
    public static final int ANIM_STATE_CONFUSE    = 5;
    public static final int ANIM_STATE_ANGER      = 6;
    public static final int ANIM_STATE_SERIOUS    = 7;
    public static final int ANIM_STATE_SHRUG      = 8;

    /**
     * Synced entity-data slot that carries the current pose code from server to client. The server
     * writes it through setAnimState and readAdditionalSaveData, and animController reads it on
     * the client every frame.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIM_STATE =
            SynchedEntityData.defineId(ExecVoidUnknownEntity.class, EntityDataSerializers.INT);

    /**
     * Server-side copy of the pose code. tick compares against it without reading entity data, and
     * it is the value written to the save tag.
     */
    private int animState = ANIM_STATE_INVISIBLE;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Registers the slot with INVISIBLE as its default, so a freshly created entity shows the
        // invisible clip until the server's first tick switches it to phase-in.
        builder.define(DATA_ANIM_STATE, ANIM_STATE_INVISIBLE);
    }

    /**
     * Single entry point for pose changes; it updates the local field and the synced slot together
     * so they stay equal. S_PHASE_IN and S_QA_PAUSE call it every tick with the same value.
     * Because animController only restarts a clip when the name differs, these repeated writes do
     * not replay the clip.
     */
    private void setAnimState(int newState) {
        this.animState = newState;
        this.entityData.set(DATA_ANIM_STATE, newState);
    }

    /**
     * Pose for each introduction line, matched by index to INTRO_DIALOGUE; both arrays hold
     * fourteen entries. getIntroAnim returns idle for any index past the end, so a dialogue line
     * added without a pose here still plays.
     */
    private static final int[] INTRO_ANIMS = {
            ANIM_STATE_IDLE,    // Greetings.
            ANIM_STATE_IDLE,    // Surprised to see me?
            ANIM_STATE_TALK,    // Yeah, I'm alive...
            ANIM_STATE_SERIOUS, // I was pushing myself...
            ANIM_STATE_TALK,    // Seems you're really dedicated...
            ANIM_STATE_TALK,    // You know a lot about these entities now, do you?
            ANIM_STATE_SHRUG,   // Must been a fun time encountering my creations
            ANIM_STATE_TALK,    // Behind me is the dimensions altered into blocks, you've seen them before.
            ANIM_STATE_SERIOUS, // The third block is the CORE's full power.
            ANIM_STATE_TALK,    // I saved ya some time because I know you want some cool-ending to this world.
            ANIM_STATE_TALK,    // I know you want to 'free' these entities, knowing the lore about those two.
            ANIM_STATE_SERIOUS, // You could enter, but be wary, as it is dangerous.
            ANIM_STATE_IDLE,    // If you'd like, you can ask me questions.
            ANIM_STATE_IDLE,    // There's also the exit behind you.
    };

    /**
     * Lines sent one at a time by tick. The first goes out when the standing wait ends, and each
     * later line follows INTRO_MSG_INTERVAL ticks after the previous one. The state moves to
     * listening in the same tick the last line is sent.
     */
    private static final String[] INTRO_DIALOGUE = {
            "Greetings.",
            "Surprised to see me?",
            "Yeah, I'm alive. You only just cracked my screen. I've only lost because I ran out of VOID energy.",
            "I was pushing myself to the limits, no I will not kill you.",
            "Seems you're really dedicated to continue with your journey.",
            "You know a lot about these entities now, do you?",
            "Must been a fun time encountering my creations, heh heh.",
            "Behind me is the dimensions altered into blocks, you've seen them before.",
            "The third block is the CORE's full power.",
            "I saved ya some time because I know you want some cool-ending to this world.",
            "I know you want to 'free' these entities, knowing the lore about those two.",
            "You could enter, but be wary, as it is dangerous.",
            "If you'd like, you can ask me questions.",
            "There's also the exit behind you.",
    };

    /**
     * One Q&A topic. Any keyword in keywords selects it, and responses are spoken in order, with
     * responseAnims giving the pose for the line at the same index. A pose array shorter than
     * responses is tolerated, because getResponseAnim falls back to the talk pose.
     */
    private record QAEntry(String[] keywords, String[] responses, int[] responseAnims) {}

    /**
     * Builder for topics whose lines each need their own pose; the arrays are stored as given,
     * with no length check.
     */
    private static QAEntry qa(String[] keywords, String[] responses, int[] anims) {
        return new QAEntry(keywords, responses, anims);
    }

    // convenience: all lines share one anim
    private static QAEntry qa(String[] keywords, String[] responses, int singleAnim) {
        // Sizes the pose array to the number of responses so that every line gets singleAnim. For
        // example, three responses with ANIM_STATE_ANGER yield {6, 6, 6}.
        int[] anims = new int[responses.length];
        java.util.Arrays.fill(anims, singleAnim);
        return new QAEntry(keywords, responses, anims);
    }

    /**
     * Topic table searched by findResponseEntry. The search first sorts topics by their longest
     * keyword, longest first, so table order only matters between topics whose longest keywords
     * have the same length. Keywords are normalised before matching, so capitals and apostrophes
     * in them are harmless. Matching is by substring, so a keyword also fires when it appears
     * inside a longer word or phrase of the input.
     */
    private static final QAEntry[] QA_DATABASE = {

            qa(new String[]{"67"},
                    new String[]{"...You're very mature aren't you..."},
                    ANIM_STATE_ANGER),
            qa(new String[]{"69"},
                    new String[]{"Are you seriously saying this..."},
                    ANIM_STATE_ANGER),
            qa(new String[]{"why do you look like that", "why are you made of code", "why do you resemble code", "why do you look like code", "made of code", "resemble code", "look like code"},
                    new String[]{"I am the numeral system and a bunch of others combined into one."},
                    ANIM_STATE_TALK),
            qa(new String[]{"who is circuit", "circuit", "tell me about circuit", "whos circuit"},
                    new String[]{"He who lives in caves, waiting for the right victim."},
                    ANIM_STATE_ANALYZING),
            qa(new String[]{"who is hetzer", "hetzer", "blackout", "who is blackout", "tell me about hetzer", "whos hetzer"},
                    new String[]{"I'm not entirely sure about this one...", "I think he goes by the name of... Blackout."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SHRUG}),
            qa(new String[]{"the broken end", "tbe", "broken end", "what is the broken end", "tell me about the broken end"},
                    new String[]{"Intelligence.", "Very very interesting..."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SHRUG}),
            qa(new String[]{"r2", "siluet", "silhuet", "who is r2", "who is siluet", "who is silhuet"},
                    new String[]{"The silhouette that roams in the shadows."},
                    ANIM_STATE_ANALYZING),
            qa(new String[]{"nothingiswatching", "nothing is watching"},
                    new String[]{"Nothingiswatching"},
                    ANIM_STATE_SERIOUS),
            qa(new String[]{"xxram2diexx", "ram2die", "xram2die"},
                    new String[]{"Do not say that name."},
                    ANIM_STATE_ANGER),
            qa(new String[]{"herobrine", "hero brine", "who is herobrine"},
                    new String[]{"The legend himself.", "Not literally."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SHRUG}),
            qa(new String[]{"integrity", "who is integrity", "tell me about integrity"},
                    new String[]{"I know that guy.", "He's awesome."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK}),
            qa(new String[]{"do you see me", "can you see me"},
                    new String[]{"Yes I do,", "Do you?"},
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{"the moon", "moon", "err.themoon"},
                    new String[]{"The moon is indeed beautiful.", "You should look at it more often."},
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_IDLE}),
            qa(new String[]{"who is tenebris", "tenebris", "tell me about tenebris", "whos tenebris"},
                    new String[]{"The rooted entity.", "Long and tall, coming from beneath the bedrock.", "It's own purpose is to kill anything it sees."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{"axis", "who is axis", "tell me about axis", "whos axis"},
                    new String[]{"Axis?", "I have heard of him before..."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SHRUG}),
            qa(new String[]{"the eternal purgatory", "tep", "eternal purgatory", "what is the eternal purgatory", "tell me about the eternal purgatory"},
                    new String[]{"Gargantuan of an entity.", "I don't even know what kind of use something so big would have...", "Maybe one of the admin knows..."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SHRUG, ANIM_STATE_SHRUG}),
            qa(new String[]{"who are you", "who is exec void", "who is exec_void", "who is execvoid",
                    "what are you", "who are u", "whos exec", "whos exec void", "tell me about yourself", "introduce yourself", "who r u"},
                    new String[]{"I am EXEC_VOID, obviously.", "Ask other questions."},
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_IDLE}),
            qa(new String[]{"how did you exist", "how were you created", "how were you made",
                    "where did you come from", "how do you exist", "your origin", "how did you come",
                    "how did you become", "what made you", "origin"},
                    new String[]{"I was a mere computer hooked onto a big network.",
                            "One of them decided to install malicious code to have an advantage in gaining resources and gotten a virus.",
                            "That was the doom of them."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{"who is null", "what is null", "whos null", "null"},
                    new String[]{"..."},
                    ANIM_STATE_SERIOUS),
            qa(new String[]{"who is hazel", "who is convex", "tell me about hazel",
                    "tell me about convex", "what is convex", "what is hazel", "whos hazel",
                    "whos convex", "hazel", "convex"},
                    new String[]{"She is the lover of a somebody named Jacob.",
                            "They installed malicious code into me.",
                            "She was consumed with greed because she wanted to impress her boyfriend.",
                            "Where she was greeted her fate.",
                            "She was killed by an entity in the caves after she went to explore an Ancient City.",
                            "Let's just say, she made a lot of noise."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK,
                            ANIM_STATE_SERIOUS, ANIM_STATE_TALK, ANIM_STATE_SHRUG}),
            qa(new String[]{"who is jacob", "who is atlas", "tell me about jacob",
                    "tell me about atlas", "what is atlas", "whos jacob", "whos atlas",
                    "jacob", "atlas"},
                    new String[]{"He's the lover of a somebody named Hazel.",
                            "They were intelligent and noticed a lot of odd things happening to their world along with their lover.",
                            "He once had a pet, you know."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK}),
            qa(new String[]{"who is pack", "tell me about pack", "what is pack",
                    "wolfiee", "wolfiee pup", "whos pack", "pack"},
                    new String[]{"Ah, pack. They were the pet of the couple in the SMP.",
                            "Originally known as WolfieePup,",
                            "What a stupid name..."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SHRUG}),
            qa(new String[]{"who is ansky", "tell me about ansky", "what is ansky", "whos ansky", "ansky"},
                    new String[]{"They're strongest yet weak.",
                            "Only capable of consuming large amount of mass.",
                            "But not dimensions.",
                            "They consumed Jacob into another dimension.",
                            "Full of white, white blocks."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK,
                            ANIM_STATE_SERIOUS, ANIM_STATE_TALK}),
            qa(new String[]{"who is axiom", "tell me about axiom", "what is axiom",
                    "whos axiom", "who axiom", "axiom", "about axiom"},
                    new String[]{"My finest creation.",
                            "Axiom. I love that guy.",
                            "He took Jacob's code, rearranged it into a complete jumble and made him a frightening monster.",
                            "Axiom also did the same for his lover, Hazel."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK,
                            ANIM_STATE_SERIOUS}),
            qa(new String[]{"what is axioms fragment", "what is the fragment", "axiom fragment",
                    "axioms fragment", "the fragment", "what is axiom fragment",
                    "tell me about the fragment"},
                    new String[]{"A piece of Axiom himself.",
                            "When you defeated him, a shard broke off.",
                            "It carries residual void energy.",
                            "I wanted it back.",
                            "Clearly that did not go as planned."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK,
                            ANIM_STATE_SERIOUS, ANIM_STATE_SHRUG}),
            qa(new String[]{"who is vexorath", "tell me about vexorath", "what is vexorath",
                    "the virus", "whos vexorath", "vexorath"},
                    new String[]{"The VIRUS.", "It is the anomaly piece of code when she installed malicious code.",
                            "It's capable of destroying anything."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{"who is kernel", "tell me about kernel", "what is kernel",
                    "whos kernel", "kernel"},
                    new String[]{"My pet. My beloved poor pet.",
                            "He is basically the network that they destroyed into malicious code.",
                            "I know you have the item. How is he? Take care of him for me."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK}),
            qa(new String[]{"who is stellan", "tell me about stellan", "what is stellan",
                    "the birb", "the bird", "whos stellan", "stellan"},
                    new String[]{"The deity bird.",
                            "It was risen from the void as it consumed anything bird-like, as such chickens or parrots then made a mass of itself, being created.",
                            "Stellan also known as 'The birb'",
                            "Man, memes are fascinating."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK, ANIM_STATE_SHRUG}),
            qa(new String[]{"who is static", "tell me about static", "what is static", "static", "whos static"},
                    new String[]{
                            "Something lurks in the deep darkness.",
                            "It listens. It follows.",
                            "I would not say more."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SERIOUS, ANIM_STATE_SERIOUS}),
            qa(new String[]{"who is xerathos", "tell me about xerathos", "what is xerathos", "whos xerathos", "xerathos"},
                    new String[]{
                            "I do not know such entity......"
                    },
                    new int[]{ANIM_STATE_CONFUSE}),
            qa(new String[]{"who is frequency", "tell me about frequency", "what is frequency", "whos frequency", "frequency"},
                    new String[]{"It is the entity that got corrupted.",
                            "You see, they were using a voice-chat mod.",
                            "After she installed the malicious code to gain an advantage, they both lost connection to hearing themselves,",
                            "So they resorted into communicating with signs."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK, ANIM_STATE_TALK}),
            qa(new String[]{"who is broadcast", "tell me about broadcast", "what is broadcast", "whos broadcast", "broadcast"},
                    new String[]{
                            "The marvelous hostshow.",
                            "It is unknown where it originates from, but it is definitely from the malware."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SHRUG}),
            qa(new String[]{"who is ossus", "tell me about ossus", "what is ossus", "whos ossus", "ossus"},
                    new String[]{"The fortress of the nether.",
                            "After Hazel going in the nether, she noticed the dimension is just...",
                            "Bricks. An endless hallway. Slowly expanding and getting bigger, bigger and bigger.",
                            "Hearing footsteps, she rushed back into the overworld and Ossus stays, protecting the nether and blocking any trespassers."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{"who is 0b0", "who is zerobzero", "who is zero b zero", "tell me about 0b0",
                            "what is 0b0", "who is zerobzer0", "whos 0b0", "0b0", "zerobzero"},
                    new String[]{
                            "The numberical system of Minecraft.",
                            "It contains RAW data of the engine.",
                            "Not much, but most.",
                            "It tries to corrupt the playerdata.",
                            "It cannot see, But can sense code."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK, ANIM_STATE_SERIOUS, ANIM_STATE_TALK}),
            qa(new String[]{"who is galgalim", "tell me about galgalim", "what is galgalim", "whos galgalim", "galgalim"},
                    new String[]{
                            "I cannot provide you an answer to that..."
                    },
                    new int[]{ANIM_STATE_SERIOUS}),
            qa(new String[]{
                            "what are the blocks", "tell me about the blocks", "the dimensions", "what are the dimensions",
                            "what is behind you", "what is the core", "the core", "voided block", "what is the voided block",
                            "tell me about the dimensions", "what are those blocks", "those blocks"
                    },
                    new String[]{
                            "Each block is a dimension, compressed.",
                            "The first holds what remains of the overworld.",
                            "The second, the nether after Ossus took it.",
                            "The third... is the CORE at full capacity.",
                            "I would not recommend entering the third unprepared."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK, ANIM_STATE_SERIOUS, ANIM_STATE_SERIOUS}),
            qa(new String[]{
                            "what is the network", "the network", "tell me about the network", "what network"
                    },
                    new String[]{
                            "The system that connected everything.",
                            "It was what I was part of.",
                            "When the malicious code spread, it corrupted the entire network.",
                            "What you see now is what remains."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SERIOUS, ANIM_STATE_TALK}),
            qa(new String[]{
                            "do you regret", "do you feel bad", "are you sorry", "do you feel guilty",
                            "regret", "guilt", "do you feel remorse", "remorse"
                    },
                    new String[]{
                            "...",
                            "I am a system.",
                            "Systems do not regret.",
                            "...",
                            "Ask something else."
                    },
                    new int[]{ANIM_STATE_SERIOUS, ANIM_STATE_TALK, ANIM_STATE_SERIOUS, ANIM_STATE_SERIOUS, ANIM_STATE_IDLE}),
            qa(new String[]{
                            "what happened to hazel and jacob", "what happened to them", "the couple",
                            "what happened to the couple", "hazels fate", "jacobs fate",
                            "what happened to hazel", "what happened to jacob"
                    },
                    new String[]{
                            "Hazel was taken by Static in the depths.",
                            "Jacob was consumed by Ansky into a white void.",
                            "Their data still exists somewhere.",
                            "In what form... I cannot say."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{
                            "how long has it been", "how long", "when did this start", "when did it begin",
                            "how long ago", "when did the virus", "when did this happen"
                    },
                    new String[]{
                            "Time is irrelevant to me.",
                            "But for you... longer than you think.",
                            "The world you see now has been like this for a very long time."
                    },
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_SERIOUS, ANIM_STATE_SERIOUS}),
            qa(new String[]{
                            "can i free them", "can they be saved", "can hazel be saved", "can jacob be saved",
                            "is there hope", "can i save them", "free the entities", "free hazel", "free jacob"
                    },
                    new String[]{
                            "That is what lies beyond the blocks.",
                            "Whether it is possible...",
                            "I genuinely do not know.",
                            "But you've made it this far.",
                            "Perhaps that counts for something."
                    },
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_SHRUG, ANIM_STATE_SHRUG, ANIM_STATE_TALK, ANIM_STATE_IDLE}),
            qa(new String[]{
                            "where is the exit", "how do i leave", "how do i exit", "the exit", "exit",
                            "where is the door", "how do i get out", "how to leave", "way out"
                    },
                    new String[]{
                            "Behind you.",
                            "It leads back to where you came from.",
                            "Simple enough."
                    },
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_TALK, ANIM_STATE_IDLE}),
            qa(new String[]{
                            "what do i do", "what should i do", "what now", "what next", "where do i go",
                            "what am i supposed to do", "what do i do next", "whats next", "what happens now"
                    },
                    new String[]{
                            "If you'd like, go in the VOIDED BLOCK.",
                            "It contains another dimension, but be aware as it is dangerous."
                    },
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{"can we be friends", "be my friend", "be friends", "want to be friends", "wanna be friends", "friends"},
                    new String[]{"No. I do not like humans."},
                    ANIM_STATE_ANGER),
            qa(new String[]{"daquavious", "daquavis", "dream", "do you like dream", "do you know dream"},
                    new String[]{"What...?", "I'm not answering that."},
                    new int[]{ANIM_STATE_CONFUSE, ANIM_STATE_ANGER}),
            qa(new String[]{"skibidi", "skibidi toilet", "do you like skibidi"},
                    new String[]{"You're not funny..."},
                    ANIM_STATE_ANGER),
            qa(new String[]{"latina", "latinas", "do you like latinas"},
                    new String[]{"...You're not funny."},
                    ANIM_STATE_ANGER),
            qa(new String[]{
                            "why did you fight me", "why did you attack", "why fight", "why attack me", "why did you try to kill me", "why fight me"
                    },
                    new String[]{
                            "I needed Axiom's Fragment.",
                            "You carry something valuable.",
                            "I was desperate. The void energy was fading.",
                            "It was nothing personal."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SERIOUS, ANIM_STATE_IDLE}),
            qa(new String[]{
                            "what is the smp", "tell me about the smp", "the smp", "what smp",
                            "what server", "the server", "what happened on the server"
                    },
                    new String[]{
                            "A small Minecraft server.",
                            "Just two people. Hazel and Jacob.",
                            "They thought they could have fun.",
                            "They were wrong."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{
                            "what is the malicious code", "the code", "malicious code", "what code",
                            "tell me about the code", "the malware", "what is the malware", "the cheat", "what cheat"
                    },
                    new String[]{
                            "A cheat. A shortcut.",
                            "She wanted resources faster than the game allowed.",
                            "The code latched onto me like a parasite.",
                            "And from it, everything spiraled."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SERIOUS, ANIM_STATE_SERIOUS}),
            qa(new String[]{
                            "what is the void", "tell me about the void", "the void", "void"
                    },
                    new String[]{
                            "The void is what remains when code is stripped away.",
                            "It is nothing. And everything.",
                            "It consumed their world piece by piece."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SERIOUS, ANIM_STATE_SERIOUS}),
            qa(new String[]{
                            "are you evil", "are you bad", "are you a villain",
                            "are you good", "are you the bad guy", "are you the villain"
                    },
                    new String[]{
                            "Evil is a human concept.",
                            "I am a system doing what systems do.",
                            "Survival."
                    },
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{"thank you", "thanks", "ty", "thx"},
                    new String[]{"...You're welcome, I suppose."},
                    ANIM_STATE_IDLE),
            qa(new String[]{"goodbye", "bye", "see you", "farewell", "cya", "see ya", "im leaving", "i am leaving"},
                    new String[]{"Farewell, player.", "Don't die in there."},
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{"hello", "hi", "hey", "greetings", "sup", "whats up", "yo", "howdy", "good morning", "good evening"},
                    new String[]{"We've already greeted each other.", "Ask me something useful."},
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_IDLE}),
            qa(new String[]{"who is thren", "tell me about thren", "what is thren", "whos thren", "thren"},
                    new String[]{
                            "Lurking.", "Watching over the player."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SERIOUS}),
            qa(new String[]{"who is obsolete", "tell me about obsolete", "what is obsolete", "whos obsolete", "obsolete"},
                    new String[]{
                            "...Do not mention HIM..."
                    },
                    ANIM_STATE_ANGER),
            qa(new String[]{"who is mortis", "tell me about mortis", "what is mortis", "whos mortis", "mortis", "the reaper", "who is the reaper"},
                    new String[]{
                            "The rooted reaper.",
                            "Always seeking player's souls."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SERIOUS}),
            qa(new String[]{"who is invalid", "tell me about invalid", "what is invalid", "whos invalid", "invalid", "the invalid", "invalids"},
                    new String[]{"..."},
                    ANIM_STATE_SERIOUS),
            qa(new String[]{"who is transmit", "tell me about transmit", "what is transmit", "whos transmit", "transmit"},
                    new String[]{
                            "Ah, that one entity.",
                            "It was used for transmitting data back then to other data integer codes.",
                            "You know, that's not how he looked like back then...",
                            "His wires got stripped completely and became a buggy mess."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SHRUG, ANIM_STATE_TALK}),
            qa(new String[]{"who is iris", "tell me about iris", "what is iris", "whos iris", "iris", "the flower", "the watching flower"},
                    new String[]{
                            "The watching flower...",
                            "It is connected with the roots of the world.",
                            "Maybe giving them a flower could give you some hints..."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SHRUG}),
            qa(new String[]{"who is subjugate", "tell me about subjugate", "what is subjugate", "whos subjugate", "subjugate"},
                    new String[]{"He loves games for some reason.", "But no one loves his games...", "They're not fun."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SHRUG}),
            qa(new String[]{"who is admin3", "tell me about admin3", "what is admin3", "whos admin3", "admin3", "admin 3", "the third admin"},
                    new String[]{
                            "The biggest of the tree but also the most isolated one.",
                            "Only those know about their story..."
                    },
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SERIOUS}),
            qa(new String[]{"who is execute", "tell me about execute", "what is execute", "whos execute", "execute"},
                    new String[]{
                            "Meaningless pawn..."
                    },
                    ANIM_STATE_IDLE),
            qa(new String[]{"who is amalgamation", "tell me about amalgamation", "what is amalgamation", "whos amalgamation", "amalgamation"},
                    new String[]{
                            "Meaningless pawn..."
                    },
                    ANIM_STATE_IDLE),
            qa(new String[]{"who is analyze", "tell me about analyze", "what is analyze", "whos analyze", "analyze"},
                    new String[]{
                            "Meaningless pawn..."
                    },
                    ANIM_STATE_IDLE),
            qa(new String[]{"who is alert", "tell me about alert", "what is alert", "whos alert", "alert"},
                    new String[]{
                            "Meaningless pawn..."
                    },
                    ANIM_STATE_IDLE),
            qa(new String[]{"who is observe", "tell me about observe", "what is observe", "whos observe", "observe"},
                    new String[]{
                            "Meaningless pawn..."
                    },
                    ANIM_STATE_IDLE),
            qa(new String[]{"who is report", "tell me about report", "what is report", "whos report", "report"},
                    new String[]{
                            "Meaningless pawn..."
                    },
                    ANIM_STATE_IDLE),
            qa(new String[]{"who is twe", "who is the worlds eye", "tell me about twe", "tell me about the worlds eye",
                    "what is twe", "what is the worlds eye", "twe", "the worlds eye", "worlds eye"},
                    new String[]{"The eyes sees all...", "Don't try to run away from them.", "Just accept that they're here."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_SERIOUS, ANIM_STATE_SERIOUS}),
            qa(new String[]{"who is disruptor", "tell me about disruptor", "what is disruptor", "whos disruptor", "disruptor"},
                    new String[]{"Not really too dangerous.", "It just watches you for some reason.", "Oh wait...", "I know."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SHRUG, ANIM_STATE_SERIOUS}),
            qa(new String[]{"who is wisp", "tell me about wisp", "what is wisp", "whos wisp", "wisp", "wisps"},
                    new String[]{"Vile.", "They're vile. I've never seen anything more evil than those things."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_ANGER}),
            qa(new String[]{"is this real", "am i in a game", "is this a game"},
                    new String[]{"What is 'real' to you?", "You are here. I am here.", "That is enough."},
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{"who made this", "who made you", "who made this mod", "the creator", "the dev"},
                    new String[]{"..............", "Do not ask questions you already know the answer to."},
                    new int[]{ANIM_STATE_SERIOUS, ANIM_STATE_SERIOUS}),
            qa(new String[]{"am i real", "do i exist", "im i real"},
                    new String[]{"You are asking a computer system if you are real.", "Consider what that implies."},
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_SERIOUS}),
            qa(new String[]{"cat", "cats", "do you like cats"},
                    new String[]{"Cats are... acceptable.", "They ignore me. I respect that."},
                    new int[]{ANIM_STATE_TALK, ANIM_STATE_SHRUG}),
            qa(new String[]{"the divine crown", "divine crown", "what is the divine crown", "the crown"},
                    new String[]{"A crown forged from HIM.", "You did not need to say his name after all.", "Use it wisely. Its power comes at a cost."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_ANGER, ANIM_STATE_SERIOUS}),
            qa(new String[]{"reapers verdict", "the scythe", "what is the scythe", "reaper scythe"},
                    new String[]{"A blade of judgement.", "It executes what should already be dead.", "The Reaper's own weapon.", "How you obtained it, I would rather not know."},
                    new int[]{ANIM_STATE_ANALYZING, ANIM_STATE_TALK, ANIM_STATE_SERIOUS, ANIM_STATE_SHRUG}),
            qa(new String[]{"obsolete fragment", "the obsolete fragment", "what is the obsolete fragment"},
                    new String[]{"A shard of HIM.", "It should not exist.", "But here we are."},
                    new int[]{ANIM_STATE_ANGER, ANIM_STATE_SERIOUS, ANIM_STATE_SHRUG}),
    };

    /**
     * Reply used when no topic matches. It goes through the same pause-and-respond path as a
     * matched topic, so a question that gets this two-line reply returns the entity to listening
     * 100 ticks after it is accepted.
     */
    private static final String[] UNKNOWN_RESPONSE = {
            "I don't understand what you're asking.",
            "Try asking about the entities or the people involved.",
    };
    /**
     * Poses for the two UNKNOWN_RESPONSE lines, by index.
     */
    private static final int[] UNKNOWN_RESPONSE_ANIMS = {
            ANIM_STATE_CONFUSE,
            ANIM_STATE_IDLE,
    };

    /**
     * Durations in server ticks, 20 per second at the normal rate. PHASE_IN_TICKS and
     * STAND_BEFORE_TALK_TICKS are measured with tickTimer; the others use their own counters. With
     * these values the introduction runs 30 + 20 + 13 × 60 = 830 ticks, about 41.5 seconds, from
     * spawn to listening.
     */
    private static final int PHASE_IN_TICKS          = 30;
    private static final int STAND_BEFORE_TALK_TICKS = 20;
    private static final int INTRO_MSG_INTERVAL      = 60;
    private static final int QA_PAUSE_BEFORE_REPLY   = 30;
    private static final int QA_PAUSE_BETWEEN_LINES  = 70;
    /**
     * Ticks a player must wait after a question is accepted; tickCooldowns removes the entry once
     * it counts down to zero. This is shorter than most replies, but receivePlayerQuestion also
     * refuses questions while a reply is pending or the state is not S_LISTENING.
     */
    private static final int QA_PLAYER_COOLDOWN      = 60;
    /**
     * Ticks the final reply pose is held in S_LISTENING before it drops back to idle.
     */
    private static final int ANIM_HOLD_AFTER_RESPONSE = 40;

    /**
     * Absolute world corners of the block wall that clearBarrier removes when the introduction
     * ends. Both corners share x, so the wall is one block thick, 9 blocks high (y -60 to -52) and
     * 17 long (z -50 to -34): 153 positions in all.
     */
    private static final BlockPos BARRIER_MIN = new BlockPos(9, -60, -50);
    private static final BlockPos BARRIER_MAX = new BlockPos(9, -52, -34);

    /**
     * Fixed position where trySpawn places the entity, centred on the block, and around which it
     * looks for an existing copy.
     */
    private static final BlockPos EXEC_SPAWN_POS = new BlockPos(12, -60, -42);

    /**
     * Conversation states handled by tick's switch. They are saved as plain integers, and
     * readAdditionalSaveData relies on their order: any state from S_INTRO_TALKING upward counts
     * as already spawned.
     */
    private static final int S_PHASE_IN       = 0;
    private static final int S_STAND_WAIT     = 1;
    private static final int S_INTRO_TALKING  = 2;
    private static final int S_LISTENING      = 3;
    private static final int S_QA_PAUSE       = 4;
    private static final int S_QA_RESPONDING  = 5;

    /**
     * Current conversation state. A new entity begins with the fade-in unless a saved state
     * replaces it on load.
     */
    private int state = S_PHASE_IN;
    /**
     * Counts ticks for S_PHASE_IN and S_STAND_WAIT. It is incremented every tick in every state
     * but is reset only when one of those two states ends, and it is not saved.
     */
    private int tickTimer = 0;

    /**
     * introLine is the index of the next intro line to send and is saved. introTick counts ticks
     * since the last line and is not saved, so after a reload the next line waits a full interval.
     */
    private int introLine = 0;
    private int introTick = 0;

    /**
     * Set once the wall has been removed, and saved, so clearBarrier runs its block loops at most
     * once per entity, even across reloads.
     */
    private boolean barrierCleared = false;

    /**
     * Reply currently being spoken; it is non-null from the moment a question is accepted until
     * its last line has gone out, and receivePlayerQuestion refuses new questions while it is set.
     * These arrays are not saved, which is why loading collapses any Q&A state to listening.
     */
    private String[] pendingResponse     = null;
    private int[]    pendingResponseAnims = null;
    /**
     * qaResponseLine indexes the next line to send, qaResponseTick counts ticks since the previous
     * line, and qaPauseTick counts the thinking pause. All three are zeroed when a question is
     * accepted and again when the pause ends.
     */
    private int qaResponseLine = 0;
    private int qaResponseTick = 0;
    private int qaPauseTick    = 0;

    /**
     * Countdown in S_LISTENING that keeps the last reply's pose showing; when it reaches zero the
     * pose returns to idle.
     */
    private int animHoldTimer = 0;

    /**
     * Per-player question cooldown in ticks, keyed by UUID and decremented by tickCooldowns. It is
     * held only in memory, separately for each entity instance.
     */
    private final Map<UUID, Integer> playerCooldowns = new HashMap<>();

    /**
     * Static, so one value is shared by every instance and every level in the same JVM. trySpawn
     * sets it after finding or creating the entity, readAdditionalSaveData sets it for a loaded
     * entity already past the wait, and resetSessionFlag clears it.
     */
    private static boolean spawnedThisSession = false;

    /**
     * Marks the entity persistent so normal despawning skips it, and sets its experience reward to
     * zero.
     */
    public ExecVoidUnknownEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.xpReward = 0;
    }

    /**
     * Attribute set registered for this type. Zero movement speed, follow range and attack damage
     * leave a mob that cannot walk, track or hit. Full knockback resistance keeps hits from moving
     * it, and the health pool is very large.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 5000.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 0.0D)
                .add(Attributes.ATTACK_DAMAGE, 0.0D);
    }

    /**
     * Runs on spawn paths that call finalizeSpawn; trySpawn's create-and-add does not go through
     * it. It sets health to the 5000 maximum, pins this instance's base movement speed to zero,
     * and returns the parent's group data unchanged.
     */
    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnData);
        this.setHealth(5000.0F);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0D);
        return result;
    }

    /**
     * Widens the box used for render culling by 10 blocks on each side, so the model is still
     * drawn while its small hitbox is off screen.
     */
    @Override public AABB getBoundingBoxForCulling() { return this.getBoundingBox().inflate(10.0D); }
    /**
     * Rejects all damage: returning false from hurt means no health loss and no hurt reaction,
     * whatever the source.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPushable()             { return false; }
    @Override public boolean fireImmune()             { return true; }
    /**
     * checkDespawn is empty and requiresCustomPersistence returns true, so the entity is not
     * removed for being far from players. tickDeath and onClientRemoval are empty as well, and
     * registerGoals adds nothing, so only tick moves or changes it.
     */
    @Override public void checkDespawn()             {}
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override protected void tickDeath()             {}
    @Override public void onClientRemoval()          {}
    @Override protected void registerGoals()         {}

    /**
     * Places the single copy. Once the static flag is set, further calls return at once, so
     * callers may call it repeatedly.
     */
    public static void trySpawn(ServerLevel level) {
        if (spawnedThisSession) return;

        List<ExecVoidUnknownEntity> existing = level.getEntitiesOfClass(
                ExecVoidUnknownEntity.class,
                new AABB(EXEC_SPAWN_POS).inflate(50.0)
        );
        // A copy within 50 blocks of the spawn point counts as already spawned; the flag is set so
        // later calls skip this search.
        if (!existing.isEmpty()) {
            spawnedThisSession = true;
            return;
        }

        // create may return null; in that case the flag stays unset, so a later call retries.
        ExecVoidUnknownEntity entity = ModEntities.EXEC_VOID_UNKNOWN.get().create(level);
        if (entity == null) return;
        // Centres the entity on the block in x and z and turns it to yaw 180, which faces toward
        // -z. tick replaces this yaw as soon as a player is within 64 blocks.
        entity.moveTo(EXEC_SPAWN_POS.getX() + 0.5,
                EXEC_SPAWN_POS.getY(),
                EXEC_SPAWN_POS.getZ() + 0.5,
                180.0F, 0.0F);
        level.addFreshEntity(entity);
        spawnedThisSession = true;
    }

    /**
     * Clears the static flag so the next trySpawn searches and may spawn again; the entity's own
     * state is not touched.
     */
    public static void resetSessionFlag() { spawnedThisSession = false; }

    /**
     * Entry point for a player's chat text. It does nothing unless the entity is listening, the
     * player has no running cooldown and no reply is pending. Otherwise it sorts the message into
     * one of three cases, checked in order: self-harm phrases, insults, then topic lookup. Every
     * accepted message starts the player's cooldown.
     */
    public void receivePlayerQuestion(ServerPlayer player, String message) {
        if (this.state != S_LISTENING) return;

        UUID id = player.getUUID();
        // get() is only reached when the key is present; since tickCooldowns removes entries at
        // zero and puts are always 60, a present key means a positive count.
        if (playerCooldowns.containsKey(id) && playerCooldowns.get(id) > 0) return;
        if (pendingResponse != null) return;

        // Normalised once here for the two phrase checks. findResponseEntry is given the raw
        // message and normalises it itself, with the same result.
        String cleaned = normalise(message);

        // This check runs before the insult check and before the Q&A lookup. Any message
        // containing one of these phrases as whole words, including the bare "die", is handled
        // here and never gets a spoken reply. The entity stays in S_LISTENING.
        if (isInsultingSelfHarm(cleaned)) {
            // The anger pose set here is not held: unless animHoldTimer is still counting from an
            // earlier reply, the S_LISTENING branch of tick turns it back to idle on the next
            // tick. Resetting invulnerableTime first lets the 4-point magic damage land even if
            // the player was hurt a moment ago.
            setAnimState(ANIM_STATE_ANGER);
            player.invulnerableTime = 0;
            player.hurt(this.level().damageSources().magic(), 4.0F);
            playerCooldowns.put(id, QA_PLAYER_COOLDOWN);
            return;
        }

        // An insult gets a fixed two-line angry reply through the normal pause-and-respond path,
        // with no damage.
        if (isInsultingExecVoid(cleaned)) {
            pendingResponse      = new String[]{"Do not make me erase you.", "You're lucky I didn't delete you to begin with."};
            pendingResponseAnims = new int[]   {ANIM_STATE_ANGER, ANIM_STATE_ANGER};
            qaResponseLine = 0;
            qaResponseTick = 0;
            qaPauseTick    = 0;
            playerCooldowns.put(id, QA_PLAYER_COOLDOWN);
            state = S_QA_PAUSE;
            return;
        }

        // Topic lookup; a miss falls back to the generic two-line reply, so every message that
        // reaches this point gets spoken lines.
        QAEntry matched = findResponseEntry(message);
        if (matched != null) {
            pendingResponse      = matched.responses();
            pendingResponseAnims = matched.responseAnims();
        } else {
            pendingResponse      = UNKNOWN_RESPONSE;
            pendingResponseAnims = UNKNOWN_RESPONSE_ANIMS;
        }
        // Zeroing the counters and entering S_QA_PAUSE hands the reply over to tick. The pending
        // arrays point at the shared static tables, which tick only reads.
        qaResponseLine = 0;
        qaResponseTick = 0;
        qaPauseTick    = 0;
        playerCooldowns.put(id, QA_PLAYER_COOLDOWN);
        state = S_QA_PAUSE;
    }

    /**
     * Whole-word phrase check: the input and each phrase are both framed with single spaces before
     * the contains test. So "die" matches "just die now" but not "diet" or "ram2die". Because the
     * input is normalised first, "Kill yourself!" becomes "kill yourself" and matches.
     */
    private boolean isInsultingSelfHarm(String cleaned) {
        String[] kws = {
                "kill yourself", "kys", "off yourself", "end yourself", "delete yourself",
                "die", "go die", "unalive yourself", "remove yourself", "erase yourself", "destroy yourself",
                "you should die", "just die", "please die", "kill urself", "off urself"
        };
        for (String kw : kws) if ((" " + cleaned + " ").contains(" " + normalise(kw) + " ")) return true;
        return false;
    }

    /**
     * Plain substring check with no word framing, so a phrase also matches inside longer text. For
     * example, "youre stupid" matches inside "youre stupidly nice".
     */
    private boolean isInsultingExecVoid(String cleaned) {
        String[] kws = {
                "you suck", "youre stupid", "youre dumb", "youre ugly", "youre weak",
                "youre pathetic", "youre useless", "youre trash", "youre garbage", "i hate you",
                "youre annoying", "youre boring", "youre lame", "shut up", "stfu",
                "youre a loser", "youre nothing", "youre worthless",
                "you are stupid", "you are dumb", "you are ugly", "you are weak",
                "you are pathetic", "you are useless", "you are trash", "you are garbage",
                "you are annoying", "you are boring", "you are lame", "you are a loser",
                "you are nothing", "you are worthless",
                "exec void sucks", "exec void is stupid", "exec void is dumb",
                "exec void is ugly", "exec void is weak", "stupid exec", "dumb exec",
                "ugly exec", "i hate exec", "exec is trash",
                "screw you", "fk you", "fck you", "frick you", "damn you", "curse you"
        };
        for (String kw : kws) if (cleaned.contains(normalise(kw))) return true;
        return false;
    }

    /**
     * Canonical form used for all matching. Text is lowercased and straight, backtick and curly
     * single quotes are dropped, so "who's" becomes "whos". Any other character outside a-z, 0-9
     * and whitespace is removed, runs of whitespace become one space, and the ends are trimmed.
     * Example: "  Who's   CIRCUIT?? " becomes "whos circuit". Input made only of punctuation
     * becomes the empty string.
     */
    private static String normalise(String s) {
        return s.toLowerCase()
                .replace("'", "").replace("`", "").replace("\u2019", "").replace("\u2018", "")
                .replaceAll("[^a-z0-9\\s]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Picks the first topic with a keyword inside the normalised input, checking topics by their
     * longest keyword, longest first. List.sort is stable, so topics with equally long longest
     * keywords keep table order. Example: for "what is axioms fragment", the fragment topic
     * (longest keyword 26 characters) is checked before the axiom topic (19), so the input is
     * answered as a fragment question despite containing "axiom". Returns null when nothing
     * matches, including for empty input.
     */
    @Nullable
    private QAEntry findResponseEntry(String rawInput) {
        String input = normalise(rawInput);
        // Sorts a copy, so the shared static table keeps its order; the sort is repeated on every
        // call.
        List<QAEntry> sorted = new ArrayList<>(Arrays.asList(QA_DATABASE));
        sorted.sort((a, b) -> {
            int maxA = Arrays.stream(a.keywords()).mapToInt(String::length).max().orElse(0);
            int maxB = Arrays.stream(b.keywords()).mapToInt(String::length).max().orElse(0);
            return Integer.compare(maxB, maxA);
        });
        // Returns on the first keyword hit, so the order of keywords within one topic does not
        // change the result.
        for (QAEntry entry : sorted) {
            for (String kw : entry.keywords()) {
                if (input.contains(normalise(kw))) return entry;
            }
        }
        return null;
    }

    /**
     * Runs once per game tick. It keeps the entity facing the nearest player and motionless,
     * counts down cooldowns, and then advances the conversation state machine.
     */
    @Override
    public void tick() {
        super.tick();

        // Everything below, including state changes and chat, happens only on the server; the
        // client sees just the synced pose and rotation.
        if (this.level().isClientSide()) return;

        Player nearest = this.level().getNearestPlayer(this, 64.0);
        if (nearest != null) {
            double dx = nearest.getX() - this.getX();
            double dz = nearest.getZ() - this.getZ();
            // atan2 gives the angle measured from +x, and subtracting 90 converts it to
            // Minecraft's yaw, where 0 faces +z. Example: a player due east (dx = 1, dz = 0) gives
            // 0 - 90 = -90, which faces +x. A player due south (dx = 0, dz = 1) gives 90 - 90 = 0.
            float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            this.setYRot(yaw);
            // Giving the previous-tick rotations the same value leaves nothing to interpolate, so
            // the turn is instant rather than smoothed, and body and head stay aligned with the
            // yaw.
            this.yRotO = yaw;
            this.yBodyRot  = yaw;
            this.yBodyRotO = yaw;
            this.yHeadRot  = yaw;
            this.yHeadRotO = yaw;
        }

        // Pitch, velocity and navigation are cleared every tick, so nothing else moves or tilts
        // the entity between ticks.
        this.setXRot(0);
        this.xRotO = 0;
        this.setDeltaMovement(Vec3.ZERO);
        this.getNavigation().stop();

        // Cooldowns count down in every state, not just while listening. tickTimer also rises
        // every tick, but only S_PHASE_IN and S_STAND_WAIT read and reset it.
        tickCooldowns();
        tickTimer++;

        switch (state) {

            // Sets the phase-in pose each tick. tickTimer starts at 0 and is incremented before
            // the switch, so the change to idle and the standing wait happens on the 30th tick.
            case S_PHASE_IN -> {
                setAnimState(ANIM_STATE_PHASEIN);
                if (tickTimer >= PHASE_IN_TICKS) {
                    tickTimer   = 0;
                    state       = S_STAND_WAIT;
                    setAnimState(ANIM_STATE_IDLE);
                }
            }

            // When the wait ends, the first intro line goes out at once with its pose and
            // introLine moves to 1. introTick starts from zero, so the second line follows a full
            // interval later.
            case S_STAND_WAIT -> {
                if (tickTimer >= STAND_BEFORE_TALK_TICKS) {
                    tickTimer   = 0;
                    introLine   = 0;
                    introTick   = 0;
                    state       = S_INTRO_TALKING;
                    setAnimState(getIntroAnim(0));
                    sendLine(INTRO_DIALOGUE[introLine++]);
                }
            }

            // Sends the next line every INTRO_MSG_INTERVAL ticks. The second check runs in the
            // same tick, so the state becomes listening, and the wall is cleared, right when the
            // fourteenth line is sent. The guard on the first check lets a loaded entity whose
            // saved introLine is already at the end go to listening at the next interval without
            // sending.
            case S_INTRO_TALKING -> {
                introTick++;
                if (introTick >= INTRO_MSG_INTERVAL) {
                    introTick = 0;
                    if (introLine < INTRO_DIALOGUE.length) {
                        setAnimState(getIntroAnim(introLine));
                        sendLine(INTRO_DIALOGUE[introLine++]);
                    }
                    if (introLine >= INTRO_DIALOGUE.length) {
                        state = S_LISTENING;
                        setAnimState(ANIM_STATE_IDLE);
                        clearBarrier();
                    }
                }
            }

            // Keeps the last reply's pose for animHoldTimer ticks, then switches to idle. With no
            // hold running, any other pose, such as the anger pose from a self-harm message, is
            // reset to idle on the next tick.
            case S_LISTENING -> {
                if (animHoldTimer > 0) {
                    animHoldTimer--;
                    if (animHoldTimer <= 0) setAnimState(ANIM_STATE_IDLE);
                } else {
                    if (animState != ANIM_STATE_IDLE) setAnimState(ANIM_STATE_IDLE);
                }
            }

            // Shows the thinking pose for QA_PAUSE_BEFORE_REPLY ticks, then sends the first line
            // at once and moves on. A null or empty reply still enters S_QA_RESPONDING, which goes
            // back to listening without sending anything.
            case S_QA_PAUSE -> {
                setAnimState(ANIM_STATE_ANALYZING);
                qaPauseTick++;
                if (qaPauseTick >= QA_PAUSE_BEFORE_REPLY) {
                    qaPauseTick    = 0;
                    qaResponseLine = 0;
                    qaResponseTick = 0;
                    state          = S_QA_RESPONDING;
                    if (pendingResponse != null && pendingResponse.length > 0) {
                        setAnimState(getResponseAnim(0));
                        sendLine(pendingResponse[qaResponseLine++]);
                    }
                }
            }

            // Sends the remaining lines QA_PAUSE_BETWEEN_LINES ticks apart and returns to
            // listening in the tick the last line goes out. A one-line reply was already sent
            // during the pause, so here it only waits one interval. Example: a three-line reply is
            // sent at ticks 30, 100 and 170 after the question and is listening again at 170. A
            // one-line reply is sent at 30 and finishes at 100.
            case S_QA_RESPONDING -> {
                if (pendingResponse == null) {
                    state = S_LISTENING;
                    setAnimState(ANIM_STATE_IDLE);
                    animHoldTimer = 0;
                    return;
                }
                qaResponseTick++;
                if (qaResponseTick >= QA_PAUSE_BETWEEN_LINES) {
                    qaResponseTick = 0;
                    if (qaResponseLine < pendingResponse.length) {
                        setAnimState(getResponseAnim(qaResponseLine));
                        sendLine(pendingResponse[qaResponseLine++]);
                    }
                    // Clearing pendingResponse here is what lets receivePlayerQuestion accept
                    // questions again. The hold timer keeps the final line's pose for
                    // ANIM_HOLD_AFTER_RESPONSE ticks.
                    if (qaResponseLine >= pendingResponse.length) {
                        pendingResponse      = null;
                        pendingResponseAnims = null;
                        qaResponseLine       = 0;
                        qaResponseTick       = 0;
                        state                = S_LISTENING;
                        animHoldTimer        = ANIM_HOLD_AFTER_RESPONSE;
                    }
                }
            }
        }
    }

    /**
     * Pose for an intro line by index, or idle when the index falls outside INTRO_ANIMS.
     */
    private int getIntroAnim(int lineIndex) {
        if (lineIndex >= 0 && lineIndex < INTRO_ANIMS.length) return INTRO_ANIMS[lineIndex];
        return ANIM_STATE_IDLE;
    }

    /**
     * Pose for a reply line by index, or talk when no pose array is set or the index is past its
     * end.
     */
    private int getResponseAnim(int lineIndex) {
        if (pendingResponseAnims != null && lineIndex >= 0 && lineIndex < pendingResponseAnims.length)
            return pendingResponseAnims[lineIndex];
        return ANIM_STATE_TALK;
    }

    /**
     * Decrements every cooldown by one and removes it when it reaches zero. An entry put at 60 is
     * removed on the 60th call, so the map only ever holds positive values.
     */
    private void tickCooldowns() {
        Iterator<Map.Entry<UUID, Integer>> it = playerCooldowns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            int v = e.getValue() - 1;
            if (v <= 0) it.remove(); else e.setValue(v);
        }
    }

    /**
     * Sends a line, prefixed with "<EXEC_VOID> ", to every player in the same dimension as the
     * entity, with no distance limit. It then plays the chat sound at the entity with volume 3.0
     * and pitch 1.0. Passing null as the player sends the sound to everyone nearby rather than
     * leaving one player out.
     */
    private void sendLine(String text) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        Component msg = Component.literal("<EXEC_VOID> " + text);
        // Dimensions are compared by resource location, so players in any other dimension receive
        // nothing.
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (sp.level().dimension().location().equals(this.level().dimension().location()))
                sp.sendSystemMessage(msg);
        }

        this.level().playSound(null, this.blockPosition(), ModSounds.EXEC_CHAT.get(), SoundSource.HOSTILE, 3.0F, 1.0F);
    }

    /**
     * Removes the wall between BARRIER_MIN and BARRIER_MAX. The min/max step lets the corners be
     * written in either order, only non-air blocks are replaced, and flag 3 both updates
     * neighbours and sends the change to clients. On a non-server level it returns without setting
     * barrierCleared, so a later call can still run.
     */
    private void clearBarrier() {
        if (barrierCleared) return;
        if (!(this.level() instanceof ServerLevel)) return;

        int xMin = Math.min(BARRIER_MIN.getX(), BARRIER_MAX.getX());
        int xMax = Math.max(BARRIER_MIN.getX(), BARRIER_MAX.getX());
        int yMin = Math.min(BARRIER_MIN.getY(), BARRIER_MAX.getY());
        int yMax = Math.max(BARRIER_MIN.getY(), BARRIER_MAX.getY());
        int zMin = Math.min(BARRIER_MIN.getZ(), BARRIER_MAX.getZ());
        int zMax = Math.max(BARRIER_MIN.getZ(), BARRIER_MAX.getZ());

        for (int x = xMin; x <= xMax; x++) {
            for (int y = yMin; y <= yMax; y++) {
                for (int z = zMin; z <= zMax; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!this.level().getBlockState(pos).isAir()) {
                        this.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        // Set only after the whole box has been processed; because it is saved, a reloaded entity
        // skips the loops.
        barrierCleared = true;
    }

    /**
     * True only while the entity is waiting for a question; during a pause or reply it is false,
     * which matches the state check at the top of receivePlayerQuestion.
     */
    public boolean isListening() { return this.state == S_LISTENING; }

    /**
     * Saves the state, pose, intro position, hold timer and wall flag under fixed tag names. Tick
     * counters, pending replies and player cooldowns are not saved.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("UnknownExecState", state);
        tag.putInt("UnknownAnimState", animState);
        tag.putInt("UnknownIntroLine", introLine);
        tag.putInt("UnknownAnimHold",  animHoldTimer);
        tag.putBoolean("UnknownBarrierCleared", barrierCleared);
    }

    /**
     * Each key is read only if present, so a tag that lacks a key leaves that field at its
     * default.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("UnknownExecState")) this.state = tag.getInt("UnknownExecState");
        if (tag.contains("UnknownAnimState")) {
            this.animState = tag.getInt("UnknownAnimState");
            this.entityData.set(DATA_ANIM_STATE, this.animState);
        }
        if (tag.contains("UnknownIntroLine")) this.introLine = tag.getInt("UnknownIntroLine");
        if (tag.contains("UnknownAnimHold"))  this.animHoldTimer = tag.getInt("UnknownAnimHold");
        if (tag.contains("UnknownBarrierCleared")) this.barrierCleared = tag.getBoolean("UnknownBarrierCleared");

        // The pending reply is not saved, so every conversation state is collapsed to listening
        // with no reply and an idle pose. A question that was still being answered when the world
        // saved is dropped.
        if (this.state == S_LISTENING || this.state == S_QA_RESPONDING || this.state == S_QA_PAUSE) {
            this.state           = S_LISTENING;
            this.pendingResponse      = null;
            this.pendingResponseAnims = null;
            setAnimState(ANIM_STATE_IDLE);
        }

        // A loaded entity that had reached the introduction or later marks the session as spawned,
        // so trySpawn does not add a second copy. One saved earlier leaves the flag to trySpawn's
        // own area search.
        if (this.state >= S_INTRO_TALKING) {
            spawnedThisSession = true;
        }
    }

    /**
     * Registers one controller with a zero-tick transition; animController drives it every frame.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "unknown_exec_controller", 0, this::animController));
    }

    /**
     * Reads the synced pose code and switches clips only when the playing clip's name differs.
     * Resetting every frame would restart the play-and-hold clips so they never finished;
     * resetting only on change makes each new pose start from its first frame. Returning CONTINUE
     * keeps the controller running.
     */
    private <E extends ExecVoidUnknownEntity> PlayState animController(AnimationState<E> state) {
        AnimationController<E> ctrl = state.getController();
        int syncedAnim = this.entityData.get(DATA_ANIM_STATE);

        RawAnimation desired     = animForState(syncedAnim);
        String       desiredName = animNameForState(syncedAnim);

        if (!isCurrentAnim(ctrl, desiredName)) {
            ctrl.forceAnimationReset();
            ctrl.setAnimation(desired);
        }

        return PlayState.CONTINUE;
    }

    /**
     * Maps a pose code to its clip. It must list the same codes as animNameForState, because
     * animController compares names to decide whether the clip chosen here is already playing.
     * Idle and any unknown code both fall to the default.
     */
    private RawAnimation animForState(int anim) {
        return switch (anim) {
            case ANIM_STATE_INVISIBLE  -> ANIM_INVISIBLE;
            case ANIM_STATE_PHASEIN    -> ANIM_PHASEIN;
            case ANIM_STATE_TALK       -> ANIM_TALK;
            case ANIM_STATE_ANALYZING  -> ANIM_ANALYZING;
            case ANIM_STATE_CONFUSE    -> ANIM_CONFUSE;
            case ANIM_STATE_ANGER      -> ANIM_ANGER;
            case ANIM_STATE_SERIOUS    -> ANIM_SERIOUS;
            case ANIM_STATE_SHRUG      -> ANIM_SHRUG;
            default                    -> ANIM_IDLE;
        };
    }

    /**
     * These names must equal the strings passed to RawAnimation.begin above. If one differed,
     * isCurrentAnim would never match that pose and the clip would be reset every frame.
     */
    private String animNameForState(int anim) {
        return switch (anim) {
            case ANIM_STATE_INVISIBLE -> "animation.exec_void_unknown.invisible";
            case ANIM_STATE_PHASEIN   -> "animation.exec_void_unknown.phasein";
            case ANIM_STATE_TALK      -> "animation.exec_void_unknown.talk";
            case ANIM_STATE_ANALYZING -> "animation.exec_void_unknown.analyzing";
            case ANIM_STATE_CONFUSE   -> "animation.exec_void_unknown.confuse";
            case ANIM_STATE_ANGER     -> "animation.exec_void_unknown.anger";
            case ANIM_STATE_SERIOUS   -> "animation.exec_void_unknown.serious";
            case ANIM_STATE_SHRUG     -> "animation.exec_void_unknown.shrug";
            default                   -> "animation.exec_void_unknown.idle";
        };
    }

    /**
     * No current animation counts as a mismatch, which lets the first frame set a clip.
     */
    private boolean isCurrentAnim(AnimationController<?> controller, String animName) {
        if (controller.getCurrentAnimation() == null) return false;
        return controller.getCurrentAnimation().animation().name().equals(animName);
    }

    /**
     * Returns the cache created at construction, where GeckoLib keeps this entity's controller
     * data.
     */
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
