package particles;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * An arc of a ring that grows out from the centre disk and fades as it goes. Kind 0 is a
 * background band, 1 the ring of the high band (drawn with the ring's alpha), 2 a ray of the low
 * band and 3 a ray of the mid band.
 */
public class FlashRay {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int startAngle;
    private final int sweep;
    private final int kind;
    private final int startRadius;
    private float distance;

    public FlashRay(int centerX, int color, int radius, int startAngle, int sweep, int kind) {
        this.startAngle = startAngle;
        this.sweep = sweep;
        this.kind = kind;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        startRadius = (int) (radius / 2.8f);
        distance = startRadius;
    }

    public void update(int shortSide) {
        distance += Math.max(1, shortSide / 60);
    }

    public void draw(Canvas canvas, int alpha, int cx, int cy) {
        // The stroke widens as the arc moves out, so that it keeps its share of the circle.
        paint.setStrokeWidth(distance / 6);
        int fade = (int) (255 * startRadius / Math.max(distance, 1f));
        paint.setAlpha(kind == 1 ? Math.min(alpha, fade) : fade);
        bounds.set(cx - distance, cy - distance, cx + distance, cy + distance);
        canvas.drawArc(bounds, startAngle, sweep, false, paint);
    }

    public boolean isFinished(int longSide) {
        return distance > longSide;
    }
}
