package com.jalviren.array.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Shows the two broadcast flash images at a
 * <b>random position</b> on the screen, flashing at semi-random intervals.
 *
 * <h3>Activation</h3>
 * <p>Call {@link #setActive(boolean)} to turn the system on or off.
 *
 * <h3>Other entry points</h3>
 * <p>{@link #startFlash(int)} and {@link #resetDirect()} turn the system
 * on and off as well.
 *
 * <h3>Flow (all semi-random)</h3>
 * <ol>
 *   <li>When activated, pick an intro image and wait 120 ticks (6 s).
 *       The image <b>re-randomises position at ticks 40 and 80</b>.
 *   <li>After the intro, start the repeating main loop:
 *       <ul>
 *         <li>Flash a random image for 12–22 ticks at a random position.</li>
 *         <li>Hide for 25–65 ticks, then repeat.</li>
 *       </ul>
 *   <li>Simultaneously, a black rectangle periodically appears
 *       (every 30–90 ticks, visible for 8–18 ticks) at a random
 *       screen position/size.</li>
 * </ol>
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(
		modid = "brokenarray",
		value = Dist.CLIENT,
		bus = EventBusSubscriber.Bus.GAME
)
public class BroadcastHudRenderer {

	// ── Textures ────────────────────────────────────────────────
	private static final ResourceLocation FLASH_1 =
			ResourceLocation.fromNamespaceAndPath("brokenarray",
					"textures/hud/broadcast_flash_1.png");
	private static final ResourceLocation FLASH_2 =
			ResourceLocation.fromNamespaceAndPath("brokenarray",
					"textures/hud/broadcast_flash_2.png");

	/**
	 * These must equal each PNG's pixel size. The blit is told the whole texture is exactly this
	 * large, and both the aspect ratio and the draw scale divide by these numbers.
	 */
	private static final int FLASH_1_TEX_W = 1260;
	private static final int FLASH_1_TEX_H = 271;
	private static final int FLASH_2_TEX_W = 1285;
	private static final int FLASH_2_TEX_H = 259;

	/** Image height as a fraction of the screen height (smaller = shorter image). */
	private static final float FLASH_HEIGHT_FRACTION = 0.40f;

	// ── Timing – intro ──────────────────────────────────────────
	private static final int INTRO_DURATION      = 120;
	private static final int INTRO_MOVE_2        = 40;
	private static final int INTRO_MOVE_3        = 80;

	// ── Timing – main-loop image flash ──────────────────────────
	private static final int FLASH_DURATION_MIN  = 12;
	private static final int FLASH_DURATION_MAX  = 22;
	private static final int GAP_MIN             = 25;
	private static final int GAP_MAX             = 65;

	// ── Timing – black-rectangle ───────────────────────────────
	private static final int BOX_INITIAL_DELAY_MIN = 20;
	private static final int BOX_INITIAL_DELAY_MAX = 60;
	private static final int BOX_DURATION_MIN      = 8;
	private static final int BOX_DURATION_MAX      = 18;
	private static final int BOX_GAP_MIN           = 30;
	private static final int BOX_GAP_MAX           = 90;

	// ── State ───────────────────────────────────────────────────
	private static boolean isActive       = false;
	private static int     currentIndex   = 0;     // 0 or 1
	/**
	 * −1 matches neither image, so the first pick after activation or reset is never re-rolled.
	 */
	private static int     lastIndex      = -1;

	/** Currently showing the intro? */
	private static boolean introActive    = false;
	private static int     introTimer     = 0;
	/** Which image is shown during the intro (0 or 1). */
	private static int     introImage     = 0;
	/** Randomised HUD position for images (set on activation / phase change). */
	private static int     flashDrawX     = 0;
	private static int     flashDrawY     = 0;

	/** After the intro, are we in the repeating main loop? */
	private static boolean mainLoopRunning = false;
	/** Currently flashing an image (main loop)? */
	private static boolean showingFlash    = false;
	private static int     flashTimer      = 0;
	private static int     gapTimer        = 0;

	/** Currently drawing a black rectangle? */
	private static boolean showingBox      = false;
	private static int     boxTimer        = 0;
	/** Ticks until the box appears next. */
	private static int     boxGapTimer     = 0;
	/** Randomised box geometry (set each time the box appears). */
	private static int     boxX            = 0;
	private static int     boxY            = 0;
	private static int     boxW            = 0;
	private static int     boxH            = 0;

	private static final Random RANDOM = new Random();

	// ══════════════════════════════════════════════════════════════
	//  Public API
	// ══════════════════════════════════════════════════════════════

	/**
	 * Enable or disable the random-image HUD overlay.
	 * Enabling while already active does nothing.
	 */
	public static void setActive(boolean active) {
		// Enabling while already active leaves all timers untouched, so a repeated enable does not
		// restart the intro.
		if (active && !isActive) {
			// ── Activate ────────────────────────────────
			isActive       = true;
			lastIndex      = -1;
			introActive    = true;
			introTimer     = 0;
			introImage     = RANDOM.nextInt(2);
			mainLoopRunning = false;
			showingFlash   = false;
			flashTimer     = 0;
			gapTimer       = 0;
			showingBox     = false;
			boxTimer       = 0;
			boxGapTimer    = 0;
			// Position image for intro phase 1
			randomiseFlashPosition(introImage);
		} else if (!active) {
			// ── Deactivate (full reset) ─────────────────
			resetDirect();
		}
	}

	/**
	 * Any positive {@code count} enables the system;
	 * otherwise it is reset.
	 */
	public static void startFlash(int count) {
		// Only the sign of count matters, and zero or a negative value resets.
		setActive(count > 0);
	}

	/**
	 * Hide everything and stop all timers.
	 * Safe to call at any time.
	 */
	public static void resetDirect() {
		// Position, box geometry and currentIndex are not cleared, because each is reassigned
		// before it is next drawn.
		isActive        = false;
		introActive     = false;
		introTimer      = 0;
		mainLoopRunning = false;
		showingFlash    = false;
		flashTimer      = 0;
		gapTimer        = 0;
		showingBox      = false;
		boxTimer        = 0;
		boxGapTimer     = 0;
		lastIndex       = -1;
	}

	/** Alias for {@link #resetDirect()}. */
	public static void reset() {
		resetDirect();
	}

	// ══════════════════════════════════════════════════════════════
	//  Helpers
	// ══════════════════════════════════════════════════════════════

	/**
	 * Pick a new draw position for the image: vertically centred with a
	 * small ±10 % nudge, horizontally offset from centre by up to
	 * ±60 % of the screen width.
	 */
	private static void randomiseFlashPosition(int imageIndex) {
		Minecraft mc = Minecraft.getInstance();
		int screenW = mc.getWindow().getGuiScaledWidth();
		int screenH = mc.getWindow().getGuiScaledHeight();

		int texW = (imageIndex == 0) ? FLASH_1_TEX_W : FLASH_2_TEX_W;
		int texH = (imageIndex == 0) ? FLASH_1_TEX_H : FLASH_2_TEX_H;

		// On a 427 × 240 scaled screen, renderH = 96 and image 0 is (int)(1260 / 271 × 96) = 446
		// wide, wider than the screen. This must stay in step with renderFlashImage, which
		// computes the same size.
		int renderH = (int)(screenH * FLASH_HEIGHT_FRACTION);
		int renderW = (int)((float)texW / texH * renderH);

		// Vertical: centred with small ±10 % random nudge
		int centeredY = (screenH - renderH) / 2;
		int nudgeRange = (int)(screenH * 0.10f);
		// On a 240-high screen nudgeRange is 24, and nextInt(49) − 24 spans −24 to 24 inclusive.
		// Below 10 pixels of height the range is 0 and the nudge is always 0.
		int nudgeY = RANDOM.nextInt(nudgeRange * 2 + 1) - nudgeRange;
		flashDrawY = centeredY + nudgeY;

		// Horizontal: centred with large ±60 % random offset
		int centeredX = (screenW - renderW) / 2;
		int maxOffsetX = (int)(screenW * 0.60f);
		// At width 427 the offset spans −256 to 256, so the image can sit partly off either edge.
		int offsetX = RANDOM.nextInt(maxOffsetX * 2 + 1) - maxOffsetX;
		flashDrawX = centeredX + offsetX;
	}

	/** Pick a new random position/size for the black rectangle. */
	private static void randomiseBox(int screenW, int screenH) {
		// Box width: 20 – 50 % of screen, height: 15 – 40 % of screen
		boxW = (int)(screenW * (0.20 + RANDOM.nextDouble() * 0.30));
		boxH = (int)(screenH * (0.15 + RANDOM.nextDouble() * 0.25));
		// Position: anywhere on screen, may extend past the edges
		boxX = RANDOM.nextInt(screenW + boxW) - boxW / 2;
		boxY = RANDOM.nextInt(screenH + boxH) - boxH / 2;
	}

	/** Begin a new image-flash cycle with random position and duration. */
	private static void startFlashCycle(int screenW, int screenH) {
		showingFlash   = true;
		currentIndex   = pickRandom();
		flashTimer     = FLASH_DURATION_MIN + RANDOM.nextInt(FLASH_DURATION_MAX - FLASH_DURATION_MIN + 1);
		randomiseFlashPosition(currentIndex);
	}

	/** End the current image-flash, start a random gap before the next. */
	private static void startGap() {
		showingFlash = false;
		// The range is 25–65 inclusive. The tick that counts the gap down to zero also starts the
		// next flash.
		gapTimer = GAP_MIN + RANDOM.nextInt(GAP_MAX - GAP_MIN + 1);
	}

	// ══════════════════════════════════════════════════════════════
	//  Tick handler
	// ══════════════════════════════════════════════════════════════

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Without a world the timers pause but isActive is kept, so the sequence resumes where it
		// stopped.
		if (mc.player == null || mc.level == null) return;

		if (!isActive) return;

		int screenW = mc.getWindow().getGuiScaledWidth();
		int screenH = mc.getWindow().getGuiScaledHeight();

		// ── Intro countdown ──────────────────────────────────
		if (introActive) {
			// This is incremented before the checks, so the moves happen on the 40th and 80th
			// intro tick and the intro ends on the 120th.
			introTimer++;

			// Re-randomise position at specific intro ticks
			if (introTimer == INTRO_MOVE_2 || introTimer == INTRO_MOVE_3) {
				randomiseFlashPosition(introImage);
			}

			if (introTimer >= INTRO_DURATION) {
				introActive     = false;
				introTimer      = 0;
				mainLoopRunning = true;
				// The first main-loop flash starts on the same tick the intro ends. lastIndex is
				// still −1, so pickRandom may choose either image, including the intro one.
				startFlashCycle(screenW, screenH);
				// First box comes at a random delay
				showingBox  = false;
				boxTimer    = 0;
				// The first box waits 20–60 ticks, while later gaps use the 30–90 range.
				boxGapTimer = BOX_INITIAL_DELAY_MIN + RANDOM.nextInt(BOX_INITIAL_DELAY_MAX - BOX_INITIAL_DELAY_MIN + 1);
			}
			return;
		}

		// ── Main loop: image flash ──────────────────────
		if (!mainLoopRunning) return;

		if (showingFlash) {
			flashTimer--;
			if (flashTimer <= 0) startGap();
		} else {
			gapTimer--;
			if (gapTimer <= 0) startFlashCycle(screenW, screenH);
		}

		// ── Main loop: black rectangle ──────────────────
		if (showingBox) {
			boxTimer--;
			if (boxTimer <= 0) {
				showingBox = false;
				boxGapTimer = BOX_GAP_MIN + RANDOM.nextInt(BOX_GAP_MAX - BOX_GAP_MIN + 1);
			}
		} else {
			boxGapTimer--;
			if (boxGapTimer <= 0) {
				showingBox = true;
				boxTimer = BOX_DURATION_MIN + RANDOM.nextInt(BOX_DURATION_MAX - BOX_DURATION_MIN + 1);
				randomiseBox(screenW, screenH);
			}
		}
	}

	// ══════════════════════════════════════════════════════════════
	//  HUD render
	// ══════════════════════════════════════════════════════════════

	public static void renderLayer(GuiGraphics graphics, DeltaTracker deltaTracker) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) return;

		if (!isActive) return;

		int screenW = mc.getWindow().getGuiScaledWidth();
		int screenH = mc.getWindow().getGuiScaledHeight();

		// ── Intro rendering ──────────────────────────────────
		if (introActive) {
			renderFlashImage(graphics, screenW, screenH, introImage);
			return;
		}

		if (!mainLoopRunning) return;

		// ── Image flash ──────────────────────────────────
		if (showingFlash) {
			renderFlashImage(graphics, screenW, screenH, currentIndex);
		}

		// ── Black rectangle ──────────────────────────────
		if (showingBox) {
			// The box is drawn after the image, so where they overlap the box hides it.
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			// 0xFF000000 = fully opaque black
			graphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF000000);
			RenderSystem.disableBlend();
		}
	}

	// ── Internal helpers ──────────────────────────────────────────

	private static void renderFlashImage(GuiGraphics graphics, int screenW, int screenH, int imageIndex) {
		ResourceLocation texture = (imageIndex == 0) ? FLASH_1 : FLASH_2;
		int texW   = (imageIndex == 0) ? FLASH_1_TEX_W : FLASH_2_TEX_W;
		int texH   = (imageIndex == 0) ? FLASH_1_TEX_H : FLASH_2_TEX_H;

		int drawH = (int)(screenH * FLASH_HEIGHT_FRACTION);
		int drawW = (int)((float)texW / texH * drawH);

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

		// Scale from actual texture size to drawW × drawH
		graphics.pose().pushPose();
		// Translate before scale, so flashDrawX and flashDrawY stay in screen units rather than
		// texture pixels.
		graphics.pose().translate(flashDrawX, flashDrawY, 0.0f);
		graphics.pose().scale((float) drawW / texW, (float) drawH / texH, 1.0f);
		// This blits the full texture at native size, and the pose scale shrinks it to drawW ×
		// drawH. For image 0 on a 240-high screen that is 96 / 271 ≈ 0.354 vertically.
		graphics.blit(texture,
				0, 0, 0.0f, 0.0f,
				texW, texH, texW, texH);
		graphics.pose().popPose();

		RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
		RenderSystem.disableBlend();
	}

	/** Picks image 0 or 1, trying up to 10 times to avoid repeating the last one. */
	private static int pickRandom() {
		int attempts = 0;
		int next;
		do {
			next = RANDOM.nextInt(2);
		} while (++attempts <= 10 && next == lastIndex);
		lastIndex = next;
		return next;
	}
}
