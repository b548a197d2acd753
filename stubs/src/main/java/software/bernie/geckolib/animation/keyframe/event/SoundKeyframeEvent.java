// Stand-in for GeckoLib's SoundKeyframeEvent (host): a sound keyframe reached by a controller (never fired: no keyframes are loaded).
package software.bernie.geckolib.animation.keyframe.event;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;

public class SoundKeyframeEvent<T extends GeoAnimatable> {
    private final T animatable;
    private final AnimationController<T> controller;

    public SoundKeyframeEvent(T animatable, AnimationController<T> controller) {
        this.animatable = animatable;
        this.controller = controller;
    }

    public T getAnimatable() {
        return animatable;
    }

    public AnimationController<T> getController() {
        return controller;
    }
}
