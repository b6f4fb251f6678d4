/*
 * Contract for a loading indicator; callers drive it through these three calls.
 */
package com.velvonex.base.webview;

/**
 * 网页加载状态回调：开始加载、页面开始、页面结束
 */
public interface ILoadingView {
    void onLoad();

    void onShow();

    void onClose();
}
