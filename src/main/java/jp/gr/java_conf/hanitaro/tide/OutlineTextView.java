/*
 * Draws text with an outline by rendering it twice per frame. The first pass is a thick,
 * round-jointed stroke in the outline color; the second is a normal fill in the view's own text
 * color on top. The outline color is fixed at construction from R.color.text_outline, unless a
 * color resource id is passed. isDrawing covers the span of onDraw, so that invalidate calls
 * caused by the temporary setTextColor changes are dropped instead of scheduling another draw.
 */
package jp.gr.java_conf.hanitaro.tide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {
        private boolean isDrawing;
        private final int outlineColor;

        public OutlineTextView(final Context context) {
            super(context);
            isDrawing = false;
            outlineColor = context.getResources().getColor(R.color.text_outline); // default color
        }

        public OutlineTextView(final Context context, @ColorRes final int outlineColorId) {
            super(context);
            isDrawing = false;
            outlineColor = context.getResources().getColor(outlineColorId);
        }

        public OutlineTextView(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            isDrawing = false;
            outlineColor = context.getResources().getColor(R.color.text_outline);
        }

        public OutlineTextView(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
            isDrawing = false;
            outlineColor = context.getResources().getColor(R.color.text_outline);
        }

        @Override
        public void invalidate() {
            if (isDrawing) {
                /*
                 * This method can be called from super.onDraw().
                 * When text color is changed, recursive call will occur. Avoid that.
                 */
                return;
            }
            super.invalidate();
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            isDrawing = true;

            // Saved before the outline pass overwrites it, then restored for the fill pass.
            final int originalTextColor = getCurrentTextColor();
            final TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The stroke is centred on the glyph edges, so about 4 px of the 8 px width shows
            // outside the fill.
            paint.setStrokeWidth(8);
            setTextColor(outlineColor);
            // Outline pass; the fill pass below covers the inner half of the stroke.
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(originalTextColor);
            super.onDraw(canvas);

            // Cleared only after both passes, so invalidations from outside drawing go through
            // again.
            isDrawing = false;
        }
    }
