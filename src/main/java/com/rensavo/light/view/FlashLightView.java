/*
 * Renders an audio-driven light show: a centre disc with a radial glow, rays and sparks spawned
 * from the centre. onAudioLevels takes three band flags and magnitudes, keeps smoothed levels,
 * spawns sparks and, in auto-colour mode, picks new colours and starts a glow flash. The ticker
 * Runnable, started by setActive(true) on a main-looper Handler, adds rays every frameDelay ms,
 * and onDraw stretches that delay to 1500 ms when all levels are at or below zero. onDraw advances
 * the angle, draws and prunes rays and sparks, then draws the glow and centre circles.
 * onSizeChanged must run before drawing, because it sets the centre, the radius and the glow
 * shader, and it also sizes MainActivity's static panels.
 */
package com.rensavo.light.view;

import utils.IconResolver;

import particles.FlashRay;
import particles.Spark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.rensavo.light.R;
import com.rensavo.light.activities.MainActivity;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

// Фоновый вид с анимацией вспышки
public class FlashLightView extends View
{

    /**
     * The size is checked before adding up to two sparks, so the list can reach 62.
     */
    private final int maxSparks = 60;
    private final int maxRings = 40;

    private int centerX; // координата X центра
    private int centerY; // координата Y центра

    private int shortSide; // короткая сторона экрана
    private int longSide; // длинная сторона экрана
    private int radius; // радиус экрана / внешнего кольца
    /**
     * Passed to every new Spark. It becomes true only when highLevel is at least 300 and there are
     * at least 55 sparks, and onDraw resets it to false once all levels are idle.
     */
    private boolean dense;

    private final Paint centerPaint; // кисть центрального круга
    private final Paint glowPaint; // кисть сияния внутри
    private final Paint outerGlowPaint; // кисть внешнего сияния

    /**
     * Filled by onAudioLevels: lowLevel takes midFrequency, midLevel takes lowFrequency and
     * highLevel takes highFrequency, each gated by a different id argument, and each decays toward
     * zero when its id is Color.BLACK.
     */
    private int highLevel; // высокая частота
    private int lowLevel; // низкая частота
    private int midLevel; // средняя частота

    /**
     * Copy-on-write lists let drawRays and drawSparks remove entries while iterating, since the
     * iterator walks a snapshot, and they let the ticker and onAudioLevels add entries during a
     * draw.
     */
    private final CopyOnWriteArrayList<FlashRay> rays; // массив лучей
    private final CopyOnWriteArrayList<Spark> sparks; // массив долек

    private int frameDelay = 300; // задержка кадров
    /**
     * 255 while the gating band is active and 0 otherwise; it is passed to every ray's draw call.
     */
    private int ringAlpha; // прозрачность наружного кольца
    private float glowRatio = 1.7f; // отношение радиуса сияния к радиусу наружного кольца
    Handler handler = new Handler(Looper.getMainLooper());
    private int ringWidth = 40; // ширина кольца
    private int rayWidth = 50; // ширина луча
    public float angle; // угол поворота лучей и кольца по часовой стрелке

    private int flashAlpha;
    /**
     * The high colour from before the last automatic change; the outer glow gradient starts from
     * it, so the old colour fades out as the new one fades in.
     */
    private int previousColor;
    private boolean autoColor; // авто цвет

    private int highColor = COLOR_HIGH_DEFAULT; // цвет высоких нот
    private int lowColor = COLOR_LOW_DEFAULT; // цвет низких нот
    private int midColor = COLOR_MID_DEFAULT; // цвет средних нот
    private final int[] palette; // массив цветов
    /**
     * The flash state below is set when a flash starts in onAudioLevels and is eased and cleared
     * in onDraw.
     */
    private int innerGlowAlpha;
    private int outerGlowAlpha;
    private boolean flashing;

    private static final int COLOR_HIGH_DEFAULT = 0xfffc078e;
    private static final int COLOR_MID_DEFAULT = Color.WHITE;
    private static final int COLOR_LOW_DEFAULT = 0xff6e5689;
    private static final int COLOR_LOW_FLASH = 0xff25083a;



    public FlashLightView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // Auto colour picks random entries from this array; an empty array would make
        // Random.nextInt throw.
        palette = getResources().getIntArray(R.array.flash_palette);

        centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(COLOR_LOW_FLASH);

        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);

        outerGlowPaint = new Paint();
        outerGlowPaint.setAntiAlias(true);

        sparks = new CopyOnWriteArrayList<>();
        rays = new CopyOnWriteArrayList<>();

    }

    private void updateGlowShader()
    {
        // For example, a radius of 540 gives 540 / 1.7 ≈ 317.6. The floor of 1 is needed because
        // RadialGradient rejects a radius of zero or less, which is the case before layout.
        float glowRadius = radius / glowRatio;
        if(glowRadius <= 0)
        {
            glowRadius = 1;
        }
        // создаём градиентный шейдер для сияния внутри
        RadialGradient gradient = new RadialGradient(
                getWidth() / 2f,
                getHeight() / 2f,
                glowRadius,
                highColor,
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP);
        // The shader is rebuilt whenever the colour or size changes; onDraw changes only the paint
        // alpha.
        glowPaint.setShader(gradient); // применяем шейдер к кисти
    }

    private void updateOuterGlowShader()
    {
        // Uses the same radius as the inner glow, but the gradient starts from previousColor. It
        // is rebuilt only when a flash starts.
        float glowRadius = radius / glowRatio;
        if(glowRadius <= 0)
        {
            glowRadius = 1;
        }
        // создаём градиентный шейдер для внешнего сияния
        RadialGradient gradient = new RadialGradient(
                getWidth() / 2f,
                getHeight() / 2f,
                glowRadius,
                previousColor,
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP);
        outerGlowPaint.setShader(gradient); // применяем шейдер к кисти
    }

    public void drawRays(Canvas canvas)
    {
        // перебираем все лучи
        for (final FlashRay ray : rays)
        {
            // Rays advance with the short side, but they are pruned against the long side, so they
            // can cross the whole screen before removal.
            ray.update(shortSide);
            ray.draw(canvas, ringAlpha, centerX, centerY);

            // удаляем лучи вышедшие за пределы радиуса
            if (ray.isFinished(longSide))
            {
                rays.remove(ray);
            }
        }
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        // At +0.5 per frame, going from 1 back to 360 takes 718 frames; the ticker reads angle to
        // place coloured rays.
        if(angle >= 360)
        {
            angle = 1;
        }else {
            angle += 0.5;
        }

        drawRays(canvas);
        drawSparks(canvas);

        // рисуем сияние, если идёт вспышка
        if(flashing)
        {
            // Eases toward 255 by a fifth of the remaining gap, using integer division: 0, 51, 91,
            // 123 and so on, reaching 250 on the 20th flashing frame. The check below uses 250
            // rather than 255 because the step becomes 0 once the gap is under 5.
            final int delta = 255 - innerGlowAlpha;
            innerGlowAlpha += delta / 5;
            glowPaint.setAlpha(innerGlowAlpha);

            // Fades from 255 by a fifth each frame: 204, 164 and so on. Integer division truncates
            // toward zero, so it stalls at 4, and the reset below sets it to 0.
            final int outerDelta = 0 - outerGlowAlpha;
            outerGlowAlpha += outerDelta / 5;
            outerGlowPaint.setAlpha(outerGlowAlpha);
            // The outer glow is drawn first, so the inner glow with the new colour covers it.
            canvas.drawCircle(centerX, centerY, radius / glowRatio, outerGlowPaint);
            canvas.drawCircle(centerX, centerY, radius / glowRatio, glowPaint);

            if(innerGlowAlpha >= 250)
            {
                flashing = false;
                outerGlowAlpha = 0;
                innerGlowAlpha = 255;
            }
        } else {
            canvas.drawCircle(centerX, centerY, radius / glowRatio, glowPaint);
        }
        // The disc is drawn last, on top of the glows, at radius / 2.8, for example 540 / 2.8 ≈
        // 193.
        canvas.drawCircle(centerX, centerY, radius / 2.8f, centerPaint);

        // если нет данных для анимации, увеличиваем паузу
        if(lowLevel <= 0 && highLevel <= 0 && midLevel <= 0)
        {
            frameDelay = 1500;
            dense = false;
        }else
        {
            frameDelay = 300;
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;

        // Portrait: width is the short side. In landscape the roles swap, and the panel widths are
        // set instead of their heights.
        if(h > w){ // определяем короткая сторона экрана или широкая
            shortSide = w;
            longSide = h;
            radius = getMeasuredWidth() / 2;
            // Width 1080 gives a radius of 540, panels of 216 and a square centre view of 300. The
            // static MainActivity views must be assigned before this view is laid out, or this
            // line throws.
            MainActivity.startPanel.getLayoutParams().height = (int)(radius / 2.5);
            MainActivity.endPanel.getLayoutParams().height = (int)(radius / 2.5);
            MainActivity.centerView.getLayoutParams().height = (int)(radius / 1.8f);
            MainActivity.centerView.getLayoutParams().width = (int)(radius / 1.8f);
        } else {
            shortSide = h;
            longSide = w;
            radius = getMeasuredHeight() / 2;
            MainActivity.startPanel.getLayoutParams().width = (int)(radius / 2.5);
            MainActivity.endPanel.getLayoutParams().width = (int)(radius / 2.5);
            MainActivity.centerView.getLayoutParams().height = (int)(radius / 1.8f);
            MainActivity.centerView.getLayoutParams().width = (int)(radius / 1.8f);
        }

        // The fallback comes after the panels were sized, so they keep the unadjusted value.
        if(radius <= 0)
        {
            radius = 400;
        }

        // Only the inner glow is rebuilt here; the outer gradient keeps its old centre until the
        // next flash.
        updateGlowShader();
    }

    public void drawSparks(final Canvas canvas)
    {
        for (final Spark spark : sparks)
        {
            spark.update(radius);
            spark.draw(canvas, centerX, centerY);

            // удаление долек за пределами экрана
            if (spark.isOutOfBounds(getWidth(), getHeight()))
            {
                sparks.remove(spark);
            }
        }
    }

    // отрисовка анимации / цветной ритм
    public void onAudioLevels(int			highFrequencyId,
                              int			midFrequencyId,
                              int			lowFrequencyId,
                              int           highFrequency,
                              int			lowFrequency,
                              int			midFrequency,
                              final int     FFTFrequency,
                              final boolean status)
    {
        // отрисовка низкочастотных долек
        if (midFrequencyId != Color.BLACK) {
            // Each of the three blocks follows the same pattern: when its id is not Color.BLACK,
            // the level takes the raw magnitude and sparks are added; otherwise the level decays.
            lowLevel = midFrequency;
            final int sparkCount = sparks.size();
            if(sparkCount <= maxSparks){
                sparks.add(new Spark(centerX, centerY, radius, lowColor, dense));
                sparks.add(new Spark(centerX, centerY, radius, lowColor, dense));
            }
        } else {
            final int delta = 0 - lowLevel;
            // The compound assignment casts the double back to int: 1000 becomes 600, then 360,
            // falling by 40% per call.
            lowLevel += delta * 0.4;
        }

        if (highFrequencyId != Color.BLACK) {
            midLevel = lowFrequency;
            flashAlpha += (255 - flashAlpha) / 2f;

            final int sparkCount = sparks.size();
            if(sparkCount <= maxSparks) {
                sparks.add(new Spark(centerX, centerY, radius, midColor, dense));
            }
        } else {
            int delta = 0 - midLevel;
            // Decays by a fifth each call, truncated: 1000 becomes 800, then 640.
            midLevel += delta / 5f;
            flashAlpha += (0 - flashAlpha) / 2f;
        }

        if (lowFrequencyId != Color.BLACK) {
            highLevel = highFrequency;
            ringAlpha = 255; // непрозрачное кольцо
            if(highLevel >= 300)
            {
                // Recomputed only on loud calls, so dense keeps its last value otherwise.
                dense = (sparks.size() >= 55);
            }

            // Each block checks the size separately. Starting from 57 sparks, one call can add 2,
            // then 1, then 3, reaching 63.
            final int sparkCount = sparks.size();
            if(sparkCount <= maxSparks){
                sparks.add(new Spark(centerX, centerY, radius, highColor, dense));
                if(highLevel >= 70) {
                    sparks.add(new Spark(centerX,
                            centerY,
                            radius,
                            highColor, dense));
                    sparks.add(new Spark(centerX,
                            centerY,
                            radius,
                            highColor, dense));
                }
            }
        } else {
            int delta = 0 - highLevel;
            highLevel += delta / 5f;
            ringAlpha = 0; // прозрачность кольца 0
        }

        if(autoColor)
        {
            // A flash starts only when the high band is active in this call, highLevel is at least
            // 300 and no flash is running, so flashes never overlap.
            if(highLevel >= 300 && lowFrequencyId != Color.BLACK && !flashing)
            {
                previousColor = highColor;
                int color = palette[new Random().nextInt(palette.length)];
                // A random pick equal to the excluded resource colour is replaced by the fallback
                // colour, not re-drawn.
                int excludedColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.flash_excluded);
                if(color != excludedColor)
                {
                    highColor = color;
                }else
                {
                    int fallbackColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.flash_fallback);
                    highColor = fallbackColor;
                }
                flashing = true;
                // These starting points are what onDraw eases from: the inner glow goes up from 0
                // and the outer glow goes down from 255.
                innerGlowAlpha = 0;
                outerGlowAlpha = 255;
                updateGlowShader();
                updateOuterGlowShader();
            }

            // These thresholds see either this call's raw magnitude or a decayed value, whichever
            // branch ran above.
            if(lowLevel >= 1500)
            {
                lowColor = palette[new Random().nextInt(palette.length)];
            }

            if(midLevel >= 3500)
            {
                midColor = palette[new Random().nextInt(palette.length)];
            }
        }

    }

    public void applyTheme()
    {
        // Copies the theme from IconResolver's static fields. The outer glow shader is not rebuilt
        // here.
        highColor = IconResolver.highColor;
        lowColor = IconResolver.lowColor;
        midColor = IconResolver.midColor;
        updateGlowShader();
        autoColor = IconResolver.autoColor;
    }

    // Запуск Рендера
    public void setActive(boolean active)
    {
        if (!active) {
            // Stopping clears all particles and drops the pending ticker, so nothing more is added
            // until the next setActive(true).
            rays.clear();
            sparks.clear();
            handler.removeCallbacks(ticker);
        } else {
            // Анимация лучей вспышки
            handler.postDelayed(ticker, frameDelay);
        }

    }

    // Вспышка в центре вида
    Runnable ticker = new Runnable()
    {
        @Override
        public void run() {
            // The size is checked before up to five rays are added, so the list can reach 45.
            final int rayCount = rays.size();
            if(rayCount <= 40)
            {
                // midLevel 1500 gives 1500 * 360 / 5000 = 108, which is at least 70, so a
                // mid-colour ray with 198 as its fifth argument is added. For lowLevel, 2 gives 0
                // and adds nothing, while 10 gives 3.
                int midLength = (midLevel * 360) / 5000;
                int lowLength = (lowLevel * 360) / 1000;
                if (midLength >= 70) {
                    rays.add(new FlashRay(
                            centerX, midColor, radius, (int)angle * 45, 90 + midLength, 3));
                }
                else if(lowLength >= 1)
                {
                    rays.add(new FlashRay(
                            centerX, lowColor, radius, (int)angle, 45 + lowLength, 2));
                }

                int backColor = 0xff25083a;
                // Two background rays half a turn apart: with rayWidth 50, their angle arguments
                // are -25 and -205.
                rays.add(new FlashRay(
                        centerX, backColor, radius, -(rayWidth / 2), rayWidth, 0));
                rays.add(new FlashRay(
                        centerX, backColor, radius, -((rayWidth / 2) + 180), rayWidth, 0));
                // When highLevel is at least 70, the paired rays use highColor with a last
                // argument of 1; otherwise they use a translucent fixed colour with a last
                // argument of 0.
                if(highLevel >= 70) {
                    rays.add(new FlashRay(
                            centerX, highColor, radius, -(ringWidth / 2), ringWidth, 1));
                    rays.add(new FlashRay(
                            centerX, highColor, radius, -((ringWidth / 2) + 180), ringWidth, 1));
                } else {
                    backColor = 0x20ffffff;
                    rays.add(new FlashRay(
                            centerX, backColor, radius, -(ringWidth / 2), ringWidth, 0));
                    rays.add(new FlashRay(
                            centerX, backColor, radius, -((ringWidth / 2) + 180), ringWidth, 0));
                }
            }
            // The ticker always reposts itself, reading frameDelay afresh, so only removeCallbacks
            // in setActive(false) stops it.
            handler.postDelayed(this, frameDelay);
        }
    };
}
