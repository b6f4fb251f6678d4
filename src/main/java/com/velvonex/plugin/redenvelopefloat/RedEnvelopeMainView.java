/*
 * Full-screen red-envelope panel: a RelativeLayout that hosts a web view bound to
 * RedEnvelopeJsImpl. The constructor must run its steps in order. It inflates the layout, finds
 * the child views, sizes the panel, and shows or hides the notch spacer. It then loads the
 * red-envelope page with the user's token. After that, an orientation listener keeps the notch
 * spacer in step with rotation. Tapping the root or pressing Back hides the panel and shows the
 * float icon through RedEnvelopeFloatIconManager.
 */
package com.velvonex.plugin.redenvelopefloat;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.bean.User;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.utils.CommonUtils;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.NotchScreenUtil;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.utils.UiUtils;
import com.velvonex.base.utils.UrlUtil;
import com.velvonex.base.webview.BaseWebView;
import com.velvonex.base.webview.StructureWebView;
import com.velvonex.sdk.mkt.R;

public class RedEnvelopeMainView extends RelativeLayout implements View.OnClickListener {
    private BaseWebView mWebView;
    private View notchView;
    private RelativeLayout mLayout;
    private RelativeLayout mWebRoot;
    private RelativeLayout mRoot;
    private OrientationEventListener orientationEventListener;
    /**
     * Optional query values passed through to the page; empty values are left out of the URL.
     */
    private String index, type;

    public RedEnvelopeMainView(Context context, String type, String index) {
        super(context);
        this.type = type;
        this.index = index;
        // Inflation must come before initVariable, because every later step reads views found
        // there.
        LayoutInflater.from(getContext()).inflate(R.layout.jh_red_envelope_main_view, this);
        initVariable();
        setWebRootWidthAndHeight();
        setNavigationBarState();
        initWebView();
        setOrientationEventListener();
    }

    public void initVariable() {
        // Notch spacer that pads the left edge in left landscape; it may be absent from the
        // layout, which setNavigationBarState tolerates.
        notchView = findViewById(R.id.jh_notch_view);
        mWebRoot = findViewById(R.id.jh_web_root);
        mRoot = findViewById(R.id.jh_root);
        mLayout = findViewById(R.id.jh_layout);
        // Both views get this listener, but onClick acts only on the root id, so a tap on the web
        // root does nothing.
        mRoot.setOnClickListener(this);
        mWebRoot.setOnClickListener(this);
    }

    private void setNavigationBarState() {
        if (notchView == null) {
            return;
        }
        if (CommonUtils.isLeftLandscape()) {
            notchView.setVisibility(VISIBLE);
            // The spacer is as wide as the notch height and fills the full height, pushing content
            // away from the cutout.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(NotchScreenUtil.getNotchScreenHeight(getContext()), RelativeLayout.LayoutParams.MATCH_PARENT);
            notchView.setLayoutParams(layoutParams);
        } else {
            notchView.setVisibility(View.GONE);
        }
    }

    public void setWebRootWidthAndHeight() {
        LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
        // Landscape uses the full height and 66% of the screen width (2400 px wide gives 1584 px).
        // Portrait uses the full width and 76% of the screen height.
        if (CommonUtils.isScreenOrientationLandscape()) {
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = (int) (DensityUtil.getScreenWidth() * 0.66);
        } else {
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = (int) (DensityUtil.getScreenHeight() * 0.76);
        }
        mLayout.setLayoutParams(layoutParams);
    }

    private void initWebView() {

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The web view's JavaScript calls go to a RedEnvelopeJsImpl, which drives the dialogs and
        // requests from the page.
        mWebView = new StructureWebView.Builder(getContext())
                .setBaseJs(new RedEnvelopeJsImpl(getContext()))
                .build();

        mWebView.addJsInterface();
        mWebView.setLayoutParams(params);
        mWebRoot.addView(mWebView);
        UiUtils.setRoundRect(mWebRoot, 18f);
        // The token comes from the most recent login user; getLatestLoginUser is called with 0.
        User mCurrentUser = UserDao.getInstance().getLatestLoginUser(0);
        String url = SharedPreferencesHelper.getObject(ConfigInfo.UrlInfo.class).getRedEnvelopeUrl();
        StringBuffer stringBuffer = new StringBuffer();
        // The URL prepared by UrlUtil.stitchingUrl is followed directly by "token=". With type "1"
        // and an empty index, the tail is "token=<token>&type=1".
        stringBuffer.append(UrlUtil.stitchingUrl(url));
        stringBuffer.append("token=");
        stringBuffer.append(mCurrentUser.getAccessToken());

        if (!TextUtils.isEmpty(type)) {
            stringBuffer.append("&type=");
            stringBuffer.append(type);
        }
        if (!TextUtils.isEmpty(index)) {
            stringBuffer.append("&index=");
            stringBuffer.append(index);
        }
        mWebView.loadUrl(stringBuffer.toString());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.jh_root) {
            RedEnvelopeFloatIconManager.getInstance().hideRedEnvelopeMainView();
            RedEnvelopeFloatIconManager.getInstance().showFloat();
        }

    }

    private void setOrientationEventListener() {
        orientationEventListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Flat-device readings are ignored. Any other reading re-checks the notch spacer,
                // since it depends only on the current landscape side.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                setNavigationBarState();
            }
        };
        // On devices without an orientation sensor the listener stays off, and the spacer keeps
        // its initial state.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        } else {
            orientationEventListener.disable();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (orientationEventListener != null) {
            // Stops sensor updates once the panel leaves the window.
            orientationEventListener.disable();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key release is handled, and returning true consumes it. Key-down and other keys
        // go to normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            RedEnvelopeFloatIconManager.getInstance().hideRedEnvelopeMainView();
            RedEnvelopeFloatIconManager.getInstance().showFloat();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
