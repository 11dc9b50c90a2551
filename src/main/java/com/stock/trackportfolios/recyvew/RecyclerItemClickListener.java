/*
 * Turns touches on RecyclerView rows into item clicks and long clicks. Every event passes through
 * onInterceptTouchEvent, which feeds the GestureDetector only while the finger is over a row. When
 * the detector recognises a completed single tap, the row under it is reported and the event is
 * consumed. A long press comes later from the detector's own timer and finds its row in the list
 * saved from the last intercepted event.
 */
package com.stock.trackportfolios.recyvew;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a row as onItemClick and a long press as onItemLongClick, with the
 * row's view and adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    public interface OnItemClickListener {
        void onItemClick(android.view.View view, int position);

        void onItemLongClick(android.view.View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;
    private RecyclerView recyclerView;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes gestureDetector.onTouchEvent return true at the up
                // event of a tap, which triggers onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // recyclerView is always set by then, because the down event that starts a long
                // press passed through onInterceptTouchEvent first.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerItemClickListener.this.listener.onItemLongClick(child,
                            recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        // The long press arrives later from the detector, so it needs the list it happened in.
        recyclerView = view;
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only while the finger is over a row, so events outside the rows
        // never reach it.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            // Returning true routes the rest of the gesture to onTouchEvent, which ignores it.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
