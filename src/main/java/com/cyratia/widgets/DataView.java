/*
 * A View that paints one data field itself in onDraw. It first lays out the label, then either
 * scales the value and unit text to fit the remaining box or hands that box to drawCompass. All
 * sizes follow from the padded view size, so the same field works at any layout size. One Paint is
 * reused for every piece, so each step sets its own size, colour, typeface and alignment before
 * drawing.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * One data field: label on top, value in the middle (as large as fits), unit right of the value.
 * With hideLabel the label takes no row of its own: it is drawn small in the top left corner and the
 * value gets the whole height. In compassMode the value is a strip of scale characters shifted by
 * compassOffset (a fraction of one character) under a fixed centre mark.
 */
public class DataView extends View {

    public String label = "";
    public String value = "";
    public String unit = null;
    public boolean hideLabel = false;
    public boolean compassMode = false;
    public double compassOffset = 0.0;
    public float labelScale = 1.0f;
    public float valueScale = 1.0f;
    public int labelColor = 0xFFC8C8C8;
    public int valueColor = Color.WHITE;
    public int unitColor = 0xFFC8C8C8;
    public Typeface typeface = null;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DataView(Context context) {
        super(context);
    }

    public DataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A view with no room left after padding draws nothing, which also keeps the sizes below
        // from going negative.
        if (width <= 0 || height <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // Example: a 300 by 100 content box gives a margin of 0.04 * 100 + 2 = 6 px.
        float margin = 0.04f * Math.min(width, height) + 2;
        // label
        float labelSize = Math.min(0.2f * height, 0.09f * width + 8) * labelScale * (hideLabel ? 0.8f : 1.0f);
        float valueTop = top;
        paint.setTypeface(Typeface.DEFAULT);
        // A null or empty label draws nothing and leaves valueTop at the top, so the value gets
        // the full height as with hideLabel.
        if (label != null && !label.equals("")) {
            paint.setTextSize(labelSize);
            paint.setColor(labelColor);
            paint.setTextAlign(Paint.Align.LEFT);
            // ascent is negative, so subtracting it puts the baseline one ascent below the top
            // margin and the label's tops touch the margin.
            canvas.drawText(label, left + margin, top + margin - paint.ascent(), paint);
            if (!hideLabel) {
                // The value row starts one label line height (descent minus ascent) below the
                // margin.
                valueTop = top + margin + paint.descent() - paint.ascent();
            }
        }
        float valueHeight = top + height - valueTop;
        String text = value != null ? value : "";
        if (compassMode) {
            drawCompass(canvas, text, left, valueTop, width, valueHeight);
            return;
        }
        // unit, at a third of the value size
        paint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT_BOLD);
        float valueSize = 0.62f * valueHeight * valueScale;
        float unitWidth = 0;
        if (unit != null && !unit.equals("")) {
            paint.setTextSize(valueSize / 3);
            unitWidth = paint.measureText(" " + unit);
        }
        paint.setTextSize(valueSize);
        float textWidth = paint.measureText(text);
        float room = width - 2 * margin - unitWidth;
        // shrink until the value and the unit fit the width
        if (textWidth > room && textWidth > 0) {
            valueSize = valueSize * room / textWidth;
            unitWidth = unitWidth * room / textWidth;
            paint.setTextSize(valueSize);
            textWidth = paint.measureText(text);
        }
        // Value and unit are centred horizontally as one block.
        float x = left + (width - textWidth - unitWidth) / 2;
        // Adding back the negative ascent and the descent centres the glyph box vertically in the
        // value row.
        float baseline = valueTop + (valueHeight - paint.ascent() - paint.descent()) / 2;
        paint.setColor(valueColor);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, x, baseline, paint);
        if (unitWidth > 0) {
            paint.setTextSize(valueSize / 3);
            paint.setColor(unitColor);
            // The unit shares the value's baseline, so its smaller text sits on the same line
            // right after the value.
            canvas.drawText(" " + unit, x + textWidth, baseline, paint);
        }
    }

    public final void drawCompass(Canvas canvas, String strip, float left, float top, int width, float height) {
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Paint.Align.LEFT);
        float size = 0.5f * height * valueScale;
        paint.setTextSize(size);
        float charWidth = paint.measureText("W");
        // the 23 characters fill the width
        if (charWidth * strip.length() > 0) {
            // Monospace character width grows linearly with text size, so this one rescale makes
            // the strip exactly as wide as the box; for example, 23 characters in 460 px give 20
            // px each.
            size = size * width / (charWidth * strip.length());
            paint.setTextSize(size);
            charWidth = paint.measureText("W");
        }
        float centre = left + width / 2f;
        // The strip is centred, then moved left by compassOffset characters; 0.5 with 20 px
        // characters moves it 10 px.
        float x = centre - charWidth * strip.length() / 2f - (float) (compassOffset * charWidth);
        float baseline = top + (height - paint.ascent() - paint.descent()) / 2;
        canvas.save();
        // The clip keeps the shifted strip inside the value box; save and restore drop it again
        // before the mark is drawn.
        canvas.clipRect(left, top, left + width, top + height);
        paint.setColor(valueColor);
        canvas.drawText(strip, x, baseline, paint);
        canvas.restore();
        // centre mark
        paint.setColor(0xFFFF4040);
        Path mark = new Path();
        float markSize = 0.12f * height;
        // A triangle with its base on the bottom edge, 2 * markSize wide and 1.5 * markSize tall;
        // a height of 50 gives 12 by 9 px.
        mark.moveTo(centre - markSize, top + height);
        mark.lineTo(centre + markSize, top + height);
        mark.lineTo(centre, top + height - 1.5f * markSize);
        mark.close();
        canvas.drawPath(mark, paint);
    }
}
