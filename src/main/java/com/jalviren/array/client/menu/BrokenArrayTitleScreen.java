/*
 * Replaces the vanilla title screen's look while the custom-menu config flag is on or cannot be
 * read. It draws a full-screen art image, a logo and a pulsing, rotated splash, and moves the
 * vanilla widgets into a left-hand column on every frame. Widgets are sorted by class name,
 * message text and the size first seen after init; proxy buttons matched by class name go into a
 * two-column grid at the bottom right, and the remaining proxy widgets are pushed off-screen.
 * Drawing order matters: art, logo and splash come before super.render, then a top-centre patch of
 * art and a second logo and splash are drawn over whatever the vanilla render put there. A click
 * that the vanilla screen handles moves both the art and the splash to a new random entry.
 */
package com.jalviren.array.client.menu;

import com.jalviren.array.Config;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BrokenArrayTitleScreen extends TitleScreen {

    private static final ResourceLocation LOGO = ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/gui/title/logo.png");
    /**
     * Width-to-height ratio the art is drawn at; renderCustomBackground compares the screen's
     * ratio with it to decide which side fills the screen.
     */
    private static final float ART_ASPECT = 16f / 9f;

    /**
     * Art and splash are read at construction and changed only in mouseClicked; the registries
     * keep the index between calls, so a new screen shows the same pair as the last one until a
     * click rotates it.
     */
    private ResourceLocation currentArt;
    private String currentSplash;
    private boolean widgetsLogged = false;
    /**
     * Width each widget had when reapplyLayout first saw it, keyed by object identity; cleared in
     * init so widgets from an earlier init are not kept.
     */
    private final Map<AbstractWidget, Integer> originalWidths = new IdentityHashMap<>();

    public BrokenArrayTitleScreen() {
        super();
        this.currentArt = MenuArtRegistry.getCurrent();
        this.currentSplash = SplashRegistry.getCurrent();
    }

    @Override
    protected void init() {
        super.init();
        widgetsLogged = false;
        originalWidths.clear();
        // The vanilla splash is cleared only when the custom menu is on, so the disabled path
        // keeps vanilla behaviour.
        if (isCustomMenuEnabled()) {
            nullifyVanillaSplash();
        }
    }

    /** Попытка обнулить vanilla splash поле через рефлексию */
    private void nullifyVanillaSplash() {
        // Пробуем все возможные имена полей
        String[] candidates = {"splash", "f_96730_", "f_96731_"};
        // Each candidate name is tried on TitleScreen in turn and any field found is set to null;
        // a name that is absent or cannot be set throws and is skipped, so the call does nothing
        // when none match.
        for (String name : candidates) {
            try {
                Field f = TitleScreen.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(this, null);
            } catch (Exception ignored) {
            }
        }
    }

    /** Проверяем, является ли виджет UIPlayerProxy */
    private static boolean isUntouchableWidget(AbstractWidget w) {
        // Matched by substring of the simple class name; reapplyLayout leaves these widgets where
        // they are.
        String cls = w.getClass().getSimpleName();
        if (cls.contains("UIPlayerProxy")) return true;
        return false;
    }

    /** Essential: определяем обычные кнопки MenuButtonProxy */
    private static boolean isEssentialMenuButton(AbstractWidget w) {
        // For MenuButtonProxy widgets this is the exact inverse of isEssentialHidden, so each
        // proxy button falls into one of the two groups; widgets of any other class return false
        // from both.
        String msg = w.getMessage().getString();
        String cls = w.getClass().getSimpleName();
        if (!cls.contains("MenuButtonProxy")) return false;
        if (msg.contains("reserved")) return false;
        if (msg.contains("debug")) return false;
        if (msg.endsWith("_2>")) return false;
        if (msg.contains("world_host")) return false;
        return true;
    }

    /** Essential: флаг NoticeFlagProxy */
    private static boolean isEssentialNoticeFlag(AbstractWidget w) {
        String cls = w.getClass().getSimpleName();
        return cls.contains("NoticeFlagProxy");
    }

    /** Essential: определяем, нужно ли спрятать кнопку */
    private static boolean isEssentialHidden(AbstractWidget w) {
        String msg = w.getMessage().getString();
        String cls = w.getClass().getSimpleName();
        if (!cls.contains("MenuButtonProxy")) return false;
        if (msg.contains("reserved")) return true;
        if (msg.contains("debug")) return true;
        if (msg.endsWith("_2>")) return true;
        if (msg.contains("world_host")) return true;
        return false;
    }

    /** Essential: кнопки переносятся в правый нижний угол, флаги прячутся */
    private void repositionEssentialButtons() {
        // Hidden is tested before button and flag, so a widget lands in at most one list.
        List<AbstractWidget> essentialButtons = new ArrayList<>();
        List<AbstractWidget> essentialFlags = new ArrayList<>();
        List<AbstractWidget> essentialHidden = new ArrayList<>();

        for (var child : this.children()) {
            if (!(child instanceof AbstractWidget w)) continue;
            if (isEssentialHidden(w)) {
                essentialHidden.add(w);
            } else if (isEssentialMenuButton(w)) {
                essentialButtons.add(w);
            } else if (isEssentialNoticeFlag(w)) {
                essentialFlags.add(w);
            }
        }

        // Полностью прячем все скрытые essential кнопки
        for (AbstractWidget eh : essentialHidden) {
            // Hidden widgets are made inactive, moved far off-screen and given zero width, so they
            // neither draw nor sit under the pointer.
            eh.visible = false;
            eh.active = false;
            eh.setX(-9999);
            eh.setY(-9999);
            eh.setWidth(0);
        }

        // Прячем флаги
        for (AbstractWidget flag : essentialFlags) {
            flag.visible = false;
            flag.active = false;
            flag.setX(-9999);
            flag.setY(-9999);
            flag.setWidth(0);
        }

        // With no buttons there is no grid to place; rows would be 0 and the height formula would
        // give -4.
        if (essentialButtons.isEmpty()) return;

        int screenW = this.width;
        int screenH = this.height;

        // Правый нижний угол: компактная сетка кнопок Essential
        int essBtnW = 80;
        int essBtnH = 20;
        int essGap = 4;
        int rightMargin = 4;
        int bottomMargin = 30; // чуть выше нижнего края

        // Раскладываем кнопки в 2 колонки
        int cols = 2;
        // Example with 5 buttons on a 427x240 screen: rows = ceil(5/2) = 3, gridW = 2*80+4 = 164,
        // gridH = 3*20+2*4 = 68, startX = 427-164-4 = 259, startY = 240-68-30 = 142.
        int rows = (int) Math.ceil((double) essentialButtons.size() / cols);
        int gridW = cols * essBtnW + (cols - 1) * essGap;
        int gridH = rows * essBtnH + (rows - 1) * essGap;
        int startX = screenW - gridW - rightMargin;
        int startY = screenH - gridH - bottomMargin;

        // Fills row by row: index 0 goes to column 0, index 1 to column 1, and index 2 starts the
        // next row.
        for (int i = 0; i < essentialButtons.size(); i++) {
            AbstractWidget eb = essentialButtons.get(i);
            int col = i % cols;
            int row = i / cols;
            eb.visible = true;
            eb.active = true;
            eb.setX(startX + col * (essBtnW + essGap));
            eb.setY(startY + row * (essBtnH + essGap));
            eb.setWidth(essBtnW);
        }
    }

    /** Перепозиционировать виджеты под кастомный layout (можно вызывать извне) */
    public void reapplyLayout() {
        // Called on every frame from render and once from ClientScreenHooks after init, so it must
        // give the same result when repeated.
        List<AbstractWidget> allWidgets = new ArrayList<>();
        for (var child : this.children()) {
            if (child instanceof AbstractWidget w) {
                allWidgets.add(w);
            }
        }

        if (allWidgets.isEmpty()) return;

        int screenW = this.width;
        int screenH = this.height;

        // Базовые позиции в долях от размера экрана
        int btnX = (int)(screenW * MenuLayout.BUTTON_X_PERCENT);
        // Truncated to ints; on a 427x240 screen btnX = 12, btnY = 84 and btnW = 128.
        int btnY = (int)(screenH * MenuLayout.BUTTON_Y_PERCENT);
        int btnW = (int)(screenW * MenuLayout.BUTTON_WIDTH_PERCENT);

        // Классифицируем
        List<AbstractWidget> mainButtons = new ArrayList<>();
        List<AbstractWidget> bottomButtons = new ArrayList<>();
        List<AbstractWidget> smallButtons = new ArrayList<>();

        for (var w : allWidgets) {
            // Proxy widgets are skipped because repositionEssentialButtons places or hides them
            // after this method.
            if (isUntouchableWidget(w)) continue;
            if (isEssentialHidden(w)) continue;

            if (isEssentialMenuButton(w)) continue;
            if (isEssentialNoticeFlag(w)) continue;

            String msg = w.getMessage().getString();
            String cls2 = w.getClass().getSimpleName();

            if (msg.startsWith("<essential_")) continue;
            if (msg.contains("Copyright") && msg.contains("Mojang")) {
                w.visible = false;
                continue;
            }
            if (cls2.equals("PlainTextButton") || cls2.equals("StringWidget")) {
                w.visible = false;
                continue;
            }

            // computeIfAbsent stores the width only on first sight; the height is read fresh
            // because this layout never changes it.
            int origW = originalWidths.computeIfAbsent(w, AbstractWidget::getWidth);
            int origH = w.getHeight();

            // Widths are the ones each widget had when first seen after init, so the widths set
            // below do not move a widget into another group on later frames.
            if (origW <= 24 && origH <= 24) {
                // Example: a 20x20 icon goes here, a 98-wide button goes to bottom, and a 200-wide
                // one goes to main; a 20x40 widget fails the height test and, at width 20, goes to
                // bottom.
                smallButtons.add(w);
            } else if (origW <= 100) {
                bottomButtons.add(w);
            } else {
                mainButtons.add(w);
            }
        }

        // 1. Main buttons — обычные, строки по 24px, единая ширина
        for (int i = 0; i < mainButtons.size(); i++) {
            // Main buttons keep their order in children(); each row sits 24 px below the one
            // before it.
            var btn = mainButtons.get(i);
            btn.setX(btnX);
            btn.setY(btnY + i * MenuLayout.BUTTON_SPACING);
            btn.setWidth(btnW);
            btn.visible = true;
            btn.active = true;
        }

        // 2. Bottom buttons — ВНИЗУ под основными, рядом (Options / Quit)
        // Равная ширина: каждая = (btnW - gap) / 2
        int lastMainButtonY = btnY + (mainButtons.size() - 1) * MenuLayout.BUTTON_SPACING;
        int bottomY = lastMainButtonY + MenuLayout.BUTTON_SPACING + MenuLayout.BOTTOM_ROW_SPACING; // 8px отступ от последней основной кнопки
        // The cap keeps the row at least 40 px above the bottom edge. Example: 4 main buttons from
        // y 84 put the last at 156 and the row at 156+24+8 = 188, under the cap of 200 on a
        // 240-high screen.
        if (bottomY > screenH - 40) {
            bottomY = screenH - 40;
        }

        if (bottomButtons.size() >= 2) {
            // With btnW 128 each half is (128-4)/2 = 62 and the right one starts at btnX+66. Only
            // the first two bottom-group widgets are placed; any further ones keep their current
            // position.
            int halfW = (btnW - MenuLayout.BOTTOM_ROW_GAP) / 2; // gap 4px
            // Options — левая
            var optionsBtn = bottomButtons.get(0);
            optionsBtn.setX(btnX);
            optionsBtn.setY(bottomY);
            optionsBtn.setWidth(halfW);
            optionsBtn.visible = true;
            optionsBtn.active = true;

            // Quit — правая
            var quitBtn = bottomButtons.get(1);
            quitBtn.setX(btnX + halfW + MenuLayout.BOTTOM_ROW_GAP);
            quitBtn.setY(bottomY);
            quitBtn.setWidth(halfW);
            quitBtn.visible = true;
            quitBtn.active = true;
        } else if (bottomButtons.size() == 1) {
            // A lone bottom widget takes the full column width.
            var btn = bottomButtons.get(0);
            btn.setX(btnX);
            btn.setY(bottomY);
            btn.setWidth(btnW);
            btn.visible = true;
            btn.active = true;
        }

        // 3. Small icon buttons — левый нижний угол
        if (!smallButtons.isEmpty()) {
            // Icons form one row 24 px above the bottom, 22 px apart from x 2, so 20-wide icons
            // leave a 2 px gap.
            int iconY = screenH - 24;
            int iconX = 2;
            for (int i = 0; i < smallButtons.size(); i++) {
                var sb = smallButtons.get(i);
                sb.visible = true;
                sb.active = true;
                sb.setX(iconX + i * 22);
                sb.setY(iconY);
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // With the flag off the vanilla render runs untouched.
        if (!isCustomMenuEnabled()) {
            super.render(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // Репозиционируем каждый кадр
        reapplyLayout();
        // Layout runs before super.render so widgets draw at their new positions in this same
        // frame; proxy buttons are placed after the general layout, which skips them.
        repositionEssentialButtons();

        // Страховка: обнуляем splash каждый кадр
        nullifyVanillaSplash();

        // 1. НАШ арт
        renderCustomBackground(graphics);

        // 2. Логотип и сплеш
        renderLogo(graphics);
        renderSplash(graphics);

        // 3. Кнопки (супер рендер)
        super.render(graphics, mouseX, mouseY, partialTick);

        // 4. После кнопок: закрываем центральную верхнюю зону нашим артом
        coverMiddleLogo(graphics);

        // 5. Поверх заплатки — снова логотип и сплеш
        renderLogo(graphics);
        renderSplash(graphics);

        // Копирайт Mojang — адаптивная позиция
        String copyright = "Copyright Mojang AB. Do not distribute!";
        int textWidth = font.width(copyright);
        int copyrightX = width - MenuLayout.COPYRIGHT_X_FROM_RIGHT - textWidth;
        int copyrightY = height - MenuLayout.COPYRIGHT_Y_FROM_BOTTOM;
        // Right-aligned 10 px from the edge and kept at x 2 or more on narrow screens.
        if (copyrightX < 2) copyrightX = 2;
        if (copyrightY > height - 10) copyrightY = height - 10;
        // Opaque white in ARGB.
        graphics.drawString(font, copyright, copyrightX, copyrightY, 0xFFFFFFFF);
        // Левый нижний угол — версия игры
        graphics.drawString(font, "Minecraft " + SharedConstants.getCurrentVersion().getName(), 2, height - 10, 0xFFFFFFFF);
    }

    /** Закрывает центральную верхнюю зону экрана нашим артом. */
    private void coverMiddleLogo(GuiGraphics graphics) {
        // A 500x110 patch centred at the top. Example on a 427-wide screen: coverX = 213-250 =
        // -37, so the width becomes 463 and coverX 0.
        int coverW = 500;
        int coverH = 110;
        int coverX = width / 2 - coverW / 2;
        int coverY = 0;
        if (coverX < 0) {
            coverW += coverX; // уменьшаем ширину чтобы не вылезать за экран
            coverX = 0;
        }
        if (coverW <= 0) return;

        // Не покрываем кнопки: ищем самую верхнюю кнопку "Singleplayer" и ограничиваем заплатку
        int topmostButtonY = Integer.MAX_VALUE;
        // Matches the English label or the translated one; only visible widgets with y between 0
        // and 1000 count, so those parked at -9999 are ignored.
        String singleplayer = Component.translatable("menu.singleplayer").getString();
        for (var child : this.children()) {
            if (child instanceof AbstractWidget w && w.visible && w.getY() > 0 && w.getY() < 1000) {
                String msg = w.getMessage().getString();
                if ((msg.equals("Singleplayer") || msg.contains(singleplayer)) && w.getY() < topmostButtonY) {
                    topmostButtonY = w.getY();
                }
            }
        }
        if (topmostButtonY != Integer.MAX_VALUE) {
            // Если заплатка влезает в кнопку — режем по кнопку
            if (coverY + coverH > topmostButtonY - 5) {
                // Example: with the top button at y 84 the patch height becomes 79, ending 5 px
                // above it.
                coverH = Math.max(0, topmostButtonY - 5 - coverY);
            }
        }
        if (coverH <= 0) return;

        // The scissor lets the full-screen art through only inside the patch, so it lines up
        // exactly with the background drawn earlier.
        graphics.enableScissor(coverX, coverY, coverX + coverW, coverY + coverH);
        renderCustomBackground(graphics);
        graphics.disableScissor();
    }

    @Override
    public void renderPanorama(GuiGraphics graphics, float partialTick) {
        // The panorama is skipped when enabled, since renderCustomBackground covers the whole
        // screen.
        if (!isCustomMenuEnabled()) {
            super.renderPanorama(graphics, partialTick);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isCustomMenuEnabled()) {
            super.renderBackground(graphics, mouseX, mouseY, partialTick);
            return;
        }
        // When enabled, any call here draws the art instead of the vanilla background.
        renderCustomBackground(graphics);
    }

    private void renderCustomBackground(GuiGraphics graphics) {
        int screenW = this.width;
        int screenH = this.height;
        // Cover fit: the art fills the screen and the overflow is cropped on one axis. Example:
        // 427x240 has ratio 1.779 > 1.778, so width fills, drawH = (int)(427/1.7778) = 240 and
        // drawY = 0; an 800x600 screen takes the else branch, with drawW = 1066 and drawX = -133.
        float screenAspect = (float) screenW / screenH;

        int drawW, drawH, drawX, drawY;
        if (screenAspect > ART_ASPECT) {
            drawW = screenW;
            drawH = (int) (screenW / ART_ASPECT);
            drawX = 0;
            drawY = (screenH - drawH) / 2;
        } else {
            drawH = screenH;
            drawW = (int) (screenH * ART_ASPECT);
            drawX = (screenW - drawW) / 2;
            drawY = 0;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Texture size is passed as the draw size, so the whole image is stretched to the target
        // rectangle.
        graphics.blit(currentArt, drawX, drawY, 0f, 0f, drawW, drawH, drawW, drawH);

        // Blending is turned off again so later draws do not inherit it.
        RenderSystem.disableBlend();
    }

    private void renderLogo(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // The logo uses fixed pixel coordinates and does not scale with the screen.
        graphics.blit(LOGO, MenuLayout.LOGO_X, MenuLayout.LOGO_Y,
                0f, 0f, MenuLayout.LOGO_WIDTH, MenuLayout.LOGO_HEIGHT,
                MenuLayout.LOGO_WIDTH, MenuLayout.LOGO_HEIGHT);

        RenderSystem.disableBlend();
    }

    private void renderSplash(GuiGraphics graphics) {
        if (currentSplash == null || currentSplash.isEmpty()) return;

        float x = MenuLayout.LOGO_X + MenuLayout.SPLASH_X_OFFSET;
        float y = MenuLayout.LOGO_Y + MenuLayout.SPLASH_Y_OFFSET;

        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Translate, then rotate, then scale, so the text turns and grows around the anchor;
        // drawing at -textWidth/2 centres it on that point horizontally.
        pose.translate(x, y, 0f);
        pose.mulPose(Axis.ZP.rotationDegrees(MenuLayout.SPLASH_ROTATION));

        float scale = MenuLayout.SPLASH_SCALE;
        // sin(ms/200) repeats about every 1257 ms, so the scale swings between 1.35 and 1.65
        // around 1.5.
        float pulse = 1f + 0.1f * (float) Math.sin(System.currentTimeMillis() / 200.0);
        scale *= pulse;
        pose.scale(scale, scale, 1f);

        int textWidth = font.width(currentSplash);
        graphics.drawString(font, currentSplash, -textWidth / 2, 0, MenuLayout.SPLASH_COLOR);

        pose.popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Art and splash rotate only when super.mouseClicked reports the click as handled.
        boolean result = super.mouseClicked(mouseX, mouseY, button);
        if (result && isCustomMenuEnabled()) {
            MenuArtRegistry.rotate();
            currentArt = MenuArtRegistry.getCurrent();
            SplashRegistry.rotate();
            currentSplash = SplashRegistry.getCurrent();
        }
        return result;
    }

    private static boolean isCustomMenuEnabled() {
        try {
            // A config read that throws counts as enabled.
            return Config.ENABLE_CUSTOM_MENU.get();
        } catch (Exception e) {
            return true;
        }
    }
}
