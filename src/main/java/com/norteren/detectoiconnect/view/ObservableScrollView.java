/*
 * A ScrollView that forwards its vertical offset, the start and end of a touch, and reaching the
 * bottom to one callbacks object set by setCallbacks. With none set, it behaves as a plain
 * ScrollView.
 */
package com.norteren.detectoiconnect.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling, touches and reaching the bottom to its callbacks.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollCallbacks {
        void onScrolled(int scrollY);

        void onTouchDown();

        void onTouchUp();

        void onBottomReached();
    }

    private ScrollCallbacks callbacks;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbacks(ScrollCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks == null) {
            return;
        }
        // Every scroll change is reported, so onBottomReached fires again on each further move
        // while the bottom stays in view, and callers must guard against repeated loads.
        callbacks.onScrolled(t);
        // The bottom is reached when the last child's bottom edge is in view.
        if (getChildCount() > 0 && t + getHeight() >= getChildAt(getChildCount() - 1).getBottom()) {
            callbacks.onBottomReached();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    callbacks.onTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                // A cancel also counts as the end of a touch, so a gesture that is taken away
                // still ends with onTouchUp.
                case MotionEvent.ACTION_CANCEL:
                    callbacks.onTouchUp();
                    break;
            }
        }
        // ScrollView still handles the event, so scrolling is unchanged.
        return super.onTouchEvent(ev);
    }
}
