package com.jalviren.array.lorebook;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

/**
 * Sets imageWidth and imageHeight to the book size so the base container screen sizes itself to
 * it, while all drawing here is placed from its own bx and by.
 */
public class LoreBookScreen extends AbstractContainerScreen<LoreBookMenu> {

    // ── Client-side unlocked set (driven by S2C packet) ───────────────────────
    private static Set<String> CLIENT_UNLOCKED = new HashSet<>();

    public static void setClientUnlocked(Set<String> set) {
        // Copies the given set, so later changes to the caller's set do not reach the screen. A
        // null argument fails in the HashSet constructor.
        CLIENT_UNLOCKED = new HashSet<>(set);
    }

    // ── Texture ───────────────────────────────────────────────────────────────
    private static final ResourceLocation BG =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/gui/lore_book_bg.png");
    /**
     * Placeholder drawn instead of an entry's own texture while that entry is locked, both in the
     * grid and as the detail portrait.
     */
    private static final ResourceLocation QUESTION =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/gui/lore/unknown.png");

    // ── Layout constants ──────────────────────────────────────────────────────
    private static final int BOOK_W     = 320;
    private static final int BOOK_H     = 200;
    /**
     * Book-relative x of the page split, 160. The divider line and the right page are measured
     * from it.
     */
    private static final int DIVIDER    = BOOK_W / 2;

    // Left page — icon grid
    private static final int LEFT_PAGE_PAD  = 12;
    private static final int LEFT_PAGE_W    = DIVIDER - LEFT_PAGE_PAD - 12; // 136
    private static final int GRID_LEFT = LEFT_PAGE_PAD;
    private static final int GRID_TOP  = 24;
    private static final int CELL      = 34;
    /**
     * Cells are spaced on a CELL pitch, but only the CELL_IMG square is drawn and clickable, which
     * leaves a 6-pixel gap between icons.
     */
    private static final int CELL_IMG  = 28;
    private static final int GRID_COLS = LEFT_PAGE_W / CELL; // 4

    // Tabs — same x range as left page so they align
    private static final int TAB_Y    = 8;
    private static final int TAB_H    = 12;
    private static final int TAB_GAP  = 2;
    private static final int RIGHT_PAGE_PAD = 12;
    private static final int RIGHT_PAGE_W = BOOK_W - DIVIDER - RIGHT_PAGE_PAD*2;
    private static final String[] TAB_LABELS = {"All", "Main", "Void", "◆", "???"};
    /**
     * Splits the left page evenly among the labels after the gaps: (136 - 2*4) / 5 = 25 pixels per
     * tab, with the integer remainder left unused at the right.
     */
    private static final int TAB_W = (LEFT_PAGE_W - TAB_GAP * (TAB_LABELS.length - 1)) / TAB_LABELS.length;

    // Right page — detail
    private static final int DET_X     = DIVIDER + 12;
    private static final int DET_PORT_W = 72;  // portrait display size
    private static final int DET_PORT_H = 72;
    private static final int DET_PORT_Y  = 16;

    // ── State ─────────────────────────────────────────────────────────────────
    private int activeTab    = 0;
    private List<LoreBookEntry> filteredEntries = new ArrayList<>();
    /**
     * Index into filteredEntries, not into the visible rows. A value of -1 means nothing is
     * selected and makes drawDetail show its prompt.
     */
    private int selectedIndex = -1;
    /**
     * First visible grid row. The click and wheel handlers keep it between 0 and maxRows -
     * VISIBLE_ROWS.
     */
    private int scrollOffset  = 0;
    private static final int VISIBLE_ROWS = 4;

    // Book position on screen (centered)
    private int bx, by;

    // Open sound plays only once per screen instance
    private boolean openSoundPlayed = false;

    // Obfuscate stutter for Voidborn text
    private final Random obfuscateRandom = new Random();
    private boolean obfuscateStutterActive = false;
    private int obfuscateStutterTicks = 0;

    public LoreBookScreen(LoreBookMenu menu, Inventory inv, Component title) {
        // The passed title is dropped in favour of an empty one, and renderLabels is overridden to
        // draw nothing.
        super(menu, inv, CommonComponents.EMPTY);
        this.imageWidth  = BOOK_W;
        this.imageHeight = BOOK_H;
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        super.init();
        // init runs again when the window is resized, so the centring offsets are recomputed here.
        // The rebuild also clears selection and scroll on every re-init.
        bx = (width  - BOOK_W) / 2;
        by = (height - BOOK_H) / 2;
        rebuildFilter();

        // Play open sound once when screen first opens
        if (!openSoundPlayed) {
            playBookFlipSound();
            openSoundPlayed = true;
        }
    }

