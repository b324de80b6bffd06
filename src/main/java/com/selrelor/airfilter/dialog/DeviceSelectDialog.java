/*
 * Bottom sheet that lists the user's bound devices and records which one was picked. Building the
 * views requests the bound devices, stores a jm_did to device_id map in AirFilterManager, and
 * preselects the last saved device before filling the list. Picking a row dismisses the dialog,
 * saves that device's jm_did through BindStore and forwards the device to the listener from
 * setOnDeviceSelectListener. The add button dismisses the dialog and starts the model lookup in
 * DialogManager.
 */
package com.selrelor.airfilter.dialog;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelor.airfilter.R;
import com.selrelor.airfilter.adapter.MyDeviceAdapter;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.GetDeviceByUidRsp;
import com.selrelor.airfilter.manager.AirFilterManager;
import com.selrelor.airfilter.device.BindStore;
import com.selrelor.airfilter.common.util.DensityUtils;
import com.selrelor.airfilter.common.util.KeyboardUtils;
import com.selrelor.airfilter.http.callback.ApiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class DeviceSelectDialog extends BaseDialog {

	/**
	 * Single backing list shared with the adapter; setDevices and the failure paths change it in
	 * place rather than replacing it.
	 */
	private List<GetDeviceByUidRsp.DataBean> devices = new ArrayList<>();
	private TextView addButton;
	private RecyclerView deviceList;
	private LinearLayoutManager layoutManager;
	private MyDeviceAdapter deviceAdapter;
	private MyDeviceAdapter.DeviceSelectListener selectListener;

	private String title;
	private String addLabel;
	private TextView titleView;

	public DeviceSelectDialog(Context context) {
		super(context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_my_devices;
	}

	@Override
	public void initViews(View view) {
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Fixed height of 246 dp; the base class sets only width and gravity.
		layoutParams.height = DensityUtils.dp2px(246.0F);
		window.setAttributes(layoutParams);

		title = context.getString(R.string.device_selection);
		addLabel = context.getString(R.string.add_label);

		titleView = (TextView) view.findViewById(R.id.dialog_title);
		addButton = (TextView) view.findViewById(R.id.btn_add_new_device);
		titleView.setText(title);
		addButton.setText(addLabel);

		deviceList = (RecyclerView) view.findViewById(R.id.device_list);
		layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

		deviceAdapter = new MyDeviceAdapter(context);
		deviceList.setAdapter(deviceAdapter);
		deviceAdapter.setDevices(devices);

		deviceList.setLayoutManager(layoutManager);
		deviceList.setItemAnimator(new DefaultItemAnimator());

		bindListeners();
		// Runs on the first show, because initViews is called from onCreate.
		refresh();
	}

	private void bindListeners() {

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps that KeyboardUtils.isFastClick reports as fast are ignored, so the model
				// query is not started for them.
				if(!KeyboardUtils.isFastClick()){
					dismiss();
					DialogManager.getInstance().queryDeviceModels(getContext());
				}
			}
		});

		deviceAdapter.setSelectionListener(new MyDeviceAdapter.DeviceSelectListener() {
			@Override
			public void onDeviceSelected(GetDeviceByUidRsp.DataBean device) {
				dismiss();
				// markSelected reads this saved id on the next load to preselect the device.
				BindStore.saveLastDevice(getContext(), device.jm_did);
				if (selectListener != null) {
					selectListener.onDeviceSelected(device);
				}
			}
		});
	}

	public void setDevices(List<GetDeviceByUidRsp.DataBean> list) {
		// A null list is ignored and the current rows stay. Before the first show the adapter is
		// null and only devices is filled; initViews later hands that list to the new adapter.
		if (list != null) {
			markSelected(list);
			devices.clear();
			devices.addAll(list);
			if (deviceAdapter != null) deviceAdapter.setDevices(devices);
		}
	}

	/**
	 * Example: saved id "b" over [a, b, c] marks only b; saved id "z" clears every flag and then
	 * marks a. With no saved id the flags are left as they came.
	 */
	private void markSelected(List<GetDeviceByUidRsp.DataBean> list) {
		if (list != null && !list.isEmpty()) {
			String lastDevice = BindStore.getLastDevice(getContext());
			if (!TextUtils.isEmpty(lastDevice)) {
				boolean inList = false;
				for (GetDeviceByUidRsp.DataBean v: list) {
					v.isSelected = TextUtils.equals(v.jm_did, lastDevice);
					inList = inList || TextUtils.equals(v.jm_did, lastDevice);
				}
				// saved device no longer bound: fall back to the first one
				if (!inList) list.get(0).isSelected = true;
			}
		}
	}

	public void setOnDeviceSelectListener(MyDeviceAdapter.DeviceSelectListener selectListener) {
		this.selectListener = selectListener;
	}

	private void refresh() {
		AirFilterManager.getInstance().fetchBoundDevices();
		fetchBoundDevices();
	}

	private void fetchBoundDevices() {
		AirApi.getDeviceByUid(new ApiCallback<GetDeviceByUidRsp>() {
			@Override
			public void onFailure(Call call, Exception e) {
				devices.clear();
				Toast.makeText(context, R.string.get_bound_devices_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(Call call, GetDeviceByUidRsp response) {
				// A missing or empty data list is handled like a failure: toast and empty list.
				if (response != null && response.data != null && response.data.size() > 0) {
					saveDeviceMap(response);
					setDevices(response.data);
				} else {
					Toast.makeText(context, R.string.get_bound_devices_failed, Toast.LENGTH_SHORT).show();
					devices.clear();
				}
			}
		});
	}

	private void saveDeviceMap(GetDeviceByUidRsp response) {
		// If two entries share a jm_did, the last device_id seen wins.
		Map<String, String> devices = new HashMap<>();
		for (GetDeviceByUidRsp.DataBean v: response.data) {
			devices.put(v.jm_did, v.device_id);
		}
		AirFilterManager.getInstance().updateDidMap(devices);
	}
}
