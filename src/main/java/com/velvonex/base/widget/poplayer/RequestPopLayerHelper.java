/*
 * Fetches the popup list for one type, turns each returned item into a PopLayer holding a
 * TipsDialog, and shows every one its strategy allows. Items are handled in array order and each
 * is shown straight away. A day-interval strategy is attached only when the item carries a
 * non-empty day_interval. Choosing go opens the item's jump URL through an ACTION_VIEW intent.
 */
package com.velvonex.base.widget.poplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velvonex.base.bean.User;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.network.ResponseResult;
import com.velvonex.base.utils.Log;
import com.velvonex.base.webview.entity.JumpTipsEntity;
import com.velvonex.base.widget.dialog.TipsDialog;
import com.velvonex.base.widget.poplayer.strategy.DayIntervalStrategy;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按类型请求弹窗列表，每个弹窗建一个 PopLayer（有天数间隔时用 DayIntervalStrategy），策略允许时展示
 * 提示弹窗（标题、内容、前往跳转地址）。退出弹窗由退出流程自己展示，这里不处理。
 */
public class RequestPopLayerHelper {

    public void request(final Context context, final int type, String extend) {
        if (type == PopLayerType.EXIT) {
            Log.d("RequestPopLayerHelper, exit pop layer is shown by exit");
            return;
        }
        // Without a logged-in user the request is sent with an empty token.
        String accessToken = "";
        User user = UserDao.getInstance().getLatestLoginUser(0);
        if (user != null) {
            accessToken = user.getAccessToken();
        }
        HttpHelperUtils.getPopupList(type, extend, accessToken, new HttpCallBack<JSONObject>() {
            @Override
            public void onFinished(ResponseResult<JSONObject> responseResult) {
                // Status 1 with a data object is the only accepted result; anything else is logged
                // and no popup is shown.
                if (responseResult.getStatusCode() != 1 || responseResult.getData() == null) {
                    Log.e("request pop layer fail, type " + type + ": " + responseResult.getMessage());
                    return;
                }
                JSONArray popupArray = responseResult.getData().optJSONArray("popup");
                if (popupArray == null) {
                    return;
                }
                // A null or non-object entry is skipped without stopping the loop.
                for (int i = 0; i < popupArray.length(); i++) {
                    JSONObject popup = popupArray.optJSONObject(i);
                    if (popup != null) {
                        showPopLayer(context, popup);
                    }
                }
            }
        });
    }

    private void showPopLayer(final Context context, JSONObject popup) {
        // The same item JSON is read two ways: Gson fills the entity fields, and frequency and
        // day_interval, which the entity does not map, are read directly. A missing frequency
        // reads as 0 and a missing day_interval as an empty string.
        final JumpTipsEntity entity = new Gson().fromJson(popup.toString(), JumpTipsEntity.class);
        String dayInterval = popup.optString("day_interval");
        PopLayer popLayer = new PopLayer(entity.getPopupId(), popup.optInt("frequency"), dayInterval);
        TipsDialog tipsDialog = new TipsDialog(context);
        // The jump text becomes the dialog body, with fixed cancel and go labels; cancel does
        // nothing beyond closing.
        tipsDialog.setTips(entity.getTitle(), entity.getJumpText(), "取消", "前往");
        tipsDialog.setOnClickListener(new TipsDialog.OnClickListener() {
            @Override
            public void onPositiveClick() {
                jump(context, entity.getJumpUrl());
            }

            @Override
            public void onNegativeClick() {
            }
        });
        popLayer.setPopLayerDialog(tipsDialog);
        // An empty day_interval leaves no strategy, so this popup is shown on every request.
        if (!TextUtils.isEmpty(dayInterval)) {
            popLayer.setStrategy(new DayIntervalStrategy(popLayer));
        }
        popLayer.show(context);
    }

    private void jump(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed when the context is not an Activity, since starting an activity from such a
            // context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("pop layer jump error: " + e);
        }
    }
}