    // ── Sound ─────────────────────────────────────────────────────────────────

    private void playBookFlipSound() {
        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(
                SoundEvents.BOOK_PAGE_TURN, 1.0f));
    }

    private void playClickSound() {
        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), 1.0f));
    }

    // ── Filter ────────────────────────────────────────────────────────────────

    private void rebuildFilter() {
        // Selection and scroll are reset because old indices would point at different entries in
        // the new list.
        filteredEntries.clear();
        selectedIndex = -1;
        scrollOffset  = 0;
        // Entries keep the iteration order of the registry's values. Tab 1 maps to Main, 2 to void
        // entities, 3 (◆) to Voidborn and 4 (???) to true forms; tab 0 or any other value accepts
        // everything.
        for (LoreBookEntry e : LoreBookRegistry.all().values()) {
            boolean match = switch (activeTab) {
                case 1 ->
                    e.getCategory() == LoreBookEntry.Category.MAIN;
                case 2 ->
                    e.getCategory() == LoreBookEntry.Category.VOID_ENTITY;
                case 3 ->
                    e.getCategory() == LoreBookEntry.Category.VOIDBORN;
                case 4 ->
                    e.getCategory() == LoreBookEntry.Category.TRUE_FORM;
                default -> true;
            };
            if (match) filteredEntries.add(e);
        }
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics gfx, int mx, int my, float pt) {
        renderBackground(gfx, mx, my, pt);
        // The base screen draws the book texture through renderBg and the empty labels first, so
        // the tabs, grid and detail drawn next sit on top, and the tooltip drawn last covers
        // everything.
        super.render(gfx, mx, my, pt);
        renderBook(gfx, mx, my);
        renderTooltip(gfx, mx, my);
        // Advanced after drawing, so a stutter started in this frame takes effect from the next
        // frame.
        updateObfuscateStutter();
    }

    /** Randomly triggers brief stutters of obfuscated text for Voidborn entries. */
    private void updateObfuscateStutter() {
        if (!obfuscateStutterActive) {
            // ~0.5% chance per frame to start a stutter (~1 flicker every 3-4 sec at 60 FPS)
            if (obfuscateRandom.nextFloat() < 0.005f) {
                obfuscateStutterActive = true;
                // The else branch decrements the count each frame. The start chance is not checked
                // while a stutter is active, so stutters never overlap.
                obfuscateStutterTicks = 3 + obfuscateRandom.nextInt(6); // 3-8 ticks of flicker
            }
        } else {
            obfuscateStutterTicks--;
            if (obfuscateStutterTicks <= 0) {
                obfuscateStutterActive = false;
            }
        }
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float pt, int mx, int my) {
        // Resets any tint left by earlier drawing so the background texture appears in its own
        // colours.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Draws the whole texture one to one, with the texture size given as exactly BOOK_W x
        // BOOK_H.
        gfx.blit(BG, bx, by, 0, 0, BOOK_W, BOOK_H, BOOK_W, BOOK_H);
    }

private void renderBook(GuiGraphics gfx, int mx, int my) {
    drawTabs(gfx, mx, my);
    drawGrid(gfx, mx, my);
    drawDivider(gfx);
    drawDetail(gfx, mx, my);
}

    // ── Tabs ──────────────────────────────────────────────────────────────────

