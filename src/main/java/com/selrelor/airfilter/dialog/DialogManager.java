/*
 * Lazily created singleton that builds and shows the settings and device-choice dialogs, keeping
 * the most recent one of each kind so it can be dismissed later. Each show method creates a fresh
 * dialog and overwrites the stored reference, so each dismiss method acts only on the latest one
 * of its kind; dismissAll calls the five dismiss methods. queryDeviceModels drives the add-device
 * flow: it fetches all device models, then opens AddDeviceActivity directly for a single model or
 * shows a chooser list when there are several.
 */
package com.selrelor.airfilter.dialog;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelor.airfilter.R;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.DeviceNodeRsp;
import com.selrelor.airfilter.airapi.bean.device.GetAllDeviceModelsRsp;
import com.selrelor.airfilter.airapi.bean.ui.UIBean;
import com.selrelor.airfilter.device.BindStore;
import com.selrelor.airfilter.common.util.DensityUtils;
import com.selrelor.airfilter.util.log.Logger;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.match.AddDeviceActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class DialogManager {


    /**
     * Created on the first getInstance call and only assigned there, so the one instance lives as
     * long as the class stays loaded.
     */
    private static DialogManager instance;
    private ListDialog stallDialog;
    private ListDialog otherDialog;
    private TimerPanelDialog timerDialog;
    private ListDialog logoutDialog;
    private static final String TAG = DialogManager.class.getSimpleName();
    private ListDialog unknownDeviceDialog;


    private DialogManager() {

    }

    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void dismissAll() {
        dismissLogoutDialog();
        dismissTimerPanel();
        dismissUnknownDevices();
        dismissOtherSettings();
        dismissStallSettings();
    }

    /**
     * The listener receives the clicked row position, which indexes settings.list.
     */
    public void showStallSettings(Context context, DeviceNodeRsp.DataBean.NodeBean settings, AdapterView.OnItemClickListener listener) {
        // A missing node or option list shows nothing.
        if (settings == null || settings.list == null) return;
        View header = LayoutInflater.from(context).inflate(R.layout.layout_stall_header, null);
        // Header height of 44 dp in pixels; a positive height is what makes ListDialog show the
        // header.
        int headerHeight = DensityUtils.dp2px(44.0F);
        ((TextView)header.findViewById(R.id.title)).setText(context.getString(R.string.wind_speed_settings));

        List<UIBean> items = new ArrayList<>();
        // Rows follow settings.list order, and the row whose key equals settings.value starts
        // checked.
        for (DeviceNodeRsp.DataBean.NodeBean.SubBean item: settings.list) {
            UIBean bean = new UIBean(item.show_name, "icon_check");
            if (TextUtils.equals(item.key, settings.value)) bean.isSelected = true;
            items.add(bean);
        }

        stallDialog = new ListDialog(context, R.layout.layout_setting_stalls_item, items, header, headerHeight);
        stallDialog.setOnItemClickListener(listener);
        stallDialog.show();
    }

    public void dismissStallSettings() {
        if (stallDialog != null) stallDialog.dismiss();
    }

    public void showOtherSettings(Context context, AdapterView.OnItemClickListener listener) {
        // Click positions 0, 1 and 2 map to rename, unlink and cancel in this order.
        String[] items = new String[]{
                context.getString(R.string.change_device_name),
                context.getString(R.string.unlink),
                context.getString(R.string.cancel)
        };
        otherDialog = new ListDialog(context, R.layout.layout_setting_other_item, items);
        otherDialog.setOnItemClickListener(listener);
        otherDialog.show();
    }

    public void dismissOtherSettings() {
        if (otherDialog != null) otherDialog.dismiss();
    }

    /**
     * As with showStallSettings, a null node or option list shows nothing.
     */
    public void showTimerPanel(Context context, DeviceNodeRsp.DataBean.NodeBean settings, AdapterView.OnItemSelectedListener listener) {
        if (settings == null || settings.list == null) return;
        timerDialog = new TimerPanelDialog(context);
        List<String> data = new ArrayList<>();
        // Labels keep list order, so the index the timer panel reports maps straight back to
        // settings.list.
        for (int i = 0; i < settings.list.size(); i++) {
            data.add(settings.list.get(i).show_name);
        }
        timerDialog.setData(data);
        timerDialog.setOnItemSelectedListener(listener);
        // show runs onCreate and therefore initViews first, so the index set next goes directly to
        // the built wheel.
        timerDialog.show();
        // The wheel shows this index and confirming without scrolling reports it.
        timerDialog.setSelectedIndex(0);
    }

    public void dismissTimerPanel() {
        if (timerDialog != null) timerDialog.dismiss();
    }

    public void showLogoutDialog(Context context, AdapterView.OnItemClickListener listener) {
        // Position 0 is the logout row, position 1 is cancel.
        String[] items = new String[]{
                context.getString(R.string.exit_login),
                context.getString(R.string.cancel)
        };
        logoutDialog = new ListDialog(context, R.layout.layout_setting_other_item, items);
        logoutDialog.setOnItemClickListener(listener);
        logoutDialog.show();
    }

    public void dismissLogoutDialog() {
        if (logoutDialog != null) logoutDialog.dismiss();
    }

    public void queryDeviceModels(final Context context) {
        // Both callbacks use the given context for toasts and, on success, to start the activity.
        AirApi.getAllDeviceModels(new ApiCallback<GetAllDeviceModelsRsp>() {
            @Override
            public void onFailure(Call call, Exception e) {
                Toast.makeText(context, context.getString(R.string.get_data_error), Toast.LENGTH_SHORT).show();
                Logger.error(TAG, "onFailure()..." + e);
                // Closes any chooser left open from an earlier query.
                dismissUnknownDevices();
            }

            @Override
            public void onSuccess(Call call, GetAllDeviceModelsRsp rsp) {
                Logger.info(TAG, "onResponse()...success");
                if (rsp != null && rsp.data != null) {
                    // Exactly one model skips the chooser. A null response, null data or an empty
                    // list falls through to the error log and toast below.
                    if (rsp.data.size() == 1) {
                        openAddDevice(rsp.data.get(0), context);
                        return;
                    } else if (rsp.data.size() > 1) {
                        showUnknownDevices(context, rsp);
                        return;
                    }
                }
                Logger.error(TAG, "onResponse()...data is empty");
                Toast.makeText(context, "data is empty", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showUnknownDevices(final Context context, final GetAllDeviceModelsRsp rsp) {
        if (rsp == null || rsp.data == null) return;
        List<UIBean> items = new ArrayList<>();
        for (GetAllDeviceModelsRsp.DataBean item: rsp.data) {
            UIBean bean = new UIBean(item.device_name);
            // The model's icon goes into the bean's unchecked field, which the row layout uses.
            bean.unchecked = item.icon;
            items.add(bean);
        }

        unknownDeviceDialog = new ListDialog(context, R.layout.layout_login_unknowdevice_item, items);
        unknownDeviceDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed first, whatever the position, before any activity starts.
                unknownDeviceDialog.dismiss();
                // The bounds check stops a position outside rsp.data from opening anything.
                if (position >= 0 && position < rsp.data.size()) {
                    GetAllDeviceModelsRsp.DataBean deviceItem = rsp.data.get(position);
                    openAddDevice(deviceItem, context);
                }
            }
        });
        unknownDeviceDialog.show();
    }

    public void dismissUnknownDevices() {
        if (unknownDeviceDialog != null) unknownDeviceDialog.dismiss();
    }

    private void openAddDevice(GetAllDeviceModelsRsp.DataBean item, Context context) {
        // The chosen model's device model, product key and product secret travel as intent extras.
        Intent intent = new Intent(context, AddDeviceActivity.class);
        intent.putExtra("SearchDeviceActivity_EXTRA_DEVICE_MODEL", item.device_model);
        intent.putExtra("SearchDeviceActivity_EXTRA_PRODUCT_KEY", item.product_key);
        intent.putExtra("SearchDeviceActivity_EXTRA_PRODUCT_SECRET", item.product_secret);
        // Both H5 values are saved in BindStore before the activity starts.
        BindStore.saveH5Indication(context, item.h5_indication);
        BindStore.saveH5Failed(context, item.h5_failed);
        context.startActivity(intent);
    }
}
