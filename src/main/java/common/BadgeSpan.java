package common;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the text it covers on a rounded badge: a round rectangle in the badge colour, with the
 * text in its own colour and size on it. Radius, padding and text size are in dp.
 */
public class BadgeSpan extends ReplacementSpan {

    private final int badgeColor;
    private final int badgeTextColor;
    private final float radius;
    private final float padding;
    private final float textSize;

    public BadgeSpan(int badgeColor, int badgeTextColor, float badgeRadiusDp, int badgePaddingDp,
                     float badgeTextSizeDp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        this.badgeColor = badgeColor;
        this.badgeTextColor = badgeTextColor;
        radius = badgeRadiusDp * density;
        padding = badgePaddingDp * density;
        textSize = badgeTextSizeDp * density;
    }

    private Paint badgePaint(Paint paint) {
        Paint badge = new Paint(paint);
        badge.setTextSize(textSize);
        return badge;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint badge = badgePaint(paint);
        if (fm != null) {
            // The line grows to the badge's text.
            badge.getFontMetricsInt(fm);
        }
        return Math.round(badge.measureText(text, start, end) + 2 * padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Paint badge = badgePaint(paint);
        RectF rect = new RectF(x, top, x + badge.measureText(text, start, end) + 2 * padding, bottom);
        badge.setColor(badgeColor);
        canvas.drawRoundRect(rect, radius, radius, badge);
        badge.setColor(badgeTextColor);
        canvas.drawText(text, start, end, x + padding, y, badge);
    }
}
