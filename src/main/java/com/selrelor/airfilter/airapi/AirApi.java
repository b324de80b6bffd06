/*
 * Builds one OkHttp request per server endpoint and passes it, along with the caller's
 * ApiCallback, to a sender. Most calls post a form body through the shared AirHttpManager
 * instance, which also supplies the uid that the user- and device-scoped calls send. The SMS-code
 * and dynamic-login calls go instead through a sender made by SignerFactory for the app context.
 * The image-code call is a GET that carries its parameters in the query string. Each URL is
 * baseUrl followed by a fixed path, and the two push calls can return without sending anything.
 */
package com.selrelor.airfilter.airapi;

import android.os.Build;
import android.text.TextUtils;

import com.selrelor.airfilter.MainApplication;
import com.selrelor.airfilter.airapi.bean.device.BindDeviceRsp;
import com.selrelor.airfilter.airapi.bean.device.DeleteBindDeviceRsp;
import com.selrelor.airfilter.airapi.bean.device.DeviceNodeRsp;
import com.selrelor.airfilter.airapi.bean.device.GetAllDeviceModelsRsp;
import com.selrelor.airfilter.airapi.bean.device.GetCommandResultRsp;
import com.selrelor.airfilter.airapi.bean.device.GetDeviceByUidRsp;
import com.selrelor.airfilter.airapi.bean.device.GetDeviceShowParametersByDidRsp;
import com.selrelor.airfilter.airapi.bean.device.PushRsp;
import com.selrelor.airfilter.airapi.bean.device.SendCommandRsp;
import com.selrelor.airfilter.airapi.bean.device.UpdateDeviceInfoRsp;
import com.selrelor.airfilter.airapi.bean.device.UpdateDeviceParamRsp;
import com.selrelor.airfilter.airapi.bean.user.GetPhotoIdentifyCodeRsp;
import com.selrelor.airfilter.airapi.bean.user.GetSMSIdentifyCodeRsp;
import com.selrelor.airfilter.airapi.bean.user.LoginRsp;
import com.selrelor.airfilter.common.AppContext;
import com.selrelor.airfilter.common.util.DeviceIdUtil;
import com.selrelor.airfilter.device.ScreenUtils;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.push.PushUtils;
import com.selrelor.airfilter.token.SignerFactory;

import okhttp3.FormBody;
import okhttp3.Request;

public class AirApi {

    /**
     * Every path below begins with a slash and is appended as is, so a baseUrl ending in a slash
     * would produce a double slash.
     */
    public static final String baseUrl = AirHttpManager.baseUrl;

