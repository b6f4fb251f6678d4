/*
 * Draws the expanded floating menu: a horizontal strip with a logo image and a horizontal scroll
 * view. The scroll view's inner row holds one tappable column per menu item, each an icon over a
 * white caption. Builder copies a FloatMenuConfig into the setters, attaches the listener and
 * calls updateView. That loads the logo and builds the columns into mItemLayouts without attaching
 * them, so showLogoLeft or showLogoRight must be called next to place the logo and columns. Taps
 * leave through FloatMenuItemListener: a column reports its name with onItemClick and the logo
 * reports onHideMenu.
 */
package com.velvonex.plugin.floatmenu.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.UiUtils;
import com.velvonex.plugin.floatmenu.FloatViewModel;
import com.velvonex.sdk.mkt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 菜单栏
 */
public class FloatMenuView extends LinearLayout {

    //背景圆角及颜色
    private int mBackgroundRadius;
    private int mBackgroundColor;
    private int mLogoWidth;
    /**
     * Compared with the number of built columns: five get the fixed MAX_SCROLL_WIDTH, four keep
     * wrap_content.
     */
    public static final int MAX_ITEM_SIZE = 4; //菜单项多于MAX_ITEM_SIZE个时横向滚动
    private String mLogoUrl;
    private int mMarginLogoLeft;
    private int mMarginLogoRight;
    /**
     * These sizes are in dp and converted with dip2px where used; mItemTextSize goes to
     * TextView.setTextSize, which reads an int as sp.
     */
    private int mItemIconSize;
    private int mItemTextSize;
    private int mItemMarginLeft;
    private int mItemMarginRight;
    private int mItemMarginTop;
    private int mItemMarginBottom;
    private int mTextMarginTop;
    //item数据
    private List<FloatMenuData> mFloatMenuData = new ArrayList<>();
    //子项布局
    private final List<LinearLayout> mItemLayouts = new ArrayList<>();
    //item点击回调
    private FloatMenuItemListener mOnItemClickListener;
    //logo icon
    private ImageView mIvLogo;
    //菜单内容
    private LinearLayout mLlMenuLayout;
    //菜单内容滚动
    private HorizontalScrollView mScrollView;
    //菜单内容布局参数
    private LinearLayout.LayoutParams mMenuScrollParams;
    private FrameLayout.LayoutParams mMenuLayoutParams;
    /**
     * In dp; converted to pixels when the scroll view is narrowed.
     */
    public static final int MAX_SCROLL_WIDTH = 200;

    public FloatMenuView(Context context) {
        this(context, null);
    }

