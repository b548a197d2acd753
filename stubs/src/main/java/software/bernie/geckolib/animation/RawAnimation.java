// Stand-in for GeckoLib's RawAnimation (host): the ordered stages (animation name and loop type) of an animation request.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        return then(animationName, Animation.LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, Animation.LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, Animation.LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation then(String animationName, Animation.LoopType loopType) {
        animationList.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return animationList;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof RawAnimation other && animationList.equals(other.animationList);
    }

    @Override
    public int hashCode() {
        return animationList.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + animationList;
    }

    /**
     * Holds only a name and loop type; GeckoLib's Stage also carries a wait-tick count, which
     * thenWait sets there.
     */
    public record Stage(String animationName, Animation.LoopType loopType) {
    }
}
