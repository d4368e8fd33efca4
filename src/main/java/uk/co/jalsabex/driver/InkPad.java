/*
 * Records a finger-drawn signature as a JSON array of strokes, each an array of [x, y] pairs,
 * while mirroring the same points into a Path that onDraw paints. onTouchEvent opens a stroke on
 * down, passes every historical and current sample to point(), and closes the stroke on up or
 * cancel. Capture stops at 100 strokes or 4000 points, and hasInk judges the total normalized
 * distance drawn. onSizeChanged rebuilds the Path from the stored strokes so the ink rescales with
 * the view.
 */
package uk.co.jalsabex.driver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;

/**
 * Small signing surface.
 *
 * <p>Touch points are normalized to a 1000-unit square, so the captured strokes
 * do not depend on the view's pixel size.</p>
 */
final class InkPad extends View {
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private JSONArray strokes = new JSONArray();
    /**
     * Stroke currently receiving points; it is null between gestures, so point() drops any input
     * that arrives then.
     */
    private JSONArray stroke;
    /**
     * Point count across all strokes, checked against the 4000 cap in both point() and
     * onTouchEvent.
     */
    private int points;
    /**
     * The last stored normalized point of the open stroke, used to skip repeated points and to
     * measure segment length.
     */
    private int previousX;
    private int previousY;
    /**
     * Summed length of stored segments in normalized units; a move from (100,100) to (103,104)
     * adds 5.
     */
    private double distance;

    InkPad(Context context) {
        super(context);
        setContentDescription("Draw your signature");
        pen.setColor(0xFF181818);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
        setBackgroundColor(0xFFF3F4F5);
    }

    /** Removes all captured and displayed ink. */
    void clear() {
        strokes = new JSONArray();
        stroke = null;
        points = 0;
        distance = 0;
        path.reset();
        invalidate();
    }

    /** Returns true after enough non-zero movement to be plausible ink. */
    boolean hasInk() {
        // A bare tap stores one point and adds no distance, so it never passes this 12-unit
        // threshold.
        return distance >= 12;
    }

    /** Returns the captured strokes as a JSON string. */
    String snapshot() {
        return strokes.toString();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, pen);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        path.reset();
        // Each stored point is scaled back to pixels: (500, 250) on an 800x400 view becomes (400,
        // 100).
        for (int s = 0; s < strokes.length(); s++) {
            JSONArray line = strokes.optJSONArray(s);
            for (int i = 0; i < line.length(); i++) {
                JSONArray p = line.optJSONArray(i);
                float x = p.optInt(0) * w / 1000f;
                float y = p.optInt(1) * h / 1000f;
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
        }
    }

    private void point(float x, float y) {
        // A zero-sized view would divide by zero below, and a null stroke means no gesture is
        // open.
        if (stroke == null || points >= 4000 || getWidth() == 0 || getHeight() == 0) return;
        // Clamps to the view and then scales: on a 480-pixel-wide view, x=120 gives 250 and x=960
        // clamps to 480, giving 1000.
        int nx = Math.round(Math.max(0, Math.min(getWidth(), x)) * 1000f / getWidth());
        int ny = Math.round(Math.max(0, Math.min(getHeight(), y)) * 1000f / getHeight());
        // Repeated points are not stored, so they count toward neither the cap nor the distance.
        if (stroke.length() > 0 && nx == previousX && ny == previousY) return;
        if (stroke.length() > 0) {
            distance += Math.hypot(nx - previousX, ny - previousY);
            path.lineTo(getWidth() * nx / 1000f, getHeight() * ny / 1000f);
        } else {
            // The first point of each stroke starts a new subpath, so separate strokes are not
            // joined.
            path.moveTo(getWidth() * nx / 1000f, getHeight() * ny / 1000f);
        }
        stroke.put(new JSONArray().put(nx).put(ny));
        previousX = nx;
        previousY = ny;
        points++;
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // At a limit the gesture is still consumed, but no stroke is opened, so point()
            // ignores all of its samples.
            if (strokes.length() >= 100 || points >= 4000 || getWidth() == 0 || getHeight() == 0) return true;
            stroke = new JSONArray();
            strokes.put(stroke);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // MOVE events batch earlier samples; they are fed before the current one so points
            // stay in time order.
            for (int i = 0; i < event.getHistorySize(); i++) {
                point(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            point(event.getX(), event.getY());
        }
        // On UP the final point was already stored above, so closing the stroke here does not lose
        // it.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stroke = null;
            getParent().requestDisallowInterceptTouchEvent(false);
            if (action == MotionEvent.ACTION_UP) performClick();
        }
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
