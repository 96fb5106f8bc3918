/*
 * Stand-in for AndroidSwipeLayout's SwipeLayout (library not served): a FrameLayout whose last child is
 * the surface view; a horizontal swipe slides the surface aside to show the other children (the bottom
 * views) beneath it. Bottom views at the end side (layout_gravity end) are shown by a swipe towards the
 * start, the others by a swipe towards the end. On release it opens when dragged past half the way.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    private final int touchSlop;
    private float downX, downY, startOffset;
    private boolean dragging;
    private Runnable onOpen;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The view on top, which slides aside: the last child. */
    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** Called each time the layout opens (used by RecyclerSwipeAdapter). */
    public void setOnOpenListener(Runnable onOpen) {
        this.onOpen = onOpen;
    }

    public boolean isOpen() {
        View surface = getSurfaceView();
        return surface != null && surface.getTranslationX() != 0f;
    }

    /** Opens towards the start when bottom views sit at the end, else towards the end. */
    public void open() {
        settle(startLimit() > 0 ? -startLimit() : endLimit(), true);
    }

    public void close() {
        close(true);
    }

    public void close(boolean animate) {
        settle(0f, animate);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return true;
    }

    private void track(MotionEvent event) {
        View surface = getSurfaceView();
        if (surface == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                surface.animate().cancel();
                downX = event.getX();
                downY = event.getY();
                startOffset = surface.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    surface.setTranslationX(Math.max(-startLimit(), Math.min(endLimit(), startOffset + dx)));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float offset = surface.getTranslationX();
                    if (offset < 0) settle(-offset > startLimit() / 2f ? -startLimit() : 0f, true);
                    else settle(offset > endLimit() / 2f ? endLimit() : 0f, true);
                    dragging = false;
                }
                break;
        }
    }

    private void settle(float target, boolean animate) {
        View surface = getSurfaceView();
        if (surface == null) return;
        surface.animate().cancel();
        if (animate) surface.animate().translationX(target).setDuration(200).start();
        else surface.setTranslationX(target);
        if (target != 0f && onOpen != null) onOpen.run();
    }

    /** How far the surface may slide towards the start: the widest bottom view at the end side. */
    private float startLimit() {
        float limit = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && child.getLeft() + child.getRight() > getWidth()) {
                limit = Math.max(limit, getWidth() - child.getLeft());
            }
        }
        return limit;
    }

    /** How far the surface may slide towards the end: the widest bottom view at the start side. */
    private float endLimit() {
        float limit = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && child.getLeft() + child.getRight() <= getWidth()) {
                limit = Math.max(limit, child.getRight());
            }
        }
        return limit;
    }
}
