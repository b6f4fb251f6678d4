/*
 * Shows a menu item's children as a full-screen window of tabs above one web view, added through
 * the WindowManager that init stores. show replaces any open submenu, builds one tab per child and
 * loads the chosen child's URL through select; tab clicks call select again. close is reached from
 * the close button or from the page's own close call, hides the window and asks FloatViewManager
 * to show the float. mAdd records whether the window is attached and gates hide and onResume.
 * mChildren, mTabViews and mWebView hold the current submenu for show, initTabs and select.
 */
package com.velvonex.plugin.floatmenu.submenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.Log;
import com.velvonex.base.webview.BaseWebView;
import com.velvonex.base.webview.IJsWindow;
import com.velvonex.base.webview.StructureWebView;
import com.velvonex.plugin.floatmenu.FloatViewManager;
import com.velvonex.plugin.floatmenu.menu.FloatMenuData;
import com.velvonex.plugin.floatmenu.submenu.customer.CustomerJsImpl;
import com.velvonex.sdk.mkt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 二级菜单：一个窗口，菜单项的子项作为标签，下方网页展示所选子项的地址。
 * 关闭后回到浮标。
 */
public class SubmenuManager {

    /**
     * Volatile, so the double-checked getInstance never hands another thread an instance that is
     * only partly built.
     */
    private static volatile SubmenuManager mSubmenuManager = null;

    private Context mContext;
    private WindowManager mWindowManager;
    private View mRootView;
    private BaseWebView mWebView;
    /**
     * Holds one TextView per child in child order, so a tab's position is also its index into
     * mChildren.
     */
    private final List<TextView> mTabViews = new ArrayList<>();
    private List<FloatSubmenuData> mChildren;
    //是否已添加到windowmanager中
    private boolean mAdd = false;

    private SubmenuManager() {
    }

    public static SubmenuManager getInstance() {
        if (mSubmenuManager == null) {
            synchronized (SubmenuManager.class) {
                if (mSubmenuManager == null) {
                    mSubmenuManager = new SubmenuManager();
                }
            }
        }
        return mSubmenuManager;
    }

    /**
     * Must run before show(); the context must be an Activity for the window to be added.
     */
    public void init(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 展示菜单项的二级菜单，index 为默认选中的子项
     */
    public void show(FloatMenuData floatMenuData, int index) {
        Log.d("show submenu " + floatMenuData.getName() + " at " + index);
        // A submenu already shown is replaced.
        hide();
        // Precondition: the item has a non-empty child list and index lies within it, because
        // select calls mChildren.get(index) and throws otherwise.
        mChildren = floatMenuData.getChild();
        // Inflated with a null parent because the view becomes a window's root.
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.jh_float_submenu, null);
        mRootView.findViewById(R.id.jh_submenu_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        initTabs((LinearLayout) mRootView.findViewById(R.id.jh_submenu_tabs));

        // false marks the page as opened from the float menu, so its logout goes to
        // FloatViewManager and not to the red-envelope float.
        mWebView = new StructureWebView.Builder(mContext).setBaseJs(new CustomerJsImpl(mContext, false)).build();
        // The page's close closes the window like the close button.
        mWebView.addJsInterface(new IJsWindow() {
            @Override
            public void close() {
                SubmenuManager.this.close();
            }
        });
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) mRootView.findViewById(R.id.jh_submenu_web_root)).addView(mWebView);
        // Must come after the web view is created, because select clears and loads mWebView.
        select(index);

        // Focusable (no FLAG_NOT_FOCUSABLE) so the pages can take text input.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.START | Gravity.TOP;
        try {
            mWindowManager.addView(mRootView, params);
            // Set only when addView succeeds. On failure the error is only logged and mAdd stays
            // false, so isAdd reports false and hide returns at once.
            mAdd = true;
        } catch (Exception e) {
            Log.e(e.toString());
        }
    }

    private void initTabs(LinearLayout tabLayout) {
        // Drops the tabs of an earlier submenu; the layout is freshly inflated each time, so only
        // this list needs clearing.
        mTabViews.clear();
        for (int i = 0; i < mChildren.size(); i++) {
            // The anonymous listener can only capture a final local, so each tab gets its own copy
            // of its position.
            final int position = i;
            TextView tab = new TextView(mContext);
            tab.setText(mChildren.get(i).getName());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(14);
            int padding = DensityUtil.dip2px(12);
            // Both paddings come from 12 dp, and the vertical padding is half the horizontal one.
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                }
            });
            tabLayout.addView(tab);
            mTabViews.add(tab);
        }
    }

    /**
     * 选中子项并加载其地址
     */
    private void select(int index) {
        for (int i = 0; i < mTabViews.size(); i++) {
            TextView tab = mTabViews.get(i);
            // Only the tab at index is marked selected and drawn in the highlight color; every
            // other tab is reset to grey.
            tab.setSelected(i == index);
            tab.setTextColor(i == index ? Color.parseColor("#FF6A00") : Color.parseColor("#666666"));
        }
        // Back in one tab must not walk into another tab's pages.
        mWebView.clearHistory();
        mWebView.loadUrl(mChildren.get(index).getUrl());
    }

    /**
     * 关闭二级菜单，回到浮标
     */
    private void close() {
        // Removes the window first, then brings the float back through FloatViewManager.
        hide();
        FloatViewManager.getInstance(mContext).showFloat();
    }

    public void hide() {
        // Nothing is attached, so there is nothing to remove or destroy, and a second call returns
        // here.
        if (!mAdd) {
            return;
        }
        Log.d("hide submenu");
        try {
            // removeViewImmediate detaches the view synchronously, so it is gone before the web
            // view is destroyed below.
            mWindowManager.removeViewImmediate(mRootView);
        } catch (Exception e) {
            Log.e(e.toString());
        }
        // The web view ends with its window, and the next show builds a new one.
        mWebView.onDestroy();
        mWebView = null;
        mRootView = null;
        mAdd = false;
    }

    public boolean isAdd() {
        return mAdd;
    }

    /**
     * 回到游戏界面时恢复网页（如从外部应用返回）
     */
    public void onResume() {
        // mWebView is null after hide, so this check also skips the call when no submenu is open.
        if (mAdd && mWebView != null) {
            mWebView.onResume();
        }
    }
}
