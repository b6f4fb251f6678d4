/*
 * ExitDialog maps its exit button to exitSuccess and continue to exitCancel.
 */
package com.velvonex.core.callback;

/**
 * 退出游戏回调
 */
public interface ExitListener {
    void exitSuccess();

    void exitCancel();
}