private void drawTabs(GuiGraphics gfx, int mx, int my) {
    for (int i = 0; i < TAB_LABELS.length; i++) {
        // mouseClicked repeats this formula for its hit test, so the two must match. With TAB_W 25
        // and a gap of 2, tab 3 starts at book x 12 + 81 = 93.
        int tx = bx + LEFT_PAGE_PAD + i * (TAB_W + TAB_GAP);
        int ty = by + TAB_Y;
        boolean active   = i == activeTab;
        boolean hovered  = isInBox(mx, my, tx, ty, TAB_W, TAB_H);

        int bg;
        // Each tab picks one of three shades in the order active, hovered, idle. Tabs 2, 3 and 4
        // have their own sets, and the rest share one.
        if (i == 2) {
            bg = active ? 0xFF3A0066 : hovered ? 0xFF26004D : 0xFF1A0033;
        } else if (i == 3) {
            bg = active ? 0xFF000000 : hovered ? 0xFF1A1A1A : 0xFF0D0D0D;
        } else if (i == 4) {
            bg = active ? 0xFF660000 : hovered ? 0xFF4D0000 : 0xFF330000;
        } else {
            bg = active ? 0xFF8B6914 : hovered ? 0xFF6A4F10 : 0xFF4A3508;
        }
        gfx.fill(tx, ty, tx + TAB_W, ty + TAB_H, bg);

        int lw    = font.width(TAB_LABELS[i]);
        // Centres the label. A label wider than TAB_W gives a negative offset and overhangs the
        // tab.
        int lbl_x = tx + (TAB_W - lw) / 2;
        // ◆ gets a purple label
        int labelColor = (i == 3) ? 0xAA00FF : 0xFFFFCC;
        gfx.drawString(font, TAB_LABELS[i], lbl_x, ty + 2, labelColor, false);
    }
}

    // ── Icon Grid ─────────────────────────────────────────────────────────────

private void drawGrid(GuiGraphics gfx, int mx, int my) {
    int startRow = scrollOffset;
    // Flat index of the first visible entry. It keeps counting across rows, so row r, column c
    // shows entry (scrollOffset + r) * 4 + c.
    int idx = startRow * GRID_COLS;

    for (int row = 0; row < VISIBLE_ROWS; row++) {
        // Stops as soon as the list runs out, so a partial last row is drawn with fewer cells and
        // later rows stay empty.
        for (int col = 0; col < GRID_COLS && idx < filteredEntries.size(); col++, idx++) {
            LoreBookEntry e = filteredEntries.get(idx);
            int cx  = bx + GRID_LEFT + col * CELL;
            int cy  = by + GRID_TOP  + row * CELL;
            boolean sel     = selectedIndex == idx;
            boolean hovered = isInBox(mx, my, cx, cy, CELL_IMG, CELL_IMG);
            boolean unlocked = CLIENT_UNLOCKED.contains(e.getId());

            // Cell background
            int cellBg;
            if (e.getCategory() == LoreBookEntry.Category.VOID_ENTITY)
                cellBg = sel ? 0xBB6A0099 : hovered ? 0x88440066 : 0x55220044;
            else if (e.getCategory() == LoreBookEntry.Category.TRUE_FORM)
                cellBg = sel ? 0xBB990000 : hovered ? 0x88660000 : 0x55330000;
            else if (e.getCategory() == LoreBookEntry.Category.VOIDBORN)
                cellBg = sel ? 0xBB1A0033 : hovered ? 0x88000000 : 0x55000000;
            else
                cellBg = sel ? 0xBBFFFFFF : hovered ? 0x66FFFFFF : 0x44000000;
            // The background extends one pixel past the icon on each side to frame it.
            gfx.fill(cx - 1, cy - 1, cx + CELL_IMG + 1, cy + CELL_IMG + 1, cellBg);

            // Icon — question mark if locked, actual icon if unlocked
            ResourceLocation tex = unlocked
                    ? ResourceLocation.parse(e.getTexturePath())
                    : QUESTION;
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            gfx.blit(tex, cx, cy, 0, 0, CELL_IMG, CELL_IMG, CELL_IMG, CELL_IMG);

            // Name below icon — only shown for unlocked entries
            if (unlocked) {
                // Names are cut with an ellipsis to the 28-pixel icon width so they stay within
                // their cell column.
                String shortName = abbreviate(e.getDisplayName(), CELL_IMG);
                gfx.drawString(font, shortName, cx, cy + CELL_IMG + 1, 0xFFFFFF, false);
            }
        }
    }

    // Scroll arrows if needed
    int maxRows = (int) Math.ceil(filteredEntries.size() / (double) GRID_COLS);
    if (maxRows > VISIBLE_ROWS) {
        drawScrollArrows(gfx, mx, my, maxRows);
    }
}

