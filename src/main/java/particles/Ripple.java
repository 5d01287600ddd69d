/*
 * Animates a ring arc over a fixed 60 steps. Each update call advances one step, and draw derives
 * the radius and alpha linearly from that step.
 */
package particles;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A thin ring that spreads from the centre disk to the outer radius, fading out on the way.
 */
public class Ripple {

    /**
     * The number of update calls a ripple lasts.
     */
    private static final int STEPS = 60;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int cx;
    private final int cy;
    private final float startRadius;
    private final float endRadius;
    private final int startAngle;
    private final int sweep;
    private int step;

    public Ripple(int cx, int cy, int color, float radius, int startAngle, int sweep) {
        this.cx = cx;
        this.cy = cy;
        this.startAngle = startAngle;
        this.sweep = sweep;
        // The ripple starts at the edge of the centre disk, which is radius / 2.8.
        startRadius = radius / 2.8f;
        endRadius = radius;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // For example, a radius of 450 gives a stroke of 5; any radius below 180 keeps the 2-pixel
        // minimum.
        paint.setStrokeWidth(Math.max(2f, radius / 90));
    }

    public void update() {
        step++;
    }

    public void draw(Canvas canvas) {
        // For example, with radius 280 the ring goes from 100 to 280, so at step 30 it is 100 +
        // 180 * 30 / 60 = 190.
        float r = startRadius + (endRadius - startRadius) * step / STEPS;
        // The alpha uses integer division: step 30 gives 127, and step 60 gives 0.
        paint.setAlpha(255 * (STEPS - step) / STEPS);
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(bounds, startAngle, sweep, false, paint);
    }

    public boolean isFinished() {
        return step >= STEPS;
    }
}
