/*
 * Drives the home screen for a user's air filters: it loads the bound device list, picks the
 * current device, fetches that device's parameter tree into rootNode and renders it through an
 * operation panel, a PM2.5 gauge, text readouts and the title bar. rootNode is kept in sync from
 * three sources: the initial parameter request, LAN pushes delivered through onCommandResult, and
 * polled show-parameter results delivered through onShowParamsResult. Each source is filtered by
 * isJmDidValid and by whether the last-selected device is a LAN device. The online flag together
 * with the "power" node's value decides which controls are enabled and whether readings are shown.
 * Commands go through sendCommand, which disables the node and shows a non-cancelable loading
 * fragment until AirFilterManager reports success or error. requestDeviceNode must register the
 * device callback before requestNodeFromApi fills rootNode; until then notifyPanel and the find
 * helpers only log.
 */
package com.selrelor.airfilter.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.account.LoginActivity;
import com.selrelor.airfilter.adapter.MyDeviceAdapter.DeviceSelectListener;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.DeleteBindDeviceRsp;
import com.selrelor.airfilter.airapi.bean.device.DeviceNodeRsp;
import com.selrelor.airfilter.airapi.bean.device.GetDeviceByUidRsp;
import com.selrelor.airfilter.airapi.bean.device.GetDeviceShowParametersByDidRsp;
import com.selrelor.airfilter.airapi.bean.device.PushRsp;
import com.selrelor.airfilter.common.AppContext;
import com.selrelor.airfilter.common.util.ButtonStyleUtil;
import com.selrelor.airfilter.common.util.DensityUtils;
import com.selrelor.airfilter.common.util.KeyboardUtils;
import com.selrelor.airfilter.util.log.Logger;
import com.selrelor.airfilter.device.AppExitHandler;
import com.selrelor.airfilter.device.BindStore;
import com.selrelor.airfilter.dialog.DeviceSelectDialog;
import com.selrelor.airfilter.dialog.DialogManager;
import com.selrelor.airfilter.dialog.LoadingFragment;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.http.exception.RefreshTokenException;
import com.selrelor.airfilter.manager.AirFilterManager;
import com.selrelor.airfilter.pm25.CountdownHandler;
import com.selrelor.airfilter.pm25.Pm25UpdateHandler;
import com.selrelor.airfilter.test.TempBindDeviceActivity;
import com.selrelor.airfilter.widget.OperationPanel;
import com.selrelor.airfilter.widget.SettingEmptyPanel;
import com.selrelor.airfilter.widget.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class HomeActivity extends BaseActivity {

	private final static String TAG = "HomeActivity";

	/**
	 * Shown in panelContainer when there is no device or no usable parameter data; its click
	 * handler is attached the first time it is added, in showEmptyPanel.
	 */
	private SettingEmptyPanel emptyPanel;
	/**
	 * Lists rootNode.operationParamters; notifyPanel hands it the list through updateData after
	 * each state change.
	 */
	private OperationPanel settingPanel;
	private TitleBar titleBar;
	/**
	 * Hosts either emptyPanel or settingPanel; showEmptyPanel and addSettingPanel both call
	 * removeAllViews before adding theirs.
	 */
	private FrameLayout panelContainer;

	/**
	 * Receives the parsed PM2.5 value with its status list from updatePmGauge, or -1 and null to
	 * show the gauge off.
	 */
	private Pm25UpdateHandler pmGauge;
	/**
	 * Countdown for the power_time node; each tick calls notifyPanel(false), which only redraws
	 * the current list without recomputing node states.
	 */
	private CountdownHandler	timeView;
	private ImageView progressBar;
	private TextView pmTitle;
	private TextView offlineTips;

	private DialogManager dialogHelper;

	/**
	 * Parameter tree of the current device from getDeviceParameterListByDid. It is null until that
	 * request succeeds, and it is set back to null when the request fails or the device is
	 * removed.
	 */
	private DeviceNodeRsp.DataBean rootNode;
	/**
	 * Entry of deviceList being shown; its jm_did is what isJmDidValid compares every incoming
	 * device callback against.
	 */
	private GetDeviceByUidRsp.DataBean currentDevice;
	private List<GetDeviceByUidRsp.DataBean> deviceList = new ArrayList<>();
	/**
	 * Loading fragment shown non-cancelable while a command is in flight; it is dismissed by the
	 * command callback, or early by sendCommandRequest.
	 */
	private LoadingFragment commandQueue = new LoadingFragment();
	/**
	 * Last LAN push message. requestDeviceNode clears it, and requestNodeFromApi replays it
	 * through updateDataToNodes so that a push that arrived before rootNode was loaded still gets
	 * applied.
	 */
	private Map<String, Object> nodeData;
	/**
	 * True when the device is considered reachable; set from device_status, the "offline" show
	 * value, LAN status changes and pushes.
	 */
	private boolean online = false;

	/**
	 * Maps each operation symbol to its 1-based position in operationParamters; requestNodeFromApi
	 * fills it and sendCommandRequest passes it on. It is static and never cleared here, so
	 * symbols from a previously viewed device remain until the same symbol is written again.
	 */
	static Map<String, Integer> operationIndexes = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, because the view ids come from
		// whichever layout initContentView picks.
		initContentView();
		Logger.info(TAG, "onCreate()...life...");

		//进度条旋转
		progressBar = (ImageView) findViewById(R.id.iv_progressbar);
		pmTitle = (TextView) findViewById(R.id.tv_pmtitle);
		offlineTips = (TextView) findViewById(R.id.tvDeviceOfflineTips);
		pmGauge = new Pm25UpdateHandler(context, (TextView)findViewById(R.id.tv_pmvalue), findViewById(R.id.im_off), progressBar);
		timeView = new CountdownHandler() {
			@Override
			public void onTick() {
				notifyPanel(false);
			}
		};
		dialogHelper = DialogManager.getInstance();
		// Clears the filter-life text before any device data exists.
		updateRemainingHours(true, "");

		// 标题
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		// A null title puts the title bar in its no-device state.
		updateTitleBar(null);

		// 悬浮条
		panelContainer = (FrameLayout) findViewById(R.id.container);
		settingPanel = new OperationPanel(context);
		emptyPanel = new SettingEmptyPanel(context);
		titleBar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				startActivity(new Intent(HomeActivity.this.context, TempBindDeviceActivity.class));
				return true;
			}
		});

		// clearPanel needs panelContainer, titleBar and offlineTips assigned above, so it must
		// come after them; with rootNode still null its notifyPanel call only logs.
		clearPanel();
		showEmptyPanel();
		reloadDevices();	// 获取设备列表
	}

	// 按屏幕尺寸选择布局
	private void initContentView() {
		// The 1.0f factor forces float division of height by width, and a ratio below 610.0f
		// selects the small layout.
		if(1.0f * DensityUtils.screenHeight() / DensityUtils.getScreenWidth() < 610.0f){
			setContentView(R.layout.activity_home_small);
		}else{
			setContentView(R.layout.activity_home);
		}
	}	// initContentView

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls see it rather than the launching one.
		setIntent(intent);
		super.onNewIntent(intent);
		if (intent != null) {
			// Set after a bind finishes; currentDevice is dropped so pickCurrentDevice chooses
			// again from the stored last device.
			if (intent.getBooleanExtra("SearchDeviceActivity_KEY_BOUNDED_DEVICE_RESULT", false)) {
				currentDevice = null;
				reloadDevices();	// 绑定设备结果处理
			}
		}
	}

	private void stopRotate() {
		Logger.info(TAG, "stopRotate()...");
		progressBar.clearAnimation();
	}

	/**
	 * 1、加载旋转动画(R.anim.rotate)
	 * 2、设置动画加速器(DecelerateInterpolator)
	 * 3、启动动画
	 */
	private void startRotate() {
		Logger.info(TAG, "startRotate()...");
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
		if (animation != null) {
			animation.setInterpolator(new DecelerateInterpolator());
			progressBar.startAnimation(animation);
		}
	}	// startRotate

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the rename screen started by showDeviceMenu; the name is taken only
		// when the result code is 0, which is the value of Activity.RESULT_CANCELED.
		if (requestCode == 1 && resultCode == 0) {
			handleRenameResult(data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops show-parameter polling while the screen is not in front; onResume restarts it for
		// the current device.
		AirFilterManager.getInstance().cancelShowParamsRetry();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (currentDevice != null) {
			AirFilterManager.getInstance().refreshShowParams(currentDevice.jm_did);
		}
	}

	/**
	 * Updates both copies of the name so the title stays correct whichever one is read next; a
	 * missing or empty name leaves everything unchanged.
	 */
	private void handleRenameResult(Intent data) {
		String name = data == null ? null : data.getStringExtra("_name");
		if (!TextUtils.isEmpty(name)) {
			if (currentDevice != null) {
				currentDevice.device_name = name;
			}
			if (rootNode != null) {
				rootNode.device_name = name;
			}
			updateTitleBar(name);
		}
	}	// handleRenameResult

	/**
	 * Cancels polling for the old device, lets AirFilterManager fetch bound devices, then loads
	 * the list shown in this screen.
	 */
	private void reloadDevices() {
		AirFilterManager.getInstance().cancelShowParamsRetry();
		AirFilterManager.getInstance().fetchBoundDevices();
		fetchDeviceList();	// 获取设备列表
	}	// reloadDevices

	private void fetchDeviceList() {
		Logger.info(TAG, "getDeviceBySelrelorUid()...");
		AirApi.getDeviceByUid(new ApiCallback<GetDeviceByUidRsp>() {

			@Override
			public void onFailure(Call call, Exception e) {
				Logger.error(TAG, "getDeviceBySelrelorUid()...onFailure", e);
				String hint = context.getString(R.string.get_device_list_error);
				// A RefreshTokenException skips the toast and the reset, so the list and panels
				// stay as they were.
				if (!(e instanceof RefreshTokenException)) {
					Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
					deviceList.clear();
					clearPanel();
					showEmptyPanel();
				}
			}

			@Override
			public void onSuccess(Call call, GetDeviceByUidRsp rsp) {
				if (rsp != null && rsp.data != null && rsp.data.size() > 0) {
					Logger.info(TAG, "getDeviceBySelrelorUid()...onResponse");
					// Each jm_did is mapped to its device_id and handed to AirFilterManager before
					// the list is replaced.
					Map<String, String> deviceIds = new HashMap<>();
					for (GetDeviceByUidRsp.DataBean item : rsp.data) {
						deviceIds.put(item.jm_did, item.device_id);
					}
					AirFilterManager.getInstance().updateDidMap(deviceIds);
					deviceList.clear();
					deviceList.addAll(rsp.data);
					// A device is chosen only from a non-empty response, so requestDeviceNode
					// always gets a jm_did from the fresh list.
					currentDevice = pickCurrentDevice(deviceList);
					if (currentDevice != null) {
						requestDeviceNode(currentDevice.jm_did);	// 获取设备属性
					}
				} else {
					Logger.info(TAG, "getDeviceBySelrelorUid()...empty");
					clearPanel();
					showEmptyPanel();
				}
			}
		});
	}	// fetchDeviceList

	// 从设备列表中取出当前设备
	private GetDeviceByUidRsp.DataBean pickCurrentDevice(List<GetDeviceByUidRsp.DataBean> deviceList) {
		// Example: for the list [A, B] with B stored last, B gets isSelected true, A gets false,
		// and B is returned. If the stored id is C, every flag is set false, A is returned and
		// saved as the new last device, but its isSelected flag is not set. A null or empty list
		// returns null.
		GetDeviceByUidRsp.DataBean target = null;
		if (deviceList != null && !deviceList.isEmpty()) {
			String lastDeviceId = BindStore.getLastDevice(this);
			for (GetDeviceByUidRsp.DataBean item : deviceList) {
				item.isSelected = TextUtils.equals(item.jm_did, lastDeviceId);
				if (TextUtils.equals(item.jm_did, lastDeviceId)) {
					target = item;
				}
			}
			if (target == null) {
				target = deviceList.get(0);
				BindStore.saveLastDevice(this, target.jm_did);
			}
		}
		return target;
	}	// pickCurrentDevice

	private void addSettingPanel() {
		// Requires a non-empty operationParamters; otherwise only an error is logged and the
		// container keeps its current contents.
		if (rootNode != null && rootNode.operationParamters != null
			&& rootNode.operationParamters.size() > 0) {
			Logger.info(TAG, "addSettingPanel()...size:" + rootNode.operationParamters.size());
			// removeAllViews detaches whichever panel was in the container, so settingPanel has no
			// parent afterwards and is re-added with a fresh listener.
			panelContainer.removeAllViews();
			if (settingPanel.getParent() == null) {
				settingPanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
						// rootNode is read at click time, so the position indexes whichever tree
						// is loaded when the item is tapped.
						DeviceNodeRsp.DataBean.NodeBean node = rootNode.operationParamters.get(position);
						if (node == null) {
							Logger.error(TAG, "onItemClick()...node is null");
						} else {
							// power_time opens the timer dialog and cycle_speed opens the speed
							// dialog. Any other node with source_type "bool" acts as a toggle: the
							// first sub entry whose key differs from node.value is sent. Example:
							// value "1" with keys "0","1" sends "0". Other types do nothing.
							switch (node.param_type) {
								case "power_time":showSelectionDialog(node);break;
								case "cycle_speed":showOptionDialog(node);break;
								default:{
									if (TextUtils.equals("bool", node.source_type)) {
										for (DeviceNodeRsp.DataBean.NodeBean.SubBean sub : node.list) {
											if (!TextUtils.equals(sub.key, node.value)) {
												sendCommand(node, sub);break;
											}
										}
									}
								}
							}
						}
					}
				});
				panelContainer.addView(settingPanel);
			}
		} else {
			Logger.error(TAG, "addSettingPanel()...addPanel error");
		}
	}

	private void showDeviceMenu() {
		// Closes every open dialog before showing the menu so two menus never overlap.
		dialogHelper.dismissAll();
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialogHelper.dismissOtherSettings();
				if (position == 0) {	// rename
					Intent intent = new Intent(context, RenameDeviceActivity.class);
					if (currentDevice != null) {
						intent.putExtra("_name", currentDevice.device_name);
					}
					// Request code 1 is what onActivityResult checks before reading the new name.
					startActivityForResult(intent, 1);
				} else if (position == 1) {// delete
					unbindDevice();
				}
			}
		};
		dialogHelper.showOtherSettings(context, listener);
	}

	private void unbindDevice() {
		// The device to unbind comes from BindStore's last device, not from currentDevice.
		final String did = BindStore.getLastDevice(this);
		if (TextUtils.isEmpty(did)) {
			Logger.error(TAG, "unbindDevice()...did is null");
		} else {
			AirApi.deleteBindDevice(did, new ApiCallback<DeleteBindDeviceRsp>() {

				@Override
				public void onFailure(Call call, Exception e) {
					Logger.error(TAG, "onFailure()..." + e);
					Toast.makeText(context, context.getString(R.string.delete_bind_device_fail), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(Call call, DeleteBindDeviceRsp rsp) {
					// Only response code "0" counts as success; any other code does nothing and
					// shows no toast.
					if (TextUtils.equals(rsp.code, "0")) {
						Logger.info(TAG, "onResponse()..." + rsp);
						// Clearing currentDevice first makes isJmDidValid reject late callbacks
						// for the removed device.
						currentDevice = null;
						AirFilterManager.getInstance().cancelShowParamsRetry();
						updateRemainingHours(false, "");
						stopRotate();
						removeDevice(did);
					}
				}
			});
		}
	}	// unbindDevice

	private void removeDevice(String did) {
		// rootNode is nulled before clearPanel so its notifyPanel call does not redraw the removed
		// device's nodes.
		rootNode = null;
		clearPanel();
		if (deviceList != null && deviceList.size() > 0) {
			for (GetDeviceByUidRsp.DataBean item : deviceList) {
				if (TextUtils.equals(item.jm_did, did)) {
					// The loop breaks right after the removal, so the for-each iterator is not
					// advanced over the modified list.
					deviceList.remove(item);
					break;
				}
			}
		}
		// Refetches the full list anyway, which replaces deviceList and picks a new current
		// device.
		reloadDevices();	// 重新加载设备
	}	// removeDevice

	private void clearPanel() {
		Logger.info(TAG, "clearPanel()...");
		panelContainer.removeAllViews();
		updateTitleBar(null);
		// The off branch of handleOfflinePower dismisses dialogs, stops rotation and the
		// countdown, blanks the gauge and hours, hides the PM title and shows offlineTips.
		handleOfflinePower(false, false);
		// offlineTips is hidden again because the call above made it visible, and an empty screen
		// should not claim the device is offline.
		offlineTips.setVisibility(View.INVISIBLE);
		// Recomputes node states if rootNode is still loaded; otherwise it only logs.
		notifyPanel(true);
	}

	private void selectOption(DeviceNodeRsp.DataBean.NodeBean node, int position) {
		DeviceNodeRsp.DataBean.NodeBean.SubBean value = null;
		// An empty list or out-of-range position leaves value null, which sendCommand logs and
		// drops. Example: position 3 on a 3-entry list yields null.
		if (node != null && !node.list.isEmpty()
			&& position < node.list.size() && position >= 0) {
			value = node.list.get(position);
		}
		sendCommand(node, value);
	}

	//向设备发送指令
	private void sendCommand(final DeviceNodeRsp.DataBean.NodeBean node, final DeviceNodeRsp.DataBean.NodeBean.SubBean subBean) {
		if (node == null || subBean == null) {
			Logger.error(TAG, "sendCommand()...error");
		} else {
			// The node is disabled and redrawn with notifyPanel(false) so it cannot be tapped
			// again while the command is pending.
			node.isDisabled = true;
			notifyPanel(false);
			commandQueue.setCancelable(false);
			commandQueue.show(getSupportFragmentManager(), "");

			AirFilterManager.CommandCallback callback = new AirFilterManager.CommandCallback() {

				@Override
				public void onCommandSuccess() {
					node.isDisabled = false;
					// A power_time node keeps its name because notifyPanel derives its label
					// separately; every other node takes the chosen sub entry's show_name.
					if (TextUtils.equals(node.param_type, "power_time")) {
						node.value = subBean.key;
					} else {
						node.value = subBean.key;
						node.name = subBean.show_name;
					}
					Logger.info(TAG, "onSuccess()...send command" + node.symbol + " value:" + node.value);
					Logger.info("trace", "onSuccess()...send command" + node.symbol + " value:" + node.value);
					// Passing the node's own update_time makes onNodeUpdated treat a power_time
					// change as inner, so the countdown starts from the local choice.
					onNodeUpdated(node, node.update_time);
					// Exclusion relations set the listed nodes' values locally without waiting for
					// the device, so mutually exclusive modes show consistently at once.
					if (subBean.exclusion_relation != null) {
						for (DeviceNodeRsp.DataBean.NodeBean.SubBean.ExclusionRelationBean item : subBean.exclusion_relation) {
							Logger.info(TAG, "huchi()...target_symbol:" + node.symbol + " mult_symbol:" + item.symbol + " value:" + item.value);
							findNodeBySymbol(item.symbol).value = item.value;
						}
					}
					commandQueue.dismiss();
					// Dismisses the loader, then recomputes every node's enabled and selected
					// state from the new values.
					notifyPanel(true);
				}

				@Override
				public void onCommandError(String error) {
					Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
					commandQueue.dismiss();
					Logger.error(TAG, "onFailed()...send command" + error);
					node.isDisabled = false;
					notifyPanel(false);
				}
			};
			Logger.info("trace", "sendCommand()...");
			// The symbol and sub key are what AirFilterManager sends; the index comes from
			// operationIndexes.
			sendCommandRequest(node.symbol, subBean.key, callback);
		}
	}	// sendCommand

	private void handleOfflinePower(boolean isPowerOn, boolean isOnline) {
		Logger.info(TAG, "handleOff_Power()...isPowerOn:" + isPowerOn + " isOnLine:" + isOnline);
		// Readings are shown only when the device is both online and powered on; every other
		// combination takes the off branch.
		if (isOnline && isPowerOn) {
			offlineTips.setVisibility(View.INVISIBLE);
			pmTitle.setVisibility(View.VISIBLE);
			// Filter life is looked up by param_type "LifeTime_Filter"; if it is missing, an empty
			// value leaves the hours text blank.
			DeviceNodeRsp.DataBean.ShowBean showBean = findShowByType("LifeTime_Filter");
			updateRemainingHours(true, showBean == null ? "" : showBean.value);
			updatePmGauge(true);
			startRotate();
			updateVocText(true);
		} else {
			dialogHelper.dismissAll();
			stopRotate();
			// Passing "0" makes handleTime stop the countdown.
			handleTime(0 + "", false);  		// 倒计时
			updatePmGauge(false);
			updateRemainingHours(false, "");
			pmTitle.setVisibility(View.GONE);
			// Offline tips appear only for an offline device; a device that is online but powered
			// off shows neither the tips nor the PM title.
			offlineTips.setVisibility(isOnline ? View.INVISIBLE : View.VISIBLE);
			updateVocText(false);
		}
	}

	public void updateVocText(boolean isOn){
		TextView textView = (TextView) findViewById(R.id.textview_voc);
		// A device whose show params lack "AirQuality_VOC" shows the placeholder, as the one
		// added in requestNodeFromApi is the status symbol only.
		DeviceNodeRsp.DataBean.ShowBean voc = findShowBySymbol("AirQuality_VOC");
		if(isOn && voc != null){
			textView.setText("VOC数值:"+ voc.value);
		}else{
			textView.setText("VOC数值:-.--");
		}
	}

	private void updatePmGauge(boolean isOn) {
		if(isOn){
			try{
				DeviceNodeRsp.DataBean.ShowBean showBean = findShowByType("AirQuality_PM2_5");
				// A missing PM2.5 show entry gives 0. A value that does not parse as an int
				// throws, and the catch below also uses 0. Example: "35" gives 35, and "abc" gives
				// 0.
				int value = showBean == null ? 0 : Integer.parseInt(showBean.value);
				pmGauge.update(value,  rootNode.showParamters.Status_AirQuality_PM2_5.list);
			} catch(Exception e){
				e.printStackTrace();
				pmGauge.update(0,  rootNode.showParamters.Status_AirQuality_PM2_5.list);
			}
		}else{
			// -1 with a null list puts the gauge in its off state.
			pmGauge.update(-1, null);
		}
	}

	private void notifyPanel(boolean needSetupNodes) {
		if (rootNode == null) {
			Logger.error(TAG, "notifyPanel()...mRootNode is null");
		} else {
			// With false, the current list is only pushed to the panel, so values changed
			// elsewhere are drawn without re-deriving enabled or selected flags.
			if (needSetupNodes) {
				boolean isHomeOnline = isOnline();//是否在线
				boolean isPowerOn = isPowerOn();//是否开机
				if (rootNode.operationParamters != null) {
					for (DeviceNodeRsp.DataBean.NodeBean node : rootNode.operationParamters) {
						if (TextUtils.equals(node.param_type, "power")) {
							// The power node stays enabled whenever the device is online, even
							// when powered off, so the user can switch it on.
							updateNodeSelection(node, node.value, true);
							if (isHomeOnline) {	// 在线
								node.isDisabled = false;
							} else {
								// 离线不可用
								node.isDisabled = true;
							}
						} else if (TextUtils.equals(node.param_type, "power_time")) {
							// Selection comes from the icon key without renaming; the label is
							// then set below from value and power state.
							updateNodeSelection(node, node.value, false);	// 没有改变name
							if (isPowerOn && isHomeOnline) {
								node.isDisabled = false;
								// An empty value or "0" means no timer is set, so the node is
								// shown unselected with its default show_name.
								if (TextUtils.isEmpty(node.value) || TextUtils.equals(node.value, "0")) {
									node.isSelected = false;
									node.name = node.show_name;
								} else {
									node.isSelected = true;
								}
							} else {
								// 关机或离线不可用
								node.isDisabled = true;
								node.name = node.show_name;
							}
						} else {	// none working power
							// Every isDisabled assignment in this loop comes after
							// updateNodeSelection, so it overrides any "disable" icon key for that
							// node.
							updateNodeSelection(node, node.value, true);
							if (isHomeOnline && isPowerOn) {
								node.isDisabled = false;
							} else {
								// 关机或离线不可用
								node.isDisabled = true;
							}
						}
					}
				}
			}
			settingPanel.updateData(rootNode.operationParamters);
		}
	}

	/**
	 * Finds the sub entry whose key equals value and applies its icon_key, optionally taking its
	 * show_name. With no match, the node's own icon_key and show_name are used. Example: value "2"
	 * with keys "1","2" applies the second entry.
	 */
	private void updateNodeSelection(DeviceNodeRsp.DataBean.NodeBean node, String value, boolean isChangeName) {
		if (node != null) {
			boolean isMatched = false;
			for (DeviceNodeRsp.DataBean.NodeBean.SubBean subBean : node.list) {
				if (TextUtils.equals(subBean.key, value)) {
					isMatched = true;
					if (isChangeName) {
						node.name = subBean.show_name;
					}
					setNodeState(node, subBean.icon_key);
					break;
				}
			}

			if (!isMatched) {
				if (isChangeName) {
					node.name = node.show_name;
				}
				setNodeState(node, node.icon_key);
			}
		} else {
			Logger.error(TAG, "setNodeSelection()...node is null");
		}
	}	// setNodeSelection(...

	private void setNodeState(DeviceNodeRsp.DataBean.NodeBean node, String key) {
		// "unchecked" clears only the selection, "disable" sets only the disabled flag, "checked"
		// sets only the selection, and any other key clears both flags.
		switch (key) {
			case "unchecked":		// 没选中
				node.isSelected = false;
				break;
			case "disable":
				node.isDisabled = true;
				break;
			case "checked":			// 选中
				node.isSelected = true;
				break;
			default:
				node.isDisabled = false;
				node.isSelected = false;
		}
	}

	/**
	 * 发送指令
	 */
	private void sendCommandRequest(String symbol, Object value, AirFilterManager.CommandCallback callback) {
		// The target device is the stored last device, matching what unbindDevice and the callback
		// filters use.
		String lastDevice = BindStore.getLastDevice(this);
		// For a LAN device the loader shown by sendCommand is dismissed here, before the command
		// is sent.
		if (AirFilterManager.getInstance().isLanDevice(lastDevice)) {
			commandQueue.dismiss();
		}
		if (TextUtils.isEmpty(lastDevice)) {
			commandQueue.dismiss();
			Logger.error(TAG, "sendCommand()...did is null");
		} else {
			Logger.info(TAG, "sendCommand()...symbol:" + symbol + " value:" + value);
			AirFilterManager.getInstance().sendCommand(lastDevice,
				symbol, value, operationIndexes.get(symbol), callback);
		}
	}	// sendCommandRequest

	private void showEmptyPanel() {
		panelContainer.removeAllViews();
		if (emptyPanel.getParent() == null) {
			emptyPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Taps are ignored while the soft keyboard is visible.
					if (!KeyboardUtils.isSoftInputVisible()) {
						dialogHelper.dismissAll();
						// Opens the device model query so the user can start binding a device.
						dialogHelper.queryDeviceModels(context);
					}
				}
			});
			// 底部
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			// Anchors the empty panel at the bottom centre of the container.
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			panelContainer.addView(emptyPanel, params);
		}
	}	// showEmptyPanel

	/** 是否在线 */
	public boolean isOnline() {
		return online;
	}

	/** 设置在线标志 */
	public void setOnline(boolean isOnline) { online = isOnline; }

	/** 电源是否开启 */
	public boolean isPowerOn(){
		// Power is on only when a "power" node exists and its value is exactly "1"; with no node
		// or no rootNode the device counts as off.
		DeviceNodeRsp.DataBean.NodeBean node = findNodeByType("power");
		return node != null ? TextUtils.equals(node.value, "1") : false;
	}

	// 处理倒计时
	private void handleTime(String time, boolean isInner) {
		// An empty value becomes "", which fails to parse, so the catch neither starts nor stops
		// the countdown.
		if (TextUtils.isEmpty(time)) {
			time = "";
		}
		Logger.info(TAG, "handleTime()...value:" + time + " inner:" + isInner);
		try {
			int millis = Integer.parseInt(time);
			// A positive value starts the countdown against the power_time node; 0 or a negative
			// value stops it.
			if (millis > 0) {
				timeView.startCountdown(millis, findNodeByType("power_time"), isInner);
			} else {
				timeView.stopCountdown();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private void onNodeUpdated(DeviceNodeRsp.DataBean.NodeBean node, String newTimestamp) {
		if (TextUtils.equals(node.param_type, "power_time")) {
			// isInner is true when the node's stored update_time equals newTimestamp. Callers
			// passing node.update_time itself always get true; the heartbeat passes the server
			// time before storing it, so a new server time gives false.
			handleTime(node.value, TextUtils.equals(node.update_time, newTimestamp));
		} else if (TextUtils.equals(node.param_type, "power")) {
			// A power change refreshes the whole on/off display from the current power and online
			// state.
			handleOfflinePower(isPowerOn(), isOnline());
		}
	}	// onNodeUpdated

	private void handleShowChange(DeviceNodeRsp.DataBean.ShowBean node, String newTimestamp) {
		boolean isHomeOnline = isOnline();	// 在线？
		boolean isPowerOn = isPowerOn();
		Logger.info(TAG, "handleShowParamterChange()...param_type:" + node.param_type + " newValue:" + node.value);
		// PM2.5 and filter life are matched by param_type, while the two VOC entries are matched
		// by symbol.
		if (TextUtils.equals(node.param_type, "AirQuality_PM2_5")) {
			Logger.info(TAG, "handleShowParamterChange()...handle symbol:" + node.symbol + " newValue:" + node.value);
			updatePmGauge(isHomeOnline && isPowerOn);
		} else if (TextUtils.equals(node.param_type, "LifeTime_Filter")) {
			Logger.info(TAG, "handleShowParamterChange()...handle symbol:" + node.symbol + " newValue:" + node.value);
			updateRemainingHours(isHomeOnline && isPowerOn, node.value);
		} else if (TextUtils.equals(node.param_type, "offline")) {
			Logger.info(TAG, "handleShowParamterChange()...handle symbol:" + node.symbol + " newValue:" + node.value);
			handleOfflinePower(isPowerOn, isHomeOnline);
		} else if (TextUtils.equals(node.symbol, "Status_AirQuality_VOC")) {
			Logger.info(TAG, "handleShowParamterChange()...handlembol:" + node.symbol + " newValue:" + node.value);
		} else if (TextUtils.equals(node.symbol, "AirQuality_VOC")) {
			Logger.info(TAG, "handleShowParamterChange()...handlembol:" + node.symbol + " newValue:" + node.value);
			// The expression is true only when the device is both powered on and online.
			updateVocText(!isPowerOn || !isHomeOnline  ? false : true);
		}
	}	// handleShowChange

	private void onOtherParamChanged(DeviceNodeRsp.DataBean.OtherParamtersBean otherParamtersBean, String value) {
	}	// onOtherParamChanged

	private void updateDataToNodes(Map<String,Object> message) {
		if (message != null && rootNode != null) {
			List<DeviceNodeRsp.DataBean.NodeBean> nodeList = rootNode.operationParamters;
			if (nodeList != null) {
				for (Map.Entry<String, Object> entry : message.entrySet()) {
					String key = entry.getKey();
					// Values are stringified, and "true" and "false" are normalised to "1" and "0"
					// so they compare with the stored values.
					String value = "" + entry.getValue();
					Logger.info(TAG, "updateData2NodeBean()...key:" + key +" --->"+ value);

					if (TextUtils.equals("true", value)) {
						value = "1";
					} else if (TextUtils.equals("false", value)) {
						value = "0";
					}

					boolean isFound = false;

					// Operation nodes are searched first, then show parameters, then other
					// parameters; the first symbol match wins and later lists are skipped.
					for (DeviceNodeRsp.DataBean.NodeBean nodeBean : nodeList) {
						if (TextUtils.equals(key, nodeBean.symbol)) {
							if (!TextUtils.equals(nodeBean.value, value)) {
								Logger.info(TAG, "updateData2NodeBean()...operation item changed:" + nodeBean.show_name
									+ " symbol:" + nodeBean.symbol + " old_value:" + nodeBean.value + " new_value:" + value);
								nodeBean.value = value;
								// Passing the node's own update_time makes a power_time change
								// count as inner in handleTime.
								onNodeUpdated(nodeBean, nodeBean.update_time);
							}
							isFound = true;
							break;
						}
					}

					if (!isFound && rootNode.convertedShowParamters != null) {
						for (DeviceNodeRsp.DataBean.ShowBean showParam : rootNode.convertedShowParamters) {
							if (TextUtils.equals(key, showParam.symbol)) {
								if (!TextUtils.equals(value, showParam.value)) {	// value changed
									Logger.info(TAG, "updateData2NodeBean()..show.item name:" + showParam.show_name
										+ " symbol:" + showParam.symbol + " old_value:" + showParam.value + " new_value:" + value);
									if (TextUtils.equals(showParam.symbol, "offline")) {
										// The "offline" show value "1" means offline. Example: a
										// pushed true becomes "1" and sets online to false.
										setOnline(!TextUtils.equals(value, "1"));	// online flag
									}
									showParam.value = value;
									handleShowChange(showParam, showParam.update_time);
								}
								isFound = true;
								break;
							}
						}
					}

					// Other parameters only store the new value and keep the old one for
					// onOtherParamChanged.
					if (!isFound && rootNode.otherParamters != null) {
						String oldValue;
						for (DeviceNodeRsp.DataBean.OtherParamtersBean otherParam : rootNode.otherParamters) {
							if (TextUtils.equals(key, otherParam.symbol)) {
								if (!TextUtils.equals(value, otherParam.value)) {
									oldValue = otherParam.value;
									otherParam.value = value;
									Logger.info(TAG, "updateData2NodeBean()..other.item name:" + otherParam.show_name
										+ " symbol:" + otherParam.symbol + " tmp_value:" + otherParam.value);
									onOtherParamChanged(otherParam, oldValue);
								}
								break;
							}
						}
					}
				}
			}
		}
	}	// updateData2NodeBean

	private void requestDeviceNode(String jmDid) {
		// A push kept for a previous device must not be replayed onto this one.
		nodeData = null;
		Logger.info(TAG, "requestDeviceNode()..." + jmDid);
		// The manager is told which device to watch before the callback is registered and
		// parameters are requested.
		AirFilterManager.getInstance().setCurrentDevice(jmDid);
		AirFilterManager.getInstance().setDeviceCallback(new AirFilterManager.DeviceCallback() {
			@Override
			public void onNetStatusChanged(String jmDid, boolean isLANDevice, boolean isLANOnline) {
				Logger.info(TAG, "onNetStatusChanged()...jmDid:" + jmDid + " isLan:" + isLANDevice + " isOnline:" + isLANOnline);
				if (!isJmDidValid(jmDid)) {
					Logger.error(TAG, "onNetStatusChanged()...not match jmDid");
					return;
				}
				// A status change is applied only when its LAN flag agrees with how the stored
				// last device is classified.
				if (AirFilterManager.getInstance().isLanDevice(BindStore.getLastDevice(context)) != isLANDevice) {
					Logger.error(TAG, "onNetStatusChanged()...not match isLan");
					return;
				}

				DeviceNodeRsp.DataBean.ShowBean node = findShowByType("offline");
				if (rootNode == null || node == null) {
					Logger.error(TAG, "onNetStateusChanged()...data is not ready!!");
				} else {
					// While the offline show value is "1", LAN status changes are ignored.
					if (TextUtils.equals(node.value, "1")) {
						Logger.info(TAG, "onNetStateusChanged()...ignored because the device is adapting!!");
					} else {
						setOnline(isLANOnline);
						boolean isPowerOn = isPowerOn();
						boolean isHomeOnline = isOnline();
						handleOfflinePower(isPowerOn, isHomeOnline);
						notifyPanel(true);
					}
				}
			}

			@Override
			public void onCommandResult(String jmDid, Map message) {
				Logger.info(TAG, "onReceiveData()..............." + "jmDid:" + jmDid);
				if (!isJmDidValid(jmDid)) {
					Logger.error(TAG, "onReceiveData()...did Not Matched!");
					return;
				}
				// LAN pushes are handled only when the last device is a LAN device; polled results
				// handle the other case.
				if (!AirFilterManager.getInstance().isLanDevice(BindStore.getLastDevice(context))) {
					Logger.error(TAG, "onReceiveData()...not match isLan");
					return;
				}
				nodeData = message;
				if(nodeData!=null) {
					String offline = nodeData.get("offline").toString();
					// The push's "offline" entry sets the online flag. Example: "false" means
					// online and "true" means offline.
					setOnline(TextUtils.equals(offline, "false"));
				}
				updateDataToNodes(nodeData);
				notifyPanel(true);
			}

			@Override
			public void onShowParamsResult(String jmDid, GetDeviceShowParametersByDidRsp rsp) {
				Logger.info(TAG, "onHeartBeat().............jmDid:" + jmDid);
				if (!isJmDidValid(jmDid)) {
					Logger.error(TAG, "onHeartBeat()...did Not Matched!");
					return;
				}
				// Polled results are handled only for devices that are not LAN devices.
				if (AirFilterManager.getInstance().isLanDevice(BindStore.getLastDevice(context))) {
					Logger.error(TAG, "onHeartBeat()...not match isLan");
					return;
				}

				// Code "1007" means the device is no longer bound, so polling stops and the device
				// is removed locally.
				if (rsp != null && TextUtils.equals("1007", rsp.code)) {
					Logger.info(TAG, "onHeartBeat()...device is unbind");
					AirFilterManager.getInstance().cancelShowParamsRetry();
					removeDevice(jmDid);
				} else if (rsp != null && rsp.data != null && rootNode != null) {
					if (currentDevice != null) {
						currentDevice.device_name = rsp.data.device_name;
						currentDevice.device_status = rsp.data.device_status;
					}
					if (rootNode != null) {
						rootNode.device_name = rsp.data.device_name;
						// device_status "1" means online; the online flag is set before isOnline
						// is read below.
						setOnline(TextUtils.equals(rsp.data.device_status, "1"));	// online
						boolean shouldUpdateUI = false;
						if (!TextUtils.equals(rootNode.device_status, rsp.data.device_status)) {
							Logger.info(TAG, "onHeartbeat()...device_status change:" + rsp.data.device_status);
							rootNode.device_status = rsp.data.device_status;
							shouldUpdateUI = true;
							boolean isPowerOn = isPowerOn();
							boolean isOnline = isOnline();
							handleOfflinePower(isPowerOn, isOnline);
						}

						rootNode.device_status = rsp.data.device_status;
						rootNode.pull_time = rsp.data.pull_time;

						// Operation values from the server are written by symbol. Power and other
						// nodes trigger onNodeUpdated only when update_time changed, while
						// power_time calls it every time so the countdown is re-synced. The new
						// update_time is stored only after that call, so the comparison sees the
						// old time.
						if (rootNode.operationParamters != null && rsp.data.operationParamters != null) {
							for (GetDeviceShowParametersByDidRsp.DataBean.OperationParamtersBean mine : rsp.data.operationParamters) {
								for (DeviceNodeRsp.DataBean.NodeBean node : rootNode.operationParamters) {
									if (TextUtils.equals(node.symbol, mine.symbol)) {
										Logger.info(TAG, "onHeartBeat()...operation..." + mine.symbol + " old:" + node.value
											+ "new:" + mine.value + " oldTime:" + node.update_time
											+ " newTime:" + mine.update_time);
										node.value = mine.value;
										if (TextUtils.equals(node.param_type, "power")) {
											if (!TextUtils.equals(mine.update_time, node.update_time)) {
												onNodeUpdated(node, mine.update_time);
												shouldUpdateUI = true;
											}
										} else if (TextUtils.equals(node.param_type, "power_time")) {
											onNodeUpdated(node, mine.update_time);
											if (!TextUtils.equals(mine.update_time, node.update_time)) {
												shouldUpdateUI = true;
											}
										} else {
											if (!TextUtils.equals(mine.update_time, node.update_time)) {
												onNodeUpdated(node, mine.update_time);
												shouldUpdateUI = true;
											}
										}
										node.update_time = mine.update_time;
										break;
									}
								}
							}
						}

						if (rootNode.convertedShowParamters != null && rsp.data.showParamters != null) {
							for (GetDeviceShowParametersByDidRsp.DataBean.ShowParamtersBean mine : rsp.data.showParamters) {
								for (DeviceNodeRsp.DataBean.ShowBean node : rootNode.convertedShowParamters) {
									if (TextUtils.equals(node.symbol, mine.symbol)) {
										String tmpStatus = node.value;
										Logger.info(TAG, "onHeartBeat()...show..." + node.symbol + " old:" + tmpStatus
											+ "new:" + mine.value);

										// A matched "offline" entry always forces a full panel
										// recompute, even when its value did not change.
										if (TextUtils.equals(node.param_type, "offline")) {
											setOnline(!TextUtils.equals(mine.value, "1"));	// online flag
											shouldUpdateUI = true;
										}

										node.value = mine.value;

										// Each matched show entry is re-dispatched even when
										// unchanged, so gauges and text follow every poll.
										handleShowChange(node, mine.update_time);
										node.update_time = mine.update_time;
										break;
									}
								}
							}
						}

						Logger.info(TAG, "onHeartBeat()...notify:" + shouldUpdateUI);
						// A full state recompute runs only when status, power, timer, another
						// operation timestamp or the offline flag changed.
						notifyPanel(shouldUpdateUI);
						updateTitleBar(rootNode.device_name);
					}
				}
			}

			@Override public void onDeviceMissing(String jmDid) { }

			@Override
			public void onParamsChanged(String jmDid) {
				Logger.error(TAG, "onShouldRequestNode()...jmDid:" + jmDid);
				if (isJmDidValid(jmDid)) {
					// A parameter change for the current device reloads the whole parameter tree.
					requestNodeFromApi(jmDid);
				}
			}
		});
		// The old device's display is cleared before the new tree is requested, so stale controls
		// are not shown meanwhile.
		clearPanel();
		requestNodeFromApi(jmDid);		// 获取节点数据(属性值)
	}	// requestDeviceNode

	private boolean isJmDidValid(String jmDid) {
		boolean matched;
		// Matches only a non-empty id equal to currentDevice.jm_did; with no current device every
		// id is rejected.
		if (!TextUtils.isEmpty(jmDid) && TextUtils.equals(currentDevice == null ? null : currentDevice.jm_did, jmDid)) {
			matched = true;
		} else {
			matched = false;
			Logger.error(TAG, "isJmDidValid()...curJmDid:" + (currentDevice != null ? currentDevice.jm_did : null)
				+ "tarJmDid:" + jmDid);
		}
		return matched;
	}	// isJmDidValid

	private void requestNodeFromApi(final String jmDid) {
		Logger.info(TAG, "requestNodeFromApi()...jmDid:" + jmDid);
		AirApi.getDeviceParameterListByDid(jmDid, new ApiCallback<DeviceNodeRsp>() {

			@Override
			public void onFailure(Call call, Exception e) {
				Toast.makeText(context, context.getString(R.string.get_data_error), Toast.LENGTH_SHORT).show();
				Logger.error(TAG, "requestNodeFromApi()..." + e);
				// On failure rootNode is dropped, so later callbacks find no data and notifyPanel
				// only logs.
				rootNode = null;
				showEmptyPanel();
			}

			@Override
			public void onSuccess(Call call, DeviceNodeRsp rsp) {
				Logger.info(TAG, "requestNodeFromApi()...receive data from api");
				rootNode = rsp.data;

				if (rootNode != null && rootNode.convertedShowParamters != null) {
					// Without an "offline" show entry, one is added with value "0" when
					// device_status is "1" and "1" otherwise, so the offline handling above always
					// has an entry to read and write.
					DeviceNodeRsp.DataBean.ShowBean offline = findShowByType("offline");
					if (offline == null) {
						offline = new DeviceNodeRsp.DataBean.ShowBean();
						offline.param_type = "offline";
						offline.symbol = "offline";
						offline.value = TextUtils.equals(rootNode.device_status, "1") ? "0" : "1";
						rootNode.convertedShowParamters.add(offline);
						Logger.info(TAG, "requestNodeFromApi()...new add offline");
					}
					// A VOC status entry with value "0" is added when missing.
					if (findShowBySymbol("Status_AirQuality_VOC") == null) {
						DeviceNodeRsp.DataBean.ShowBean status_VOC = new DeviceNodeRsp.DataBean.ShowBean();
						status_VOC.param_type = "Status_AirQuality_VOC";
						status_VOC.symbol = "Status_AirQuality_VOC";
						status_VOC.value = "0";
						rootNode.convertedShowParamters.add(status_VOC);
						Logger.info(TAG, "requestNodeFromApi()...new add voc_status");
					}
				}

				String deviceStatus = rootNode == null ? null : rootNode.device_status;
				setOnline(TextUtils.equals(deviceStatus, "1"));

				if (rootNode != null && rootNode.operationParamters != null
					&& rootNode.operationParamters.size() > 0) {

					int size = rootNode.operationParamters.size();
					// Indexes are 1-based. Example: [power, power_time, speed] maps to 1, 2 and 3.
					int index = 1;
					for (; index <= size; index++) {
						DeviceNodeRsp.DataBean.NodeBean item = rootNode.operationParamters.get(index - 1);
						operationIndexes.put(item.symbol, index);
						// Each node is processed with its own update_time, so a running timer
						// value starts the countdown as inner.
						onNodeUpdated(item, item.update_time);
					}

					updateTitleBar(rootNode.device_name);
					addSettingPanel();		// 加载 panel

					if (rootNode.convertedShowParamters != null) {
						for (DeviceNodeRsp.DataBean.ShowBean item : rootNode.convertedShowParamters) {
							// Every show parameter is dispatched once so the gauge, hours and VOC
							// text reflect the loaded values.
							handleShowChange(item, item.update_time);
						}
					}

					boolean powerOn = isPowerOn();
					boolean isOnline = isOnline();
					// Runs after the per-item updates, so the overall on/off state has the final
					// word on what is shown.
					handleOfflinePower(powerOn, isOnline);		// off power & online 状态
					// Applies any LAN push that arrived before this response.
					updateDataToNodes(nodeData);
					notifyPanel(true);
					// A positive pull_time starts polling for this device.
					startHeartbeat(jmDid, rootNode.pull_time);
				} else {
					// Debug builds log which part of the data was missing; release builds log one
					// generic line.
					if (AppContext.isDebug()) {
						if (rootNode == null) {
							Logger.error(TAG, "requestNodeFromApi()...mRootNode is null");
						} else if (rootNode.operationParamters == null
							|| rootNode.operationParamters.size() <= 0) {
							Logger.error(TAG, "requestNodeFromApi()...mRootNode.operationParamters is empty");
						}
					} else {
						Logger.error(TAG, "requestNodeFromApi()...data is empty");
					}

					showEmptyPanel();
				}
			}
		});
	}	// requestNodeFromApi

	private void startHeartbeat(String jmDid, int pullTime) {
		// A pull_time of 0 or less stops any polling still running for a previous device.
		if (pullTime > 0) {
			AirFilterManager.getInstance().startShowParamsRetry(jmDid, pullTime);
		} else {
			AirFilterManager.getInstance().cancelShowParamsRetry();
		}
	}

	/**
	 * Returns the first operation node whose param_type equals type, or null when there is no
	 * tree, no list or no match.
	 */
	private DeviceNodeRsp.DataBean.NodeBean findNodeByType(String type) {
		DeviceNodeRsp.DataBean.NodeBean nodeBean = null;
		if (rootNode == null || rootNode.operationParamters == null) {
			Logger.error(TAG, "getNodeBeanFromType()...");
		} else {
			for (DeviceNodeRsp.DataBean.NodeBean item : rootNode.operationParamters) {
				if (TextUtils.equals(type, item.param_type)) {
					nodeBean = item;
					break;
				}
			}
		}
		return nodeBean;
	}

	/**
	 * Returns the first show entry whose param_type equals type, or null when there is no tree, no
	 * list or no match.
	 */
	private DeviceNodeRsp.DataBean.ShowBean findShowByType(String type) {
		DeviceNodeRsp.DataBean.ShowBean nodeBean = null;
		if (rootNode == null || rootNode.convertedShowParamters == null) {
			Logger.error(TAG, "getNodeBeanFromType()...");
		} else {
			for (DeviceNodeRsp.DataBean.ShowBean item : rootNode.convertedShowParamters) {
				if (TextUtils.equals(type, item.param_type)) {
					nodeBean = item;
					break;
				}
			}
		}
		return nodeBean;
	}	// findShowByType

	/**
	 * Returns the first operation node whose symbol equals symbol, or null when there is no tree,
	 * no list or no match.
	 */
	private DeviceNodeRsp.DataBean.NodeBean findNodeBySymbol(String symbol) {
		DeviceNodeRsp.DataBean.NodeBean node = null;
		if (rootNode == null || rootNode.operationParamters == null) {
			Logger.error(TAG, "showStallsDialog()...");
		} else {
			for (DeviceNodeRsp.DataBean.NodeBean item : rootNode.operationParamters) {
				if (TextUtils.equals(item.symbol, symbol)) {
					node = item;
					break;
				}
			}
		}
		return node;
	}

	/**
	 * Returns the first show entry whose symbol equals symbol, or null when there is no tree, no
	 * list or no match.
	 */
	private DeviceNodeRsp.DataBean.ShowBean findShowBySymbol(String symbol) {
		DeviceNodeRsp.DataBean.ShowBean node = null;
		if (rootNode == null || rootNode.convertedShowParamters == null) {
			Logger.error(TAG, "showStallsDialog()...");
		} else {
			for (DeviceNodeRsp.DataBean.ShowBean item : rootNode.convertedShowParamters) {
				if (TextUtils.equals(item.symbol, symbol)) {
					node = item;
					break;
				}
			}
		}
		return node;
	}	// findShowBysymbol

	private void updateRemainingHours(boolean isLanOnline, String value) {
		TextView tv = (TextView) findViewById(R.id.tv_lefthour);
		// Text appears only when the flag is true and the value is non-empty. Example: true with
		// "120" fills the string resource with "120", and false clears the text.
		if (isLanOnline && !TextUtils.isEmpty(value)) {
			tv.setText(context.getString(R.string.filter_life_remaining_hours, value));
		} else {
			tv.setText("");
		}
	}

	private void updateTitleBar(String title) {
		// The account button is attached on every call, whatever the title.
		titleBar.setLeftTextAndListener(getString(R.string.account), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAccountMenu();
			}
		});
		// A non-empty title makes the title open the device chooser and the right icon open the
		// device menu; otherwise the right icon gets no listener.
		if (!TextUtils.isEmpty(title)) {
			titleBar.setTitleAndListener(ButtonStyleUtil.styledText(title, 10), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (deviceList != null && !deviceList.isEmpty()) {
						DeviceSelectDialog deviceListDialog = new DeviceSelectDialog(context);
						deviceListDialog.setOnDeviceSelectListener(new DeviceSelectListener() {
							@Override
							public void onDeviceSelected(GetDeviceByUidRsp.DataBean dev) {
								// Polling for the old device stops before switching, and
								// currentDevice is set before requestDeviceNode so its callbacks
								// pass isJmDidValid.
								AirFilterManager.getInstance().cancelShowParamsRetry();
								currentDevice = dev;
								requestDeviceNode(dev.jm_did);
							}
						});
						deviceListDialog.show();
					}
				}
			});
			titleBar.setTitleStyle(5, R.mipmap.arrow_down);
			TextView middleTextView = titleBar.getMiddleTextView();
			if (middleTextView != null) {
				middleTextView.setCompoundDrawablePadding(DensityUtils.dp2px(6.0f));
			}
			Drawable drawableRight = getResources().getDrawable(R.mipmap.icon_other);
			titleBar.setRightTextWithIcon(null, drawableRight, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDeviceMenu();
				}
			});
		} else {
			titleBar.setTitle(context.getString(R.string.no_device_connected));
			titleBar.setTitleStyle(0, R.mipmap.arrow_down);
			Drawable drawableRight = getResources().getDrawable(R.mipmap.icon_other);
			titleBar.setRightTextWithIcon(null, drawableRight, null);
		}
	}

	private void showAccountMenu(){
		dialogHelper.dismissAll();
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialogHelper.dismissLogoutDialog();
				if (position == 0) {	// logout
					// The logout request runs without being awaited; tokens are cleared and the
					// login screen opens right away, whatever its outcome.
					AirApi.pushLogout(new ApiCallback<PushRsp>(){

						@Override
						public void onFailure(Call call, Exception e) {
							   Log.e("lll", "onFailure()..."+e);
						}

						@Override
						public void onSuccess(Call call, PushRsp rsp) {
							Log.i("lll", "onResponse()..." + (rsp != null ? rsp.code : null));
							if (rsp != null) {
								switch (rsp.code) {
									case "0":
										break;
									case "10003":
										break;
								}
							} else {
								Log.e("lll", "onFailure()...no response");
							}
						}
					});


					AirHttpManager.getInstance().clearTokens();	// 清除 token
					startActivity(new Intent(HomeActivity.this, LoginActivity.class));
					finish();
				}
			}
		};
		dialogHelper.showLogoutDialog(context, listener);
	}

	/** 定时 弹出框 */
	public void showSelectionDialog(final DeviceNodeRsp.DataBean.NodeBean node) {
		// Closes every open dialog before showing the timer panel.
		dialogHelper.dismissAll();//先把对话框隐藏掉

		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				dialogHelper.dismissTimerPanel();
				// The selected row index picks the sub entry of the power_time node to send.
				selectOption(node, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		};

		dialogHelper.showTimerPanel(context, node, listener);   // 加载定时数据，并显示定时选项
	}

	/** 升档 弹出框 */
	public void showOptionDialog(final DeviceNodeRsp.DataBean.NodeBean node) {
		dialogHelper.dismissAll();
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialogHelper.dismissStallSettings();
				// The clicked row index picks the sub entry of the speed node to send.
				selectOption(node, position);
			}
		};
		dialogHelper.showStallSettings(context, node, listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the HTTP and device managers and the exit handler this screen used, then closes
		// the logger last.
		AirHttpManager.getInstance().reset();
		AirFilterManager.getInstance().release();
		AppExitHandler.getInstance().clear();
		Logger.close();
	}
}	// HomeActivity
