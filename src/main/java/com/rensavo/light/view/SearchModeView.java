/*
 * Draws a listening animation: ripples every 800 ms, sparks whose rate follows LevelReader's
 * level, a glow, a centre disc and a progress arc whose sweep is sweepValue measured against
 * LevelReader.CAPTURE_MS. The first onDraw while active starts both spawner Runnables, and while
 * inactive each onDraw clears the particles, removes the callbacks and resets the state.
 * onDetachedFromWindow also removes the callbacks. onSizeChanged sets the centre, radius, stroke
 * width and arc bounds, and must run before drawing.
 */
package com.rensavo.light.view;

import utils.IconResolver;
import helpers.LevelReader;

import particles.Ripple;
import particles.Spark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

// Фоновый вид с анимацией вспышки
public class SearchModeView extends View
{

    private int centerX; // координата X центра
    private int centerY; // координата Y центра
    private int shortSide; // короткая сторона экрана
    private int longSide; // длинная сторона экрана
    public float radius; // радиус экрана / внешнего кольца
    private float level;

    private boolean started;

    private final Paint centerPaint; // кисть центрального круга
    private final Paint glowPaint; // кисть сияния внутри

    private final CopyOnWriteArrayList<Ripple> ripples;
    private final CopyOnWriteArrayList<Spark> pulses;
    private double angle; // угол поворота дуги по часовой стрелке

    private int ringColor = 0xff6e5689;
    private int glowColor = 0xfffc078e; // цвет высоких нот
    private boolean active;

    /**
     * The size is checked before one ripple is added, so up to 6 can exist.
     */
    private int maxRipples = 5;

