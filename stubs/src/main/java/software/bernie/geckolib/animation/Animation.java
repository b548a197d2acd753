// Stand-in for GeckoLib's Animation (host): an animation's name, length and loop type (no keyframes are loaded).
package software.bernie.geckolib.animation;

public record Animation(String name, double length, Animation.LoopType loopType) {
    public enum LoopType {
        DEFAULT,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }
}
