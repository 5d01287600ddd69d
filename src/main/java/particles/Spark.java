package particles;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * A dot that flies out from the edge of the centre disk in a random direction, speeding up as it
 * goes, until it leaves the view.
 */
public class Spark {

    private static final Random random = new Random();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final double direction = random.nextDouble() * 2 * Math.PI;
    private final float size;
    private float distance;
    private float speed;
    private float x;
    private float y;

    public Spark(int cx, int cy, float radius, int color, boolean dense) {
        paint.setColor(color);
        // Dense sparks are smaller, so that many of them still read as single dots.
        size = Math.max(2f, radius / (dense ? 80f : 45f));
        distance = radius / 2.8f;
        speed = radius * (0.01f + random.nextFloat() * 0.03f);
        x = cx;
        y = cy;
    }

    public void update(float radius) {
        distance += speed;
        speed *= 1.08f;
    }

    public void draw(Canvas canvas, int cx, int cy) {
        x = cx + (float) Math.cos(direction) * distance;
        y = cy + (float) Math.sin(direction) * distance;
        canvas.drawCircle(x, y, size, paint);
    }

    public boolean isOutOfBounds(int w, int h) {
        return x < -size || y < -size || x > w + size || y > h + size;
    }
}