    public FloatMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public FloatMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * 初始化view
     */
    private void initView() {
        // Inflates straight into this layout, so jh_content and jh_scroll are found among its
        // descendants.
        LayoutInflater.from(getContext()).inflate(R.layout.jh_float_window_view, this, true);
        mLlMenuLayout = findViewById(R.id.jh_content);
        mScrollView = findViewById(R.id.jh_scroll);
        mMenuLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mMenuScrollParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        FloatMenuView.this.setOrientation(LinearLayout.HORIZONTAL);
        // Created here but added only by updateItemView, which also decides its side.
        mIvLogo = new ImageView(getContext());
        mIvLogo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The logo collapses the menu; FloatMenuManager's listener hides it and shows
                    // the floating icon.
                    mOnItemClickListener.onHideMenu();
                }
            }
        });
        // The drawn background comes from this drawable; the overridden setBackgroundColor below
        // does not replace it.
        FloatMenuView.this.setBackground(getResources().getDrawable(R.drawable.jh_float_menu_bg));
        //设置外部圆角
        UiUtils.setRoundRect(FloatMenuView.this, DensityUtil.dip2px(25));
        mLlMenuLayout.setLayoutParams(mMenuLayoutParams);
    }

    /**
     * 更新菜单view
     */
    public void updateView() {
        // Square logo of mLogoWidth dp on each side, e.g. 50 dp when built by FloatMenuManager.
        LinearLayout.LayoutParams lpLog = new LinearLayout.LayoutParams(
                DensityUtil.dip2px(mLogoWidth), DensityUtil.dip2px(mLogoWidth));
        mIvLogo.setLayoutParams(lpLog);
        // The red-packet image is used as both placeholder and error image while FloatViewModel
        // reports a red packet.
        int placeholderImageId = FloatViewModel.getInstance().isHasRedPacket() ? R.drawable.jh_float_logo_red_packet : R.drawable.jh_float_logo;
        Glide.with(getContext()).load(mLogoUrl).placeholder(placeholderImageId).error(placeholderImageId).into(mIvLogo);
        // Columns are built last, after Builder has set the listener, so an empty list can call
        // back into it.
        initMenuItems();
    }

    /**
     * 初始化菜单项数据
     */
    private void initMenuItems() {
        // With no items the listener is told to hide and mItemLayouts stays empty, so a later
        // updateItemView lays out only the logo and an empty scroll view.
        if (mFloatMenuData.size() == 0) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onHideMenu();
            }
            return;
        }
        // Each call appends to mItemLayouts and only clearViews empties it, so calling updateView
        // twice duplicates the columns.
        for (int i = 0; i < mFloatMenuData.size(); i++) {
            final FloatMenuData floatMenuData = mFloatMenuData.get(i);
            // Null entries are skipped, so there can be fewer columns than list entries.
            if (floatMenuData != null) {
                LinearLayout llItem = new LinearLayout(getContext());
                LinearLayout.LayoutParams lpItem = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lpItem.setMargins(DensityUtil.dip2px(mItemMarginLeft), DensityUtil.dip2px(mItemMarginTop), DensityUtil.dip2px(mItemMarginRight), DensityUtil.dip2px(mItemMarginBottom));
                llItem.setGravity(Gravity.CENTER);
                llItem.setOrientation(LinearLayout.VERTICAL);
                llItem.setLayoutParams(lpItem);

                ImageView ivIcon = new ImageView(getContext());
                LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(
                        DensityUtil.dip2px(mItemIconSize), DensityUtil.dip2px(mItemIconSize));
                // GIF URLs load as animations with no error image; other URLs fall back to
                // jh_float_item_error.
                if (isGif(floatMenuData.getIcon())) {
                    Glide.with(getContext()).asGif().load(floatMenuData.getIcon()).into(ivIcon);
                } else {
                    Glide.with(getContext()).load(floatMenuData.getIcon()).error(R.drawable.jh_float_item_error).into(ivIcon);
                }
                lpIcon.gravity = Gravity.CENTER_HORIZONTAL;
                ivIcon.setLayoutParams(lpIcon);

                TextView tv = new TextView(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, DensityUtil.dip2px(mTextMarginTop), 0, 0);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                tv.setText(floatMenuData.getName());
                tv.setTextSize(mItemTextSize);
                tv.setTextColor(Color.WHITE);
                tv.setLayoutParams(lp);
                llItem.addView(ivIcon);
                llItem.addView(tv);
                // Each listener captures its own item and reports its name, which the manager
                // matches back to the data.
                llItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(floatMenuData.getName());
                        }
                    }
                });

                mItemLayouts.add(llItem);
            }
        }
    }

    /**
     * 菜单向左展开
     */
    public void showLogoLeft() {
        Log.d("showLogoLeft");
        updateItemView(false);
    }

    /**
     * 菜单向右展开
     */
    public void showLogoRight() {
        Log.d("showLogoRight");
        updateItemView(true);
    }

    /**
     * 配置logo位置及菜单项滚动
     */
    private void updateItemView(boolean isLogoLeft) {
        // More than MAX_ITEM_SIZE columns fix the scroll view at MAX_SCROLL_WIDTH dp so the rest
        // scroll; e.g. five columns get 200 dp, four wrap their content.
        mMenuScrollParams.width = mItemLayouts.size() > MAX_ITEM_SIZE ? DensityUtil.dip2px(MAX_SCROLL_WIDTH) : LayoutParams.WRAP_CONTENT;
        mScrollView.setLayoutParams(mMenuScrollParams);
        // 30 raw pixels of right padding are added only when the logo is first and nothing
        // scrolls, e.g. four columns with showLogoRight.
        mLlMenuLayout.setPadding(0, 0, isLogoLeft && mItemLayouts.size() <= MAX_ITEM_SIZE ? 30 : 0, 0);
        // Columns are detached first because a view that already has a parent cannot be added
        // again, which matters when this runs a second time.
        mLlMenuLayout.removeAllViews();
        for (int i = 0 ; i < mItemLayouts.size() ; i ++){
            mLlMenuLayout.addView(mItemLayouts.get(i));
        }
        // Detaches this layout's current children so the logo and scroll view can be added again
        // in the requested order.
        removeAllViews();
        // true puts the logo first with the columns to its right; false puts the columns first and
        // the logo at the end.
        if (isLogoLeft) {
            addView(mIvLogo);
            addView(mScrollView);
        } else {
            addView(mScrollView);
            addView(mIvLogo);
        }
    }

    /**
     * 点击回调
     */
    public void setFloatMenuItemListener(FloatMenuItemListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * 清空views
     */
    public void clearViews(){
        // Detaches and forgets every column and empties the strip; updateView and a showLogo call
        // are needed to fill it again.
        mLlMenuLayout.removeAllViews();
        mItemLayouts.clear();
        removeAllViews();
    }

    /**
     * 判断是否gif
     */
    private boolean isGif(String src) {
        // Case-sensitive suffix test: ".GIF", or a URL with a query after ".gif", is not treated
        // as a GIF.
        return !TextUtils.isEmpty(src) && src.endsWith(".gif");
    }

    /**
     * 静态Builder模式构建复杂对象
     */
    public static final class Builder {
        private FloatMenuConfig mFloatMenuConfig;
        private FloatMenuItemListener mOnItemClickListener;

        public Builder setFloatMenuConfig(FloatMenuConfig floatMenuConfig) {
            mFloatMenuConfig = floatMenuConfig;
            return this;
        }

        public Builder setFloatMenuItemListener(FloatMenuItemListener listener) {
            mOnItemClickListener = listener;
            return this;
        }

        public FloatMenuView create(Activity activity) {
            FloatMenuView floatMenuView = new FloatMenuView(activity);
            // Without a config every setter is skipped and the menu data stays an empty list, so
            // updateView at once reports onHideMenu.
            if (mFloatMenuConfig != null) {
                floatMenuView.setBackgroundRadius(mFloatMenuConfig.getBackgroundRadius());
                floatMenuView.setBackgroundColor(mFloatMenuConfig.getBackgroundColor());
                floatMenuView.setFloatMenuData(mFloatMenuConfig.getMenuData());
                floatMenuView.setMarginLogoLeft(mFloatMenuConfig.getMarginLogoLeft());
                floatMenuView.setMarginLogoRight(mFloatMenuConfig.getMarginLogoRight());
                floatMenuView.setItemIconSize(mFloatMenuConfig.getItemIconSize());
                floatMenuView.setItemTextSize(mFloatMenuConfig.getItemTextSize());
                floatMenuView.setItemMarginLeft(mFloatMenuConfig.getItemMarginLeft());
                floatMenuView.setItemMarginRight(mFloatMenuConfig.getItemMarginRight());
                floatMenuView.setItemMarginTop(mFloatMenuConfig.getItemMarginTop());
                floatMenuView.setItemMarginBottom(mFloatMenuConfig.getItemMarginBottom());
                floatMenuView.setTextMarginTop(mFloatMenuConfig.getTextMarginTop());
                floatMenuView.setLogoWidth(mFloatMenuConfig.getIconSize());
                floatMenuView.setLogoUrl(mFloatMenuConfig.getIconUrl());
            }
            // The listener is set before updateView so the empty-menu callback in initMenuItems
            // reaches it.
            floatMenuView.setFloatMenuItemListener(mOnItemClickListener);
            floatMenuView.updateView();
            return floatMenuView;
        }
    }

    public void setFloatMenuData(List<FloatMenuData> floatMenuData) {
        // Keeps the caller's list itself; changing it after updateView does not rebuild the
        // columns.
        mFloatMenuData = floatMenuData;
    }

    public void setBackgroundRadius(int backgroundRadius) {
        mBackgroundRadius = backgroundRadius;
    }

    /**
     * Overrides View.setBackgroundColor to only record the value, so the drawn background stays
     * the drawable set in initView.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public void setLogoWidth(int logoWidth) {
        mLogoWidth = logoWidth;
    }

    public void setLogoUrl(String logoUrl) {
        mLogoUrl = logoUrl;
    }

    public void setMarginLogoLeft(int marginLogoLeft) {
        mMarginLogoLeft = marginLogoLeft;
    }

    public void setMarginLogoRight(int marginLogoRight) {
        mMarginLogoRight = marginLogoRight;
    }

    public void setItemIconSize(int itemIconSize) {
        mItemIconSize = itemIconSize;
    }

    public void setItemTextSize(int itemTextSize) {
        mItemTextSize = itemTextSize;
    }

    public void setItemMarginLeft(int itemMarginLeft) {
        mItemMarginLeft = itemMarginLeft;
    }

    public void setItemMarginRight(int itemMarginRight) {
        mItemMarginRight = itemMarginRight;
    }

    public void setItemMarginTop(int itemMarginTop) {
        mItemMarginTop = itemMarginTop;
    }

    public void setItemMarginBottom(int itemMarginBottom) {
        mItemMarginBottom = itemMarginBottom;
    }

    public void setTextMarginTop(int textMarginTop) {
        mTextMarginTop = textMarginTop;
    }
}
