/*
 * Watches the touches on a RecyclerView through a GestureDetector without consuming them. On a
 * single tap or a long press, it finds the child view under the touch point and hands it, with its
 * adapter position, to the ClickListener. The interception method only feeds each event to the
 * detector, so scrolling and the rows' own handling go on as usual.
 */
package com.welnelio.yimresearch.events;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView into clicks on the row under the finger: the
 * listener gets that row's view and its adapter position.
 */
public class OnTouchRecyclerItem implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;

    public OnTouchRecyclerItem(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap between rows or below the last one finds no child, and then no click is
                // reported.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    // getChildAdapterPosition may give RecyclerView.NO_POSITION (-1) for a row
                    // whose adapter position is not known, so the listener should check it.
                    clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
                }
                // This only tells the detector whether the tap counted. The touch is not taken,
                // because onInterceptTouchEvent ignores this result.
                return child != null;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Same row lookup as the tap, but a long press reports nothing back to the
                // detector.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // The detector only watches; the touch still reaches the rows and scrolling.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    /**
     * Left empty: onInterceptTouchEvent always returns false, so RecyclerView does not route
     * gestures here.
     */
    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * The listener may be null; gestures are then still detected but nothing is called.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
