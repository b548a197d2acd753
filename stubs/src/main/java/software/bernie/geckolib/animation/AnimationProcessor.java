// Stand-in for GeckoLib's AnimationProcessor (host): the queued-animation entry a controller reports as current.
package software.bernie.geckolib.animation;

public class AnimationProcessor {
    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }
}
