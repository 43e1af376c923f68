/*
 * Stand-in for the SwipyRefreshLayout library (served by no package registry here): a small
 * working pull-to-refresh layout around one scrolling child. A pull down at the top, or up at the
 * bottom, that setDirection allows calls the listener with that edge; while refreshing, a bar in
 * the colour scheme shows at that edge. setEnabled(false) stops pulls.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipyRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private SwipyRefreshLayoutDirection refreshingEdge = SwipyRefreshLayoutDirection.TOP;
    private OnRefreshListener listener;
    private boolean refreshing;
    private int[] colors = {0xff43958f};
    private final Paint paint = new Paint();
    private final int touchSlop;
    private final float triggerDistance;
    private float startY;

    /**
     * Only this two-argument constructor exists here; the library's SwipyRefreshLayout also has a
     * constructor that takes a Context alone.
     */
    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setColorSchemeResources(int... colorResIds) {
        colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = getResources().getColor(colorResIds[i]);
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Only flips the flag and redraws; the library animates its spinner in or out.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && pulledEdge(event.getY() - startY, touchSlop) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            SwipyRefreshLayoutDirection edge = pulledEdge(event.getY() - startY, triggerDistance);
            if (edge != null && listener != null) {
                refreshingEdge = edge;
                listener.onRefresh(edge);
            }
        }
        return isEnabled();
    }

    /**
     * The edge a vertical pull of dy pixels comes from when it is longer than minimum, allowed by
     * the direction and the child can scroll no further that way; otherwise null.
     */
    private SwipyRefreshLayoutDirection pulledEdge(float dy, float minimum) {
        if (!isEnabled() || refreshing || getChildCount() == 0 || Math.abs(dy) <= minimum) {
            return null;
        }
        if (dy > 0 && direction != SwipyRefreshLayoutDirection.BOTTOM && !getChildAt(0).canScrollVertically(-1)) {
            return SwipyRefreshLayoutDirection.TOP;
        }
        if (dy < 0 && direction != SwipyRefreshLayoutDirection.TOP && !getChildAt(0).canScrollVertically(1)) {
            return SwipyRefreshLayoutDirection.BOTTOM;
        }
        return null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing) {
            float height = 6 * getResources().getDisplayMetrics().density;
            float top = refreshingEdge == SwipyRefreshLayoutDirection.BOTTOM ? getHeight() - height : 0;
            float width = getWidth() / (float) colors.length;
            for (int i = 0; i < colors.length; i++) {
                paint.setColor(colors[i]);
                canvas.drawRect(i * width, top, (i + 1) * width, top + height, paint);
            }
        }
    }
}
