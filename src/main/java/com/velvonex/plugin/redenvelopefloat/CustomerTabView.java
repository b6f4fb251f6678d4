/*
 * Shows one tab entry as an icon with a name, filled from a tab bean. A selected tab tints both
 * the icon and the name light orange. An unselected tab clears the icon tint and shows the name in
 * white.
 */
package com.velvonex.plugin.redenvelopefloat;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonex.sdk.mkt.R;

public class CustomerTabView extends RelativeLayout {
    private ImageView icon;
    private TextView name;
    private CustomerTabBean mTabBean;

    public CustomerTabView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.jh_customer_tab_item, this);
        initView();
    }

    private void initView() {
        icon = findViewById(R.id.jh_iv_icon);
        name = findViewById(R.id.jh_tv_name);
    }

    /**
     * Stores the bean and draws it at once, so any earlier selected look is replaced by the
     * unselected one.
     */
    public void setData(CustomerTabBean customerTabBean) {
        mTabBean = customerTabBean;
        updateView();
    }

    public CustomerTabBean getData() {
        return mTabBean;
    }

    public void updateView() {
        // A null bean leaves the views and their current look as they are.
        if (mTabBean != null) {
            icon.setImageResource(mTabBean.getIcon());
            name.setText(mTabBean.getName());
            normal();
        }
    }

    /**
     * Only changes colours, so setData must already have been called for the tab to show an icon
     * and a name.
     */
    public void select(boolean isChecked) {
        if (isChecked) {
            check();
        } else {
            normal();
        }
    }

    private void normal() {
        icon.clearColorFilter();
        name.setTextColor(getContext().getResources().getColor(R.color.jh_white));
    }

    private void check() {
        icon.setColorFilter(getContext().getResources().getColor(R.color.jh_light_orange));
        name.setTextColor(getContext().getResources().getColor(R.color.jh_light_orange));
    }
}
