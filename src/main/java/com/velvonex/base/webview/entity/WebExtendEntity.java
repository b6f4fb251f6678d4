package com.velvonex.base.webview.entity;

/**
 * 网页的扩展数据，由 BaseWebView 保存，供页面相关的调用方读取
 */
public class WebExtendEntity {
}
