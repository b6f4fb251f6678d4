/*
 * Shows a three-tab support panel (customer chat, work-order progress and FAQ) inside a floating
 * dialog, and brings back the red-envelope float icon when it closes. onCreate builds the tab
 * beans, turns each into a CustomerTabView in the navigation bar, creates two web views that share
 * one JS bridge and one chrome client, then selects and shows the first tab. A tab click goes
 * through selectByItem to addView, which swaps the single child of the web container and reloads
 * that tab's URL. Page titles flow from the chrome client into the shared title view, and
 * dismissing destroys both web views.
 */
package com.velvonex.plugin.redenvelopefloat.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonex.base.utils.CommonUtils;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.webview.BaseWebView;
import com.velvonex.base.webview.StructureWebView;
import com.velvonex.plugin.floatmenu.submenu.customer.CustomerJsImpl;
import com.velvonex.plugin.redenvelopefloat.CustomerFaqView;
import com.velvonex.plugin.redenvelopefloat.CustomerTabBean;
import com.velvonex.plugin.redenvelopefloat.CustomerTabView;
import com.velvonex.plugin.redenvelopefloat.RedEnvelopeFloatIconManager;
import com.velvonex.sdk.mkt.R;

import java.util.ArrayList;
import java.util.List;

public class CustomerDialog extends BaseFloatDialog implements View.OnClickListener {
    private ImageView mClose;

    /**
     * Both are created once in initWebView and reused across tab switches; only the one for the
     * visible tab is attached to mWebRoot.
     */
    private BaseWebView mCustomerWebView;
    private BaseWebView mWorkOrderWebView;

    private LinearLayout navigationBar;

    private CustomerJsImpl customerJs;
    private CustomerFaqView faqView;
    private CustomerWebChromeClient customerWebChromeClient;

    private ImageView mBack;
    private TextView mTitle;

    private RelativeLayout mRoot;
    private RelativeLayout mWebRoot;

    private String customerUrl;
    private String workOrderUrl;

    /**
     * Filled by setData with indexes 0, 1 and 2; the index becomes the tab view's id and picks the
     * branch taken in addView.
     */
    private List<CustomerTabBean> customerTabBeanList = new ArrayList<>();
    /**
     * Parallel to customerTabBeanList: one view per bean, added in the same order.
     */
    private List<CustomerTabView> customerTabViews = new ArrayList<>();

    /**
     * List position of the selected tab; it is -1 until setDefaultSelect sets it to 0.
     */
    private int currentCustomerTabBeanIndex = -1;

    /**
     * The URLs are only stored here and are loaded when their tab is shown.
     */
    public CustomerDialog(Context context, String customerUrl, String workOrderUrl) {
        super(context, R.style.jh_base_dialog_style);
        this.customerUrl = customerUrl;
        this.workOrderUrl = workOrderUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setNavigationBar needs the beans from setData, and both it and initWebView dereference
        // navigationBar and mTitle, so those views must already be bound by initVariable.
        setData();
        setNavigationBar();
        initWebView();
        setDefaultSelect();
        // Shows the customer tab directly rather than through selectByItem, because
        // setDefaultSelect has already highlighted it.
        addView(customerTabBeanList.get(0));
    }

    private void setData() {
        //客服
        CustomerTabBean customerTabBean0 = new CustomerTabBean();
        // Each index equals the bean's list position, so the position kept in
        // currentCustomerTabBeanIndex and the index used as the view id name the same tab.
        customerTabBean0.setIndex(0);
        customerTabBean0.setTitle("客服");
        customerTabBean0.setName("客服");
        customerTabBean0.setIcon(R.drawable.jh_red_envelope_cs);
        customerTabBeanList.add(customerTabBean0);

        //工单
        CustomerTabBean customerTabBean1 = new CustomerTabBean();
        customerTabBean1.setIndex(1);
        customerTabBean1.setTitle("工单进度");
        customerTabBean1.setName("工单");
        customerTabBean1.setIcon(R.drawable.jh_red_envelope_work);
        customerTabBeanList.add(customerTabBean1);

        //常见问题
        CustomerTabBean customerTabBean2 = new CustomerTabBean();
        customerTabBean2.setIndex(2);
        customerTabBean2.setTitle("常见问题");
        customerTabBean2.setName("FAQ");
        customerTabBean2.setIcon(R.drawable.jh_red_envelope_faq);
        customerTabBeanList.add(customerTabBean2);
    }

    private void initWebView() {
        // One CustomerJsImpl instance and one chrome client are shared by both web views.
        customerJs = new CustomerJsImpl(mContext, true);
        customerWebChromeClient = new CustomerWebChromeClient(mContext);
        // A title reported by either page overwrites the same title view.
        customerWebChromeClient.setOnLoadCallBack(new CustomerWebChromeClient.OnLoadCallBack() {
            @Override
            public void onTitle(String title) {
                mTitle.setText(title);
            }
        });

        // The same params object is set on both views, so whichever one is attached fills
        // mWebRoot.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mWorkOrderWebView = new StructureWebView.Builder(mContext).setBaseJs(customerJs).setSpecialWebViewClient().build();
        mWorkOrderWebView.addJsInterface();
        mWorkOrderWebView.setTitleTv(mTitle);
        mWorkOrderWebView.setWebChromeClient(customerWebChromeClient);
        mWorkOrderWebView.setLayoutParams(params);

        mCustomerWebView = new StructureWebView.Builder(mContext).setBaseJs(customerJs).setSpecialWebViewClient().build();
        mCustomerWebView.addJsInterface();
        mCustomerWebView.setTitleTv(mTitle);
        mCustomerWebView.setWebChromeClient(customerWebChromeClient);
        mCustomerWebView.setLayoutParams(params);
    }

