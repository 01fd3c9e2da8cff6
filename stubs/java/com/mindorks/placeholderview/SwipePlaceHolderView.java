// Stand-in for the PlaceHolderView library (com.mindorks.placeholderview): a stack of swipe cards.
// addView(Object) inflates the object's @Layout, binds its @View fields, calls @Resolve and puts the
// card beneath the others; the top card is swiped by doSwipe or by a horizontal drag.
package com.mindorks.placeholderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.swipe.SwipeCancelState;
import com.mindorks.placeholderview.annotations.swipe.SwipeIn;
import com.mindorks.placeholderview.annotations.swipe.SwipeInState;
import com.mindorks.placeholderview.annotations.swipe.SwipeOut;
import com.mindorks.placeholderview.annotations.swipe.SwipeOutState;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SwipePlaceHolderView extends FrameLayout {

    private final Map<View, Object> cards = new HashMap<>();
    private final int slop;
    private float downX, downY;
    private int side;

    public SwipePlaceHolderView(Context context) {
        this(context, null);
    }

    public SwipePlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addView(Object resolver) {
        View card = LayoutInflater.from(getContext()).inflate(resolver.getClass().getAnnotation(Layout.class).value(), this, false);
        try {
            for (Field field : resolver.getClass().getDeclaredFields()) {
                com.mindorks.placeholderview.annotations.View bind = field.getAnnotation(com.mindorks.placeholderview.annotations.View.class);
                if (bind != null) {
                    field.setAccessible(true);
                    field.set(resolver, card.findViewById(bind.value()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        cards.put(card, resolver);
        // Every card is inflated, added and resolved at once, unlike the library, which keeps only
        // the builder's display count of cards in view.
        super.addView(card, 0);
        call(resolver, Resolve.class);
    }

    public void doSwipe(boolean swipeIn) {
        View top = topCard();
        if (top == null) {
            return;
        }
        // The card is removed at once with no fly-off animation, unlike the library, which
        // animates it off screen before the SwipeIn or SwipeOut method runs.
        removeView(top);
        call(cards.remove(top), swipeIn ? SwipeIn.class : SwipeOut.class);
    }

    private View topCard() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (cards.containsKey(getChildAt(i))) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private static void call(Object resolver, Class<? extends Annotation> annotation) {
        for (Method method : resolver.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(annotation)) {
                continue;
            }
            method.setAccessible(true);
            try {
                method.invoke(resolver);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            side = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(event.getRawX() - downX);
            return topCard() != null && dx > slop && dx > Math.abs(event.getRawY() - downY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View top = topCard();
        if (top == null) {
            return false;
        }
        float dx = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                side = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                top.setTranslationX(dx);
                top.setRotation(dx * 15 / Math.max(1, getWidth()));
                int now = dx > 0 ? 1 : -1;
                if (now != side) {
                    side = now;
                    call(cards.get(top), now > 0 ? SwipeInState.class : SwipeOutState.class);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A short drag snaps the card straight back, where the library animates its
                // return.
                top.setTranslationX(0);
                top.setRotation(0);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 3f) {
                    doSwipe(dx > 0);
                } else {
                    call(cards.get(top), SwipeCancelState.class);
                }
                break;
        }
        return true;
    }
}
