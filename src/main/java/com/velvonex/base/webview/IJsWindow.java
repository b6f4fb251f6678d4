package com.velvonex.base.webview;

/**
 * 承载网页的窗口，页面通过 JS 调用 close 时关闭
 */
public interface IJsWindow {
    void close();
}
