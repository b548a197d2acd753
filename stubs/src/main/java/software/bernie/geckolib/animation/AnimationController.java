// Stand-in for GeckoLib's AnimationController (host): keeps its state handler, triggerable animations and the current RawAnimation.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.event.SoundKeyframeEvent;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    protected int transitionLength;
    protected boolean needsAnimationReload;
    @Nullable
    protected RawAnimation currentRawAnimation;
    @Nullable
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    @Nullable
    protected RawAnimation triggeredAnimation;
    @Nullable
    protected SoundKeyframeHandler<T> soundKeyframeHandler;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public AnimationController<T> setSoundKeyframeHandler(SoundKeyframeHandler<T> soundHandler) {
        this.soundKeyframeHandler = soundHandler;
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        needsAnimationReload = true;
        return true;
    }

    public void setAnimation(@Nullable RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (needsAnimationReload || !rawAnimation.equals(currentRawAnimation)) {
            RawAnimation.Stage first = rawAnimation.getAnimationStages().get(0);
            currentRawAnimation = rawAnimation;
            // Only the first stage is queued here, with length 0 and no keyframes; GeckoLib's
            // loads each stage from the animatable's baked animation file.
            currentAnimation = new AnimationProcessor.QueuedAnimation(
                    new Animation(first.animationName(), 0.0, first.loopType()), first.loopType());
            needsAnimationReload = false;
        }
    }

    public void forceAnimationReset() {
        needsAnimationReload = true;
    }

    public void stop() {
        currentRawAnimation = null;
        currentAnimation = null;
    }

    @Nullable
    public AnimationProcessor.QueuedAnimation getCurrentAnimation() {
        return currentAnimation;
    }

    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        if (triggeredAnimation != null) {
            setAnimation(triggeredAnimation);
            // A trigger lasts one evaluation here, and the state handler takes over on the next;
            // GeckoLib's keeps a triggered animation playing until it finishes.
            triggeredAnimation = null;
            return PlayState.CONTINUE;
        }
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) stop();
        return result;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    @FunctionalInterface
    public interface SoundKeyframeHandler<A extends GeoAnimatable> {
        void handle(SoundKeyframeEvent<A> event);
    }
}
