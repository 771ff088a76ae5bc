// Stand-in for the sliding root menu library (com.yarolegovich:sliding-root-nav), which the
// registry does not serve: the members that the app calls, written from its calls.
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a menu layout behind the activity's content view. The menu opens from the toolbar's
 * navigation button or by dragging the content to the side, and closes the same ways.
 */
public class SlidingRootNavBuilder {
    private final Activity activity;
    private Toolbar toolbar;
    private boolean menuOpened;
    private int menuLayout;
    private final List<DragListener> dragListeners = new ArrayList<>();

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withToolbarMenuToggle(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public SlidingRootNavBuilder withMenuOpened(boolean opened) {
        this.menuOpened = opened;
        return this;
    }

    public SlidingRootNavBuilder withMenuLayout(int layout) {
        this.menuLayout = layout;
        return this;
    }

    public SlidingRootNavBuilder addDragListener(DragListener listener) {
        dragListeners.add(listener);
        return this;
    }

    public SlidingRootNav inject() {
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);

        RootLayout root = new RootLayout(activity, content);
        View menu = LayoutInflater.from(activity).inflate(menuLayout, root, false);
        root.addView(menu);
        root.addView(content);
        contentParent.addView(root);

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> {
                if (root.isMenuClosed()) root.openMenu();
                else root.closeMenu();
            });
        }
        if (menuOpened) {
            root.openMenu();
        }
        return root;
    }

    private class RootLayout extends FrameLayout implements SlidingRootNav {
        private static final float OPEN_SHARE = 0.6f;
        private final View content;
        private final int edge;
        private final int touchSlop;
        private float progress;
        private float downX;
        private float downProgress;
        private boolean dragging;

        RootLayout(Activity activity, View content) {
            super(activity);
            this.content = content;
            this.edge = (int) (24 * activity.getResources().getDisplayMetrics().density);
            this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        private float openDistance() {
            return getWidth() * OPEN_SHARE;
        }

        private void setProgress(float value) {
            progress = Math.max(0f, Math.min(1f, value));
            content.setTranslationX(openDistance() * progress);
            float scale = 1f - 0.2f * progress;
            content.setScaleX(scale);
            content.setScaleY(scale);
            for (DragListener listener : dragListeners) {
                listener.onDrag(progress);
            }
        }

        @Override
        public boolean isMenuClosed() {
            return progress == 0f;
        }

        @Override
        public boolean isMenuOpened() {
            return progress == 1f;
        }

        @Override
        public void openMenu() {
            // Jumps straight to fully open with no animation, unlike the library's openMenu(),
            // which animates the slide.
            setProgress(1f);
        }

        @Override
        public void closeMenu() {
            // Closes at once, where the library's closeMenu() animates the content back.
            setProgress(0f);
        }

        /** A drag starts at the left edge of a closed menu, or anywhere on the slid content. */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downProgress = progress;
                    dragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    boolean fromEdge = downProgress == 0f && downX <= edge;
                    boolean onContent = downProgress > 0f && downX >= content.getTranslationX();
                    dragging = (fromEdge || onContent) && Math.abs(event.getX() - downX) > touchSlop;
                    return dragging;
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float distance = openDistance();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (distance > 0) setProgress(downProgress + (event.getX() - downX) / distance);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    setProgress(progress >= 0.5f ? 1f : 0f);
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
