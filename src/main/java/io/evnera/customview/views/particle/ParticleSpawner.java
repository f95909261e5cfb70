/*
 * Seeds the group with twenty random particles, all scrolling up at velocity 20.
 */
package io.evnera.customview.views.particle;

import android.view.View;

import io.evnera.customview.views.scroll.ScrollingDrawable;
import io.evnera.customview.views.scroll.ScrollingGroup;

public class ParticleSpawner extends ScrollingGroup {
    private final float velocity = 20.0f;

    public ParticleSpawner(View parent) {
        super(parent);

        for (int i = 0; i < 20; i++) {
            // width and height must already be positive here, or createRandom throws.
            Particle p = Particle.createRandom(width, height);
            addLater(p);
            p.start(velocity, ScrollingDrawable.ScrollDirection.TRANSLATE_UP);
        }
    }

}
