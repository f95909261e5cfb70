/*
 * Chooses an easing subclass from a formula type and an easing type. The constructor resolves the
 * class by reflection once, and generate builds new instances from it. Each generated instance
 * registers itself and schedules its callbacks, as every AnimationProgress does.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class EasingAnimationProgressGenerator {

    /**
     * Stays null when the class lookup fails. generate checks for this.
     */
    private Constructor constructor = null;

    public EasingAnimationProgressGenerator(FormulaType formulaType, EasingType easingType) {
        // Example: Cubic with InOut gives CubicEasingInOutAnimationProgress. The easing name comes
        // from the enum's default toString, which is its constant name.
        String classNameRaw = formulaType.name() + "Easing" + easingType + "AnimationProgress";
        try {
            // Only classes in this same package are looked up.
            Class<?> clazz = Class.forName(getClass().getPackage().getName() + "." + classNameRaw);
            // The target class needs a public constructor with exactly these five parameter types.
            // Otherwise NoSuchMethodException leaves constructor null.
            constructor = clazz.getConstructor(long.class, long.class, float.class, boolean.class, OnAnimationStartEndListener.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no matching class was found or when construction fails. Callers must check
     * the result.
     */
    public AnimationProgress generate(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        AnimationProgress animationProgress = null;

        if (constructor == null) {
            return null;
        } else {
            try {
                // newInstance runs the AnimationProgress constructor, which registers the instance
                // and may fire onAnimationStart immediately.
                animationProgress = (AnimationProgress) constructor.newInstance(startTime, endTime, accent, reverse, onAnimationStartEndListener);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
                System.out.println(e.getCause().toString());
            }
        }
        return animationProgress;
    }

    /**
     * Combined with FormulaType to form the class name.
     */
    public enum EasingType {
        In,
        Out,
        InOut,
    }

    public enum FormulaType {
        Linear,
        Quadratic,
        Sinusoidal,
        Exponential,
        Circular,
        Cubic,
        Quartic,
        Quintic,
        Elastic,
    }
}