    @Override
    public int getContentView() {
        return R.layout.jh_customer_dialog;
    }

    @Override
    public void initVariable() {
        mTitle = findViewById(R.id.jh_title);
        mRoot = findViewById(R.id.jh_root);
        mWebRoot = findViewById(R.id.jh_web_root);
        mClose = findViewById(R.id.jh_close);
        mBack = findViewById(R.id.jh_back);
        navigationBar = findViewById(R.id.jh_navigation_bar);
        // Both buttons go to this dialog's onClick, which tells them apart by view id.
        mClose.setOnClickListener(this);
        mBack.setOnClickListener(this);

        setWebRootPadding(mRoot);

        setSize();
    }

    private void setNavigationBar() {
        if (customerTabBeanList != null && customerTabBeanList.size() > 0) {
            navigationBar.removeAllViews();
            for (int i = 0; i < customerTabBeanList.size(); i++) {
                CustomerTabBean customerTabBean = customerTabBeanList.get(i);
                CustomerTabView customerTabView = new CustomerTabView(mContext);
                customerTabView.setData(customerTabBean);
                // The bean index becomes the view id, and selectByItem matches against it to
                // highlight the clicked tab.
                customerTabView.setId(customerTabBean.getIndex());
                // Copied into an effectively final local so the anonymous listener can capture the
                // loop position.
                int finalI = i;
                customerTabView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectByItem(customerTabBean);
                        currentCustomerTabBeanIndex = finalI;
                    }
                });
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Tabs split the screen evenly along the bar's long side. In landscape the height
                // is divided, so a 1080 px tall screen gives each of the three tabs 360 px; in
                // portrait the width is divided the same way.
                if (CommonUtils.isScreenOrientationLandscape()) {
                    layoutParams.height = DensityUtil.getScreenHeight() / customerTabBeanList.size();
                } else {
                    layoutParams.width = DensityUtil.getScreenWidth() / customerTabBeanList.size();
                }
                layoutParams.gravity = Gravity.CENTER;
                customerTabView.setLayoutParams(layoutParams);
                navigationBar.addView(customerTabView);
                customerTabViews.add(customerTabView);
            }
        }
    }

    private void setDefaultSelect() {
        currentCustomerTabBeanIndex = 0;
        // Relies on setNavigationBar having filled customerTabViews; with an empty list get(0)
        // throws.
        customerTabViews.get(0).select(true);
    }

    private void selectByItem(CustomerTabBean customerTabBean) {
        // Only the view whose id equals the bean index is selected, and every other tab is
        // cleared.
        for (CustomerTabView customerTabView : customerTabViews) {
            if (customerTabBean.getIndex() == customerTabView.getId()) {
                customerTabView.select(true);
            } else {
                customerTabView.select(false);
            }
        }
        // Blanks the old page title until the new page reports its own, or until addView sets the
        // FAQ title.
        mTitle.setText("");
        addView(customerTabBean);
    }

    private void addView(CustomerTabBean customerTabBean) {
        // Detaches whatever tab content is showing, so the container holds at most one child.
        mWebRoot.removeAllViews();
        // History of both views is cleared on every switch, so back navigation only covers pages
        // visited since the last tab change.
        mWorkOrderWebView.clearHistory();
        mCustomerWebView.clearHistory();

        if (customerTabBean.getIndex() == 0) {
            //客服
            mCustomerWebView.loadUrl(customerUrl);
            mWebRoot.addView(mCustomerWebView);
        } else if (customerTabBean.getIndex() == 1) {
            //工单
            mWorkOrderWebView.loadUrl(workOrderUrl);
            mWebRoot.addView(mWorkOrderWebView);
        } else if (customerTabBean.getIndex() == 2) {
            //faq
            if (faqView == null) {
                // The FAQ view is built on the first visit and then reused. An index outside 0 to
                // 2 leaves the container empty.
                faqView = new CustomerFaqView(mContext);
            }
            mWebRoot.addView(faqView);
            // The FAQ view is not a web page and reports no title, so the tab's own title is
            // shown.
            mTitle.setText(customerTabBean.getTitle());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.jh_back) {
            // Back first pops the customer view's history, then the work-order view's. Only when
            // neither can go back does it close the dialog and restore the float icon.
            if (mCustomerWebView != null && mCustomerWebView.canGoBack()) {
                mCustomerWebView.goBack();
            } else {
                if (mWorkOrderWebView != null && mWorkOrderWebView.canGoBack()) {
                    mWorkOrderWebView.goBack();
                } else {
                    dismiss();
                    RedEnvelopeFloatIconManager.getInstance().showFloat();
                }
            }
        } else if (v.getId() == R.id.jh_close) {
            // Close ignores web history.
            dismiss();
            RedEnvelopeFloatIconManager.getInstance().showFloat();
        }
    }

    @Override
    public void dismiss() {
        // Each web view's onDestroy runs after the dialog itself is dismissed; the null checks
        // cover a dismiss before initWebView has run.
        super.dismiss();
        if (mCustomerWebView != null) {
            mCustomerWebView.onDestroy();
        }

        if (mWorkOrderWebView != null) {
            mWorkOrderWebView.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Same order as the back button: the customer view's history, then the work-order view's,
        // then close and restore the float icon.
        if (mCustomerWebView != null && mCustomerWebView.canGoBack()) {
            mCustomerWebView.goBack();
        } else {
            if (mWorkOrderWebView != null && mWorkOrderWebView.canGoBack()) {
                mWorkOrderWebView.goBack();
            } else {
                dismiss();
                RedEnvelopeFloatIconManager.getInstance().showFloat();
            }
        }
    }

}
