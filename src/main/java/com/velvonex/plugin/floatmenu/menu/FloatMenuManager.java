/*
 * Keeps one floating menu per activity and adds it to that activity's window as a non-focusable
 * application overlay. Each call to show while the menu is hidden builds a fresh FloatMenuView
 * from the given FloatData. It picks the logo's side from the docked x position, then adds the
 * view; hide removes the view and drops it. Tapping a named item either shows a notice, or hides
 * the menu and opens SubmenuManager for that item. Tapping the logo, or building a menu with no
 * items, hides the menu and asks FloatViewManager to show the floating icon again.
 */
package com.velvonex.plugin.floatmenu.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.ToastUtil;
import com.velvonex.plugin.floatmenu.FloatViewManager;
import com.velvonex.plugin.floatmenu.floatwindow.FloatConfig;
import com.velvonex.plugin.floatmenu.floatwindow.FloatData;
import com.velvonex.plugin.floatmenu.submenu.SubmenuManager;

/**
 * @Description 浮动菜单管理类
 */
public class FloatMenuManager {

    //图标宽度
    private final static  int ICON_SIZE = 50;
    //上下文
    private final Activity mActivity;
    //菜单视图
    private FloatMenuView mFloatMenuView;
    //参数
    private LayoutParams mParams;
    /**
     * Taken from the activity in init, so every view added through it goes into that activity's
     * window.
     */
    private WindowManager mWindowManager;
    //是否已添加到windowmanager中
    private boolean showMenu;
    //屏幕宽度
    private int mScreenWidth;
    //设置config
    private final FloatConfig mFloatConfig;
    /**
     * Reused across shows: each initFloatMenuView overwrites its menu data, icon URL and icon size
     * before the view is built.
     */
    private final FloatMenuConfig mFloatMenuConfig;
    //单例
    private static volatile FloatMenuManager mFloatMenuManager = null;


    /**
     * The context must be an Activity; any other type fails this cast.
     */
    private FloatMenuManager(Context context) {
        mActivity = (Activity) context;
        mFloatConfig = new FloatConfig();
        mFloatMenuConfig = new FloatMenuConfig();
        init();
    }

    /**
     * 单例
     */
    public static FloatMenuManager getInstance(Context context) {
        // An instance serves one activity; another activity, such as one started after the first
        // finished, gets a new instance with its own window manager.
        if (mFloatMenuManager == null || mFloatMenuManager.mActivity != context) {
            synchronized (FloatMenuManager.class) {
                // Re-checked under the lock so two threads that both passed the first check build
                // only one instance.
                if (mFloatMenuManager == null || mFloatMenuManager.mActivity != context) {
                    mFloatMenuManager = new FloatMenuManager(context);
                }
            }
        }
        return mFloatMenuManager;
    }

    /**
     * 初始化
     */
    private void init() {
        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = DensityUtil.getScreenWidth();
        // FLAG_NOT_FOCUSABLE keeps key focus with the activity beneath the menu.
        mParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.RGBA_8888);
        // With START|TOP gravity, x and y are pixel offsets from the top-left corner.
        mParams.gravity = Gravity.START | Gravity.TOP;
        // SHOW_LEFT docks the menu at the left edge (x = 0); any other value docks it at the
        // right edge (x = screen width).
        mParams.x = mFloatConfig.getDefPositionShow() == FloatConfig.SHOW_LEFT ? 0 : mScreenWidth;
        // The configured offset is in dp and is converted here; setFloatMenuPosition takes pixels
        // as given.
        mParams.y = DensityUtil.dip2px(mFloatConfig.getDefOffsetY(mActivity));
    }

    /**
     * 初始化悬浮菜单数据
     */
    private void initFloatMenuView(final FloatData floatData) {
        Log.d("create FloatMenuView");
        mFloatMenuConfig.setMenuData(floatData.getContent());
        mFloatMenuConfig.setIconUrl(floatData.getIcon());
        // This becomes the logo width, which FloatMenuView converts from dp, giving a 50 dp logo.
        mFloatMenuConfig.setIconSize(ICON_SIZE);
        //悬浮菜单视图
        mFloatMenuView = new FloatMenuView.Builder()
                .setFloatMenuConfig(mFloatMenuConfig)
                .setFloatMenuItemListener(new FloatMenuItemListener() {
                    @Override
                    public void onItemClick(String title) {
                        if(floatData.getContent() == null){
                            return;
                        }
                        for (int i = 0; i < floatData.getContent().size(); i++) {
                            FloatMenuData floatMenuData = floatData.getContent().get(i);
                            // Items are matched by display name, so with duplicate names the first
                            // non-null match wins.
                            if(floatMenuData != null && floatMenuData.getName().equals(title)) {
                                // An item without children shows a notice and leaves the menu open
                                // instead of opening a submenu.
                                if(floatMenuData.getChild() == null) {
                                    ToastUtil.getInstance(mActivity).showShortToast("暂未开放，敬请期待~");
                                    return;
                                }
                                hide();
                                //显示子菜单
                                if(!showMenu){
                                    SubmenuManager.getInstance().init(mActivity);
                                    SubmenuManager.getInstance().show(floatMenuData, 0);
                                }
                                return;
                            }
                        }
                    }

                    @Override
                    public void onHideMenu() {
                        hide();
                        // Returns from the expanded menu to the collapsed floating icon.
                        FloatViewManager.getInstance(mActivity).showFloat();
                    }
                })
                .create(mActivity);
    }

    /**
     * 显示菜单视图
     */
    public void show(FloatData floatData) {
        Log.d("show menu and state is " + showMenu);
        if (!showMenu) {
            // A new view is built on every show, since hide drops the previous one.
            initFloatMenuView(floatData);
            // An empty menu has already handed back to the icon through onHideMenu while it was
            // created, so it is not added.
            if (mFloatMenuConfig.getMenuData().isEmpty()) {
                mFloatMenuView = null;
                return;
            }
            // x equal to the screen width means docked on the right, e.g. width 1080 and x 1080:
            // showLogoLeft places the items before the logo so they spread leftward. Any other x,
            // such as 0, puts the logo first.
            if (mParams.x == mScreenWidth) {
                mFloatMenuView.showLogoLeft();
            } else {
                mFloatMenuView.showLogoRight();
            }
            mWindowManager.addView(mFloatMenuView, mParams);
            // Set only after addView returns, so hide never removes a view that was not added.
            showMenu = true;
        }
    }

    /**
     * 删除菜单视图
     */
    public void hide() {
        Log.d("hide menu and state is " + showMenu);
        if (showMenu) {
            if (mFloatMenuView == null) {
                return;
            }
            // Removes synchronously so the window no longer holds the view when the reference is
            // dropped.
            mWindowManager.removeViewImmediate(mFloatMenuView);
            mFloatMenuView = null;
            showMenu = false;
        }
    }

    /**
     * 判断是否已经显示
     */
    public boolean isShowMenu() {
        return showMenu;
    }

    /**
     * 设置悬浮菜单位置
     */
    public void setFloatMenuPosition(int x, int y){
        // Values are pixels and take effect only at the next addView in show; a menu already on
        // screen is not moved.
        mParams.x = x;
        mParams.y= y;
    }

    /**
     * 设置屏幕宽度
     */
    public void setFloatMenuScreenWidth(int screenWidth){
        // Only changes the right-edge test in show; mParams.x is not updated to match.
        mScreenWidth = screenWidth;
    }
}
