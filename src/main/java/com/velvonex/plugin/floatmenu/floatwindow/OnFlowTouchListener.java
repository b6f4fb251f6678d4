/*
 * Turns raw touch events into three callbacks: down, move once the finger has travelled past a
 * threshold, and up labelled as move, click or long click. A press sets the FLOAT_DOWN state.
 * Moving more than 10 px on either axis switches it to FLOAT_MOVE, and up or cancel resets it to
 * FLOAT_UP through clear. Every event is consumed by returning true.
 */
package com.velvonex.plugin.floatmenu.floatwindow;

import android.view.MotionEvent;
import android.view.View;

public abstract class OnFlowTouchListener implements View.OnTouchListener {

    public static final int ACTION_MOVE = 0;
    public static final int ACTION_CLICK = 1;
    public static final int ACTION_LONGCLICK = 2;

    private final static int CLICK_LIMIT = 1500;//声明长按、短按的时间
    public static final int FLOAT_DOWN = 0;
    public static final int FLOAT_UP = 1;
    public static final int FLOAT_MOVE = 2;
    private final static int SAFE_DISTANCE = 10;//安全距离


    private int state = FLOAT_UP;

    private float oldX = -1;
    private float oldY = -1;

    private long startTime;
    private long endTime;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                eventDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                eventMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                eventUp(event);
                break;
            default:
                break;
        }
        return true;
    }


    private void eventDown(MotionEvent event) {
        state = FLOAT_DOWN;//第一次按下0-按下状态
        startTime = System.currentTimeMillis();
        oldX = event.getRawX();
        oldY = event.getRawY();

        onFloatDown();
    }

    private void eventMove(MotionEvent event) {
        float moveX = event.getRawX();
        float moveY = event.getRawY();
        float dx = getDiffValue(moveX, oldX);
        float dy = getDiffValue(moveY, oldY);
        // For example, after a press at (100, 100), moving to (105, 108) stays in the down state
        // with no callback, while moving to (112, 100) starts the move. The old point is not
        // updated before then, so small steps add up toward the threshold.
        if (state == FLOAT_DOWN && (Math.abs(dx) > SAFE_DISTANCE || Math.abs(dy) > SAFE_DISTANCE)) {
            state = FLOAT_MOVE;//移动2-移动中状态
        }
        if (state == FLOAT_MOVE) {
            onFloatMove(moveX, moveY);
            oldX = moveX;
            oldY = moveY;
        }
    }

    private void eventUp(MotionEvent event) {
        float upX = event.getRawX();
        float upY = event.getRawY();
        // Any drag reports ACTION_MOVE. Otherwise a press held longer than 1500 ms is a long
        // click, so a 2000 ms press without moving is a long click, and a shorter one is a click.
        // A cancel is handled as an up, so a cancelled press can still report a click.
        int action = ACTION_MOVE;
        endTime = System.currentTimeMillis();
        if (state == FLOAT_DOWN) {
            action = ((endTime - startTime) > CLICK_LIMIT) ? ACTION_LONGCLICK : ACTION_CLICK;
        }
        onFloatUp(upX, upY, action);
        clear();
    }

    private void clear() {
        this.oldX = -1;
        this.oldY = -1;
        this.startTime = 0;
        this.endTime = 0;
        this.state = FLOAT_UP;
    }

    private float getDiffValue(float newValue, float oldValue) {
        return newValue - oldValue;
    }

    public abstract void onFloatDown();

    public abstract void onFloatMove(float moveX, float moveY);

    public abstract void onFloatUp(float upX, float upY, int action);

}
