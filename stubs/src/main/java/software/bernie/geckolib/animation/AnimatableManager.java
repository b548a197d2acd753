// Stand-in for GeckoLib's AnimatableManager (host): an animatable's registered controllers, evaluated on demand.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> animationControllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        for (AnimationController<? extends GeoAnimatable> controller : registrar.controllers()) {
            animationControllers.put(controller.getName(), (AnimationController<T>) controller);
        }
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return animationControllers;
    }

    public void tryTriggerAnimation(String controllerName, String animName) {
        // A null controller name finds no controller here; GeckoLib's then offers the trigger to
        // each controller in turn until one takes it.
        AnimationController<T> controller = animationControllers.get(controllerName);
        if (controller != null) controller.tryTriggerAnimation(animName);
    }

    public void animate(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        for (AnimationController<T> controller : animationControllers.values()) {
            controller.process(new AnimationState<>(animatable, limbSwing, limbSwingAmount, partialTick, isMoving));
        }
    }

    public static final class ControllerRegistrar {
        private final List<AnimationController<? extends GeoAnimatable>> controllers;

        public ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
            this.controllers = controllers;
        }

        public List<AnimationController<? extends GeoAnimatable>> controllers() {
            return controllers;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            this.controllers.addAll(List.of(controllers));
            return this;
        }

        public ControllerRegistrar remove(String name) {
            controllers.removeIf(controller -> controller.getName().equals(name));
            return this;
        }
    }
}