    public SearchModeView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(0xff25083a);

        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        ripples = new CopyOnWriteArrayList<>();
        pulses = new CopyOnWriteArrayList<>();
        // The no-argument Handler binds to the Looper of the thread that constructs the view.
        rippleHandler = new Handler();
        pulseHandler = new Handler();
    }

    private void updateGlowShader()
    {
        float glowRadius = radius / 1.7f;
        if(glowRadius <= 0)
        {
            glowRadius = 1;
        }
        // создаём градиентный шейдер для сияния внутри
        RadialGradient gradient = new RadialGradient(
                getWidth() / 2f,
                getHeight() / 2f,
                glowRadius,
                glowColor,
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP);
        glowPaint.setShader(gradient); // применяем шейдер к кисти
    }
    public void drawRipples(Canvas canvas)
    {
        // перебираем все волны
        for (final Ripple ripple : ripples)
        {
            ripple.update();
            ripple.draw(canvas);

            // удаляем завершённые волны
            if (ripple.isFinished())
            {
                ripples.remove(ripple);
            }
        }
    }

    Handler rippleHandler;
    private Handler pulseHandler;
    @Override
    public void onDraw(final Canvas canvas)
    {
        // At +5 per frame, the arc rotates once about every 72 frames.
        if(angle >= 360)
        {
            angle = 5;
        }else {
            angle += 5;
        }

        if(active && canvas != null) {
            // rippleSpawner.run sets started itself, so the direct calls spawn at once and then
            // reschedule, and later frames skip this block.
            if(!started) {
                rippleSpawner.run();
                pulseSpawner.run();
            }
        } else
        {
            // This reset runs on every frame while inactive, so angle stays at 0 until the view is
            // activated.
            ripples.clear();
            pulses.clear();
            rippleHandler.removeCallbacks(rippleSpawner);
            pulseHandler.removeCallbacks(pulseSpawner);
            started = false;
            ringCount = 0;
            angle = 0;
        }

        if(canvas != null) {
            drawPulses(canvas);
            drawRipples(canvas);

            canvas.drawCircle(centerX, centerY, radius / 1.7f, glowPaint);
            canvas.drawCircle(centerX, centerY, radius / 2.8f, centerPaint);
            // Canvas angles start at 3 o'clock, so angle - 90 starts at 12 o'clock. A sweepValue
            // of half of CAPTURE_MS draws 180 degrees.
            canvas.drawArc(arcBounds, (float) (angle - 90), (float) ((sweepValue * 360) / LevelReader.CAPTURE_MS), false, strokePaint);

        }
    }

    private double sweepValue = 0;

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;

        if(h > w){ // определяем короткая сторона экрана или широкая
            shortSide = w;
            longSide = h;
            radius = getMeasuredWidth() / 2f;
        } else {
            shortSide = h;
            longSide = w;
            radius = getMeasuredHeight() / 2f;
        }

        // A radius of 540 gives a stroke of 6 and an arc radius of about 171.4, inside the centre
        // disc (≈193), so the arc is drawn over it.
        strokePaint.setStrokeWidth(radius / 90);
        float r = radius / 3.15f; // Радиус окружности
        arcBounds.set(centerX - r, centerY - r, centerX + r, centerY + r);

        // The fallback comes after the stroke and arc bounds were set, so they keep the unadjusted
        // value.
        if(radius <= 0)
        {
            radius = 400;
        }

        updateGlowShader();
    }

    Runnable rippleSpawner = new Runnable() {
        @Override
        public void run() {
            started = true;
            final int rippleCount = ripples.size();
            if(rippleCount <= maxRipples)
            {
                ripples.add(new Ripple(centerX, centerY, ringColor, radius, 0, 360));
            }
            // Reposts itself every 800 ms until a removeCallbacks call in onDraw or
            // onDetachedFromWindow.
            rippleHandler.postDelayed(this, 800);
        }
    };

    // The view is gone, so no onDraw() will stop the spawners.
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Clearing started makes the next active onDraw restart both spawners.
        rippleHandler.removeCallbacks(rippleSpawner);
        pulseHandler.removeCallbacks(pulseSpawner);
        started = false;
    }

    public void setSweep(double sweep)
    {
        // No redraw is requested here; the new sweep appears on the next draw.
        sweepValue = sweep;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void applyTheme()
    {
        // The same colour is used for the arc stroke, the glow and the pulses that pulseSpawner
        // adds.
        glowColor = IconResolver.getHighColor(getContext());
        strokePaint.setColor(glowColor);
        updateGlowShader();
    }

    private int ringCount = 0;

    Runnable pulseSpawner = new Runnable() {
        @Override
        public void run() {
            level = (float) LevelReader.from(getContext()).level;
            // For level 0.5, loudness is 5, ringCount is 40 and tick is 300 ms. tick hits its 80 ms
            // floor at a loudness of about 6.57.
            float loudness = level * 10;
            ringCount = (int)(loudness * 8);
            // The cap applies from a loudness of 6.375, where (int)(6.375 * 8) = 51.
            if(ringCount > 50)
            {
                ringCount = 50;
            }
            int tick = (int)(1000 - 140 * loudness);

            if(tick < 80)
            {
                tick = 80;
            }
            // Below a loudness of 3.5 nothing is added, so a quiet level adds nothing even when
            // the list is empty.
            if(pulses.size() <= ringCount)
            {
                if(loudness >= 3.5)
                {
                    pulses.add(new Spark(centerX, centerY, radius, glowColor, false));
                    pulses.add(new Spark(centerX, centerY, radius, ringColor, false));
                    // From 8.5 up, each tick adds a third, white spark.
                    if(loudness >= 8.5)
                        pulses.add(new Spark(centerX, centerY, radius, Color.WHITE, false));
                }
            }
            // Louder input shortens the tick, so sparks are added more often.
            pulseHandler.postDelayed(this, tick);
        }
    };

    public void drawPulses(final Canvas canvas)
    {
        for (final Spark spark : pulses)
        {
            spark.update(radius);
            spark.draw(canvas, centerX, centerY);

            // удаление долек за пределами экрана
            if (spark.isOutOfBounds(getWidth(), getHeight()))
            {
                // Removal inside the loop works because the copy-on-write iterator walks a
                // snapshot.
                pulses.remove(spark);
            }
        }
    }

    private Paint strokePaint;
    private RectF arcBounds = new RectF();

}