private void drawScrollArrows(GuiGraphics gfx, int mx, int my, int maxRows) {
    // Arrows sit 2 pixels right of the grid, at book x 150. mouseClicked repeats these three
    // coordinates for its hit test.
    int ax = bx + GRID_LEFT + LEFT_PAGE_W + 2;
    int upY = by + GRID_TOP;
    // Puts the down arrow level with the lower part of the last visible icon row: 24 + 3*34 + 28 -
    // 8 = book y 146.
    int dnY = by + GRID_TOP + (VISIBLE_ROWS - 1) * CELL + CELL_IMG - 8;
    boolean canUp = scrollOffset > 0;
    // Scrolling down is possible only while rows remain below the last visible one.
    boolean canDn = scrollOffset + VISIBLE_ROWS < maxRows;

    gfx.fill(ax, upY, ax + 10, upY + 10,
            canUp ? (isInBox(mx,my,ax,upY,10,10) ? 0xBBFFFFFF : 0x88FFFFFF) : 0x33FFFFFF);
    gfx.drawString(font, "^", ax + 2, upY + 1, canUp ? 0x000000 : 0x888888, false);

    gfx.fill(ax, dnY, ax + 10, dnY + 10,
            canDn ? (isInBox(mx,my,ax,dnY,10,10) ? 0xBBFFFFFF : 0x88FFFFFF) : 0x33FFFFFF);
    gfx.drawString(font, "v", ax + 2, dnY + 1, canDn ? 0x000000 : 0x888888, false);
}

    // ── Divider ───────────────────────────────────────────────────────────────

    private void drawDivider(GuiGraphics gfx) {
        // One pixel wide, inset 4 pixels from the top and bottom of the book.
        gfx.fill(bx + DIVIDER, by + 4, bx + DIVIDER + 1, by + BOOK_H - 4, 0x88000000);
    }

    // ── Detail page ───────────────────────────────────────────────────────────

    private void drawDetail(GuiGraphics gfx, int mx, int my) {
        int rightPageX = bx + DET_X;
        int RIGHT_PAGE_W = BOOK_W - DET_X - 12;
        // Also catches an index left stale after the list shrank, drawing the prompt instead of
        // failing in get.
        if (selectedIndex < 0 || selectedIndex >= filteredEntries.size()) {
            String msg = "Select an entry";
            int tw = font.width(msg);
            gfx.drawString(font, msg,
                    rightPageX + (RIGHT_PAGE_W - tw) / 2,
                    by + BOOK_H / 2 - 4, 0x888888, false);
            return;
        }

        LoreBookEntry e = filteredEntries.get(selectedIndex);
        boolean unlocked = CLIENT_UNLOCKED.contains(e.getId());

        // Portrait — centered in right page
        int px = rightPageX + (RIGHT_PAGE_W - DET_PORT_W) / 2;
        int py = by + DET_PORT_Y;
        // Dark frame 2 pixels larger than the portrait on every side.
        gfx.fill(px - 2, py - 2, px + DET_PORT_W + 2, py + DET_PORT_H + 2, 0xAA000000);
        ResourceLocation tex = unlocked
                ? ResourceLocation.parse(e.getTexturePath())
                : QUESTION;
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        gfx.blit(tex, px, py, 0, 0, DET_PORT_W, DET_PORT_H, DET_PORT_W, DET_PORT_H);

        // Name — gold for normal, purple for void, red for true forms
        String displayName = unlocked ? e.getDisplayName() : "???";
        int nameWidth = font.width(displayName);
        int nameColor;
        if (unlocked && e.getCategory() == LoreBookEntry.Category.VOID_ENTITY)
            nameColor = 0xB388FF;
        else if (unlocked && e.getCategory() == LoreBookEntry.Category.TRUE_FORM)
            nameColor = 0xFF4444;
        else if (unlocked && e.getCategory() == LoreBookEntry.Category.VOIDBORN)
            nameColor = 0xAA00FF; // Purple letters
        else
            nameColor = 0xFFD700;
        gfx.drawString(font, displayName,
            rightPageX + (RIGHT_PAGE_W - nameWidth) / 2,
            py + DET_PORT_H + 4, nameColor, false);

        // Category tag — small label under the name
        if (unlocked) {
            // MAIN and any other category leave tag null, so no tag line is drawn for them.
            String tag = null;
            int tagColor = 0xAA8822;
            if (e.getCategory() == LoreBookEntry.Category.VOID_ENTITY)  { tag = "[Void Entity]"; tagColor = 0x9C27B0; }
            else if (e.getCategory() == LoreBookEntry.Category.TRUE_FORM) { tag = "[???]"; tagColor = 0xCC0000; }
            else if (e.getCategory() == LoreBookEntry.Category.VOIDBORN) { tag = "[Voidborn]"; tagColor = 0xAA00FF; }
            if (tag != null) {
                int tw = font.width(tag);
                gfx.drawString(font, tag, rightPageX + (RIGHT_PAGE_W - tw) / 2,
                        py + DET_PORT_H + 14, tagColor, false);
            }
        }

        // Description
        if (unlocked) {
            int textX = rightPageX;
            // Text starts below the name row (+4) and the tag row (+14).
            int textY = py + DET_PORT_H + 26;
            int maxW  = RIGHT_PAGE_W;
            List<String> lines = wrapText(e.getDescription(), maxW);
            int availH = by + BOOK_H - 8 - textY;
            // Lines are 10 pixels apart. With the book 200 high this leaves 78 pixels, so at most
            // 7 lines show and the rest are cut without notice.
            int maxLines = availH / 10;
            boolean isVoidborn = e.getCategory() == LoreBookEntry.Category.VOIDBORN;
            for (int i = 0; i < lines.size() && i < maxLines; i++) {
                if (isVoidborn) {
                    drawVoidbornLine(gfx, lines.get(i), textX, textY + i * 10);
                } else {
                    gfx.drawString(font, lines.get(i), textX, textY + i * 10, 0, true); // black text with shadow
                }
            }
        } else {
            gfx.drawString(font, "Not yet encountered.", rightPageX,
                    py + DET_PORT_H + 26, 0x888888, false);
        }
    }

    /**
     * Renders a single line of Voidborn text as black bold text.
     * During "stutter" moments, each non-space character has a chance to use
     * the obfuscated font, creating a brief scrambled-text effect.
     */
    private void drawVoidbornLine(GuiGraphics gfx, String line, int x, int y) {
        // Outside a stutter, the whole line is one component drawn in a single call.
        if (!obfuscateStutterActive) {
            // Normal: render as plain black bold text
            MutableComponent comp = Component.literal(line)
                    .withStyle(Style.EMPTY.withColor(0x000000).withBold(true));
            gfx.drawString(font, comp, x, y, 0, false);
            return;
        }

        // Stutter effect: render each character as randomly obfuscated or plain
        int currentX = x;
        // Drawn one character at a time so each can carry its own style, with x advanced by the
        // measured width of that character.
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            String charStr = String.valueOf(c);

            // ~40% chance to use obfuscated font during stutter
            boolean shouldObfuscate = obfuscateRandom.nextFloat() < 0.4f;

            MutableComponent comp;
            if (shouldObfuscate && c != ' ') {
                comp = Component.literal(charStr)
                        .withStyle(Style.EMPTY
                            .withColor(0x000000)
                            .withBold(true)
                            .withObfuscated(true));
            } else {
                comp = Component.literal(charStr)
                        .withStyle(Style.EMPTY.withColor(0x000000).withBold(true));
            }

            gfx.drawString(font, comp, currentX, y, 0, false);
            currentX += font.width(charStr);
        }
    }

    // ── Interaction ───────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double dmx, double dmy, int button) {
        int mx = (int) dmx, my = (int) dmy;

        // Tabs are tested first, with the same geometry as drawTabs. A click on the already active
        // tab is consumed without a rebuild or a sound.
        for (int i = 0; i < TAB_LABELS.length; i++) {
            int tx = bx + LEFT_PAGE_PAD + i * (TAB_W + TAB_GAP);
            int ty = by + TAB_Y;
            if (isInBox(mx, my, tx, ty, TAB_W, TAB_H)) {
                if (activeTab != i) {
                    activeTab = i;
                    rebuildFilter();
                    playBookFlipSound();
                }
                return true;
            }
        }

        // Arrows are only hit-tested when drawGrid would draw them. A click on a disabled arrow
        // falls through to the cell checks.
        int maxRows = (int) Math.ceil(filteredEntries.size() / (double) GRID_COLS);
        if (maxRows > VISIBLE_ROWS) {
            int ax  = bx + GRID_LEFT + LEFT_PAGE_W + 2;
            int upY = by + GRID_TOP;
            int dnY = by + GRID_TOP + (VISIBLE_ROWS - 1) * CELL + CELL_IMG - 8;
            if (isInBox(mx, my, ax, upY, 10, 10) && scrollOffset > 0) {
                scrollOffset--;
                selectedIndex = -1;
                playClickSound();
                return true;
            }
            if (isInBox(mx, my, ax, dnY, 10, 10) &&
                scrollOffset + VISIBLE_ROWS < maxRows) {
                scrollOffset++;
                selectedIndex = -1;
                playClickSound();
                return true;
            }
        }

        int startIdx = scrollOffset * GRID_COLS;
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            for (int col = 0; col < GRID_COLS; col++) {
                // Only the 28-pixel icon square counts, so clicks in the gaps between cells miss.
                int idx = startIdx + row * GRID_COLS + col;
                if (idx >= filteredEntries.size()) break;
                int cx = bx + GRID_LEFT + col * CELL;
                int cy = by + GRID_TOP  + row * CELL;
                if (isInBox(mx, my, cx, cy, CELL_IMG, CELL_IMG)) {
                    // Clicking the selected cell again deselects it.
                    selectedIndex = (selectedIndex == idx) ? -1 : idx;
                    playClickSound();
                    return true;
                }
            }
        }
        // Clicks that hit nothing go to the base container screen.
        return super.mouseClicked(dmx, dmy, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        int maxRows = (int) Math.ceil(filteredEntries.size() / (double) GRID_COLS);
        // Negative scrollY moves down a row and positive moves up, each within bounds. The
        // selection is cleared and the event consumed even when the offset did not change.
        if (scrollY < 0 && scrollOffset + VISIBLE_ROWS < maxRows) scrollOffset++;
        else if (scrollY > 0 && scrollOffset > 0)                 scrollOffset--;
        selectedIndex = -1;
        return true;
    }

    @Override
    protected void renderTooltip(GuiGraphics gfx, int mx, int my) {
        // Repeats the cell hit test from mouseClicked. Only the first hovered cell gets a tooltip,
        // and locked entries show ??? instead of their name.
        int startIdx = scrollOffset * GRID_COLS;
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            for (int col = 0; col < GRID_COLS; col++) {
                int idx = startIdx + row * GRID_COLS + col;
                if (idx >= filteredEntries.size()) break;
                int cx = bx + GRID_LEFT + col * CELL;
                int cy = by + GRID_TOP  + row * CELL;
                if (isInBox(mx, my, cx, cy, CELL_IMG, CELL_IMG)) {
                    LoreBookEntry e = filteredEntries.get(idx);
                    boolean unlocked = CLIENT_UNLOCKED.contains(e.getId());
                    gfx.renderTooltip(font, Component.literal(unlocked ? e.getDisplayName() : "???"), mx, my);
                    return;
                }
            }
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mod) {
        // Key code 256 or the inventory key closes the screen. The key is consumed so the base
        // class does not also handle it.
        if (key == 256 || minecraft.options.keyInventory.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mod);
    }

    @Override
    protected void renderLabels(GuiGraphics gfx, int mx, int my) {
        // suppress default title/inventory labels
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean isInBox(int mx, int my, int x, int y, int w, int h) {
        // Right and bottom edges are exclusive, so a box of width w covers x to x + w - 1.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private String abbreviate(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        while (s.length() > 1 && font.width(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

private List<String> wrapText(String text, int maxW) {
    List<String> result = new ArrayList<>();
    String[] words = text.split(" ");
    StringBuilder sb = new StringBuilder();
    for (String word : words) {
        // Tries the current line plus the next word. Splitting on single spaces means repeated
        // spaces produce empty words.
        String test = sb.isEmpty() ? word : sb + " " + word;
        // Add 15% safety margin to line width check
        int testWidth = font.width(test);
        int safeWidth = (int)(testWidth * 1.15);
        // Width is inflated by 15%, so a 120-pixel line counts as 138 and breaks under the 136
        // limit.
        if (safeWidth > maxW) {
            if (!sb.isEmpty()) result.add(sb.toString());
            // A single word wider than the limit is never split and becomes its own overlong line.
            sb = new StringBuilder(word);
        } else {
            sb = new StringBuilder(test);
        }
    }
    // Flushes the last line. Empty text yields an empty list.
    if (!sb.isEmpty()) result.add(sb.toString());
    return result;
}
}