    /**
     * 绑定设备
     */
    public static void bindDevice(String deviceModel, String deviceMac, String deviceId, String deviceName, String deviceStatus,
                                  ApiCallback<BindDeviceRsp> callback) {
        // The uid is read from AirHttpManager each time this runs, not passed by the caller.
        // device_id here is the caller's value, distinct from the jm_did that later device calls
        // use.
        FormBody body = new FormBody.Builder()
                .add("uid", AirHttpManager.getInstance().getUid())
                .add("device_model", deviceModel)
                .add("device_mac", deviceMac)
                .add("device_id", deviceId)
                .add("device_name", deviceName)
                .add("device_status", deviceStatus)
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/User/BindDevice")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }

    /**
     * Names the device by jm_did, the id returned in BindDeviceRsp, together with the current uid;
     * the reply carries no typed data.
     */
    public static void deleteBindDevice(String jm_did, ApiCallback<DeleteBindDeviceRsp> callback) {
        FormBody body = new FormBody.Builder()
                .add("uid", AirHttpManager.getInstance().getUid())
                .add("jm_did", jm_did)
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/User/deleteBindDevice")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }

    /**
     * 修改设备信息
     */
    public static void updateDeviceInfo(String did, String deviceName, ApiCallback<UpdateDeviceInfoRsp> callback) {
        // Sends only jm_did and the new name; unlike bindDevice and sendCommand, no uid is added
        // to this request.
        FormBody body = new FormBody.Builder()
                .add("jm_did", did)
                .add("device_name", deviceName)
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/Device/UpdateDeviceInfo")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }

    /**
     * 向设备发送命令
     */
    public static void sendCommand(String did, String command, ApiCallback<SendCommandRsp> callback) {
        // Posts uid, jm_did and the command text as given; the command string gets no checking
        // here beyond the form encoding FormBody applies.
        FormBody body = new FormBody.Builder()
                .add("uid", AirHttpManager.getInstance().getUid())
                .add("jm_did", did)
                .add("command", command)
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/Device/SendCommand")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }

    /**
     * 更新设备属性参数的值（更新可操作属性参数的标签）
     */
    public static void updateDeviceParam(String did, String param, ApiCallback<UpdateDeviceParamRsp> callback) {
        // Like updateDeviceInfo, this sends no uid, and param is forwarded unchanged.
        FormBody body = new FormBody.Builder()
                .add("jm_did", did)
                .add("param", param)
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/Device/UpdateDeviceParam")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }

    public static void getCommandResult(String commandIds, ApiCallback<GetCommandResultRsp> callback) {
        // commandIds goes as one string in a single form field, command_ids; the reply lists one
        // result per command, each with an int command_id.
        FormBody body = new FormBody.Builder()
                .add("uid", AirHttpManager.getInstance().getUid())
                .add("command_ids", commandIds)
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/Device/GetCommandResult")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }

    public static void getAllDeviceModels(ApiCallback<GetAllDeviceModelsRsp> callback) {
        // An empty FormBody still makes this a POST; the request carries no uid or other
        // parameter.
        FormBody body = new FormBody.Builder()
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/Device/GetAllDeviceModels")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }

    /**
     * 获取当前用户的设备信息
     */
    public static void getDeviceByUid(ApiCallback<GetDeviceByUidRsp> callback) {
        // The current uid is sent under the name jm_user_id here, not uid as in the other calls.
        FormBody body = new FormBody.Builder()
                .add("jm_user_id", AirHttpManager.getInstance().getUid())
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/Device/GetDeviceByUid")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }

    public static void getDeviceParameterListByDid(String did, ApiCallback<DeviceNodeRsp> callback) {
        // The reply is parsed into DeviceNodeRsp, whose onParse then builds its flattened
        // show-parameter list.
        FormBody body = new FormBody.Builder()
                .add("jm_did", did)
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/Device/GetDeviceParameterListByDid")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }

    /**
     * 获取设备的显示属性
     */
    public static void getDeviceShowParametersByDid(String did, ApiCallback<GetDeviceShowParametersByDidRsp> callback) {
        // The reply has a simpler shape than getDeviceParameterListByDid: show parameters arrive
        // as a plain list with no flattening step.
        FormBody body = new FormBody.Builder()
                .add("jm_did", did)
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/Device/GetDeviceShowParamtersByDid")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }


    /**
     * 发送短信验证码
     *
     * @param mobile   手机号
     * @param code     图形验证码
     */
    public static void sendSmsIdentifyCode(String mobile, String code, ApiCallback<GetSMSIdentifyCodeRsp> callback) {
        // A null or empty code is sent as an empty string, so the code field is always present.
        // The same client_v, platform and from literals appear in getPhotoIdentifyCode and
        // loginByDynamicCode.
        FormBody body = new FormBody.Builder()
                .add("client_v", "1200")
                .add("platform", "android")
                .add("mobile", mobile)
                .add("from", "iot_app_dynamic_login")
                .add("code", TextUtils.isEmpty(code) ? "" : code)
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/userCenter/Airfilter/Mobile/SmsVerifyCode")
                .post(body)
                .build();
        // Sent through a sender that SignerFactory builds for the application context, rather than
        // through AirHttpManager.
        SignerFactory.create(AppContext.getContext()).enqueue(request, callback);
    }

    /**
     * 获取图形验证码
     */
    public static void getPhotoIdentifyCode(ApiCallback<GetPhotoIdentifyCodeRsp> callback) {
        String url = baseUrl + "/userCenter/Iot/VerifyCode/Show";
        // This is a GET with no body, so the three fixed values that sendSmsIdentifyCode posts as
        // form fields are written into the query string by hand.
        Request request = new Request.Builder()
                .url(url + "?client_v=1200&platform=android&from=iot_app_dynamic_login")
                .get()
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }

    /**
     * 凭动态验证码登录
     */
    public static void loginByDynamicCode(String dynamicCode, String mobile, ApiCallback<LoginRsp> callback) {
        // The dynamic code travels as mobilecode. device_id comes from DeviceIdUtil rather than
        // from the caller, and pushLogin gets it from the same helper.
        FormBody body = new FormBody.Builder()
                .add("client_v", "1200")
                .add("platform", "android")
                .add("mobilecode", dynamicCode)
                .add("mobile", mobile)
                .add("from", "iot_app_dynamic_login")
                .add("device_id", DeviceIdUtil.getDeviceId(AppContext.getContext()))
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/userCenter/Airfilter/Login/Dynamic")
                .post(body)
                .build();
        // Like sendSmsIdentifyCode, this goes through a SignerFactory sender. Nothing from
        // LoginRsp is stored here; it reaches only the callback.
        SignerFactory.create(AppContext.getContext()).enqueue(request, callback);
    }

    public static void pushLogin(String cid, ApiCallback<PushRsp> callback) {
        // With a null or empty cid the request is skipped and the callback is never called, so
        // callers cannot wait on it for completion.
        if (!TextUtils.isEmpty(cid)) {
            // type is pad when ScreenUtils.isTablet reports true for MainApplication.instance,
            // otherwise phone; model and brand come from android.os.Build.
            FormBody body = new FormBody.Builder()
                    .add("platform", "android")
                    .add("sdk_vendor", "GTPush")
                    .add("model", Build.MODEL)
                    .add("brand", Build.BRAND)
                    .add("type", ScreenUtils.isTablet(MainApplication.instance) ? "pad" : "phone")
                    .add("sdk_reg_id", cid)
                    .add("app_version", "1200")
                    .add("device_id", DeviceIdUtil.getDeviceId(AppContext.getContext()))
                    .build();
            Request request = new Request.Builder()
                    .url(baseUrl + "/userCenter/Airfilter/Push/Login")
                    .post(body)
                    .build();
            AirHttpManager.getInstance().sendRequest(request, callback);
        }
    }

    public static void pushLogout(ApiCallback<PushRsp> callback) {
        // As in pushLogin, with an empty registration id nothing is sent and the callback is never
        // invoked; no device_id is sent.
        String regId = PushUtils.getRegId();
        if (TextUtils.isEmpty(regId)) {
            return;
        }
        // Unlike pushLogin, the registration id comes from PushUtils rather than from the caller.
        FormBody body = new FormBody.Builder()
                .add("sdk_vendor", "GTPush")
                .add("model", Build.MODEL)
                .add("brand", Build.BRAND)
                .add("type", ScreenUtils.isTablet(MainApplication.instance) ? "pad" : "phone")
                .add("platform", "android")
                .add("sdk_reg_id", regId)
                .add("app_version", "1200")
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/userCenter/Airfilter/Push/Logout")
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, callback);
    }
}
