/*
 * Lists the user's devices in a RecyclerView and adds one footer row after the last device.
 * setDevices copies the given beans into the adapter's own list. Selection is kept in each bean's
 * isSelected flag. Tapping a device clears every flag, marks the tapped bean, redraws the list and
 * passes the bean to the listener.
 */
package com.selrelor.airfilter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.airapi.bean.device.GetDeviceByUidRsp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * The list holds the caller's bean objects, so isSelected changes are visible through the
     * caller's references too.
     */
    private List<GetDeviceByUidRsp.DataBean> devices = new ArrayList<>();
    private DeviceSelectListener selectionListener;

    public MyDeviceAdapter(Context ctx) {
        super();
        this.context = ctx;
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * With three devices the count is four, so position 3 is the footer; with no devices the only
     * row is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        // 最后一项为底部布局
        return (position == getItemCount() - 1) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        RecyclerView.ViewHolder myHolder;
        View view;
        // This parameter is the view type from getItemViewType: 0 builds a device row and anything
        // else builds the footer.
        if (pos == 0) {
            view = inflater.inflate(R.layout.item_my_device, parent, false);
            myHolder = new DeviceViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.item_my_device_bottom, parent, false);
            myHolder = new BottomViewHolder(view);
        }
        return myHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows have nothing to bind; only device rows index into devices.
        if (holder instanceof DeviceViewHolder) {
            DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
            GetDeviceByUidRsp.DataBean bean = devices.get(position);

            deviceHolder.deviceName.setText(bean.device_name);

            String numberPattern = context.getString(R.string.device_number);
            // The device_number string pattern is filled with the device model.
            deviceHolder.deviceNumber.setText(String.format(Locale.getDefault(), numberPattern, bean.device_model));

            // Only a status of exactly "1" counts as online; any other value, null included, shows
            // offline.
            boolean isOnline = TextUtils.equals(bean.device_status, "1");
            deviceHolder.onlineStatusLabel.setText(context.getText(isOnline ? R.string.online : R.string.offline));
            deviceHolder.onlineStatusLabel.setEnabled(isOnline);

            // The selection marker is enabled only for the selected bean.
            deviceHolder.selectedStatus.setEnabled(bean.isSelected);

            // The placeholder icon is shown while the device image loads.
            Glide.with(context)
                    .load(bean.device_icon)
                    .placeholder(R.mipmap.ic_empty_device_icon)
                    .into(deviceHolder.coverImage);
        }
    }

    @Override
    public int getItemCount() {
        return devices.size() + 1;
    }

    /**
     * Null leaves the current list unchanged, while an empty list leaves only the footer.
     */
    public void setDevices(List<GetDeviceByUidRsp.DataBean> data) {
        if (data != null) {
            devices.clear();
            devices.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Run before a new selection is marked, so at most one bean stays selected.
     */
    private void clearSelection() {
        for (GetDeviceByUidRsp.DataBean d : devices) {
            d.isSelected = false;
        }
    }

    public void setSelectionListener(DeviceSelectListener listener) {
        this.selectionListener = listener;
    }

    public interface DeviceSelectListener {
        void onDeviceSelected(GetDeviceByUidRsp.DataBean device);
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView onlineStatusLabel;
        TextView selectedStatus;
        TextView deviceName;
        TextView deviceNumber;
        ImageView coverImage;

        DeviceViewHolder(View itemView) {
            super(itemView);
            onlineStatusLabel = (TextView) itemView.findViewById(R.id.online_status_label);
            selectedStatus = (TextView) itemView.findViewById(R.id.selected_status);
            deviceName = (TextView) itemView.findViewById(R.id.device_name);
            deviceNumber = (TextView) itemView.findViewById(R.id.device_number);
            coverImage = (ImageView) itemView.findViewById(R.id.device_cover);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection();

                    // The position is read at click time, not bind time, so it matches the list as
                    // it is now.
                    int pos = getAdapterPosition();
                    GetDeviceByUidRsp.DataBean bean = devices.get(pos);
                    bean.isSelected = true;
                    // The whole list is redrawn because the previously selected row may be
                    // anywhere.
                    notifyDataSetChanged();

                    if (selectionListener != null) {
                        selectionListener.onDeviceSelected(devices.get(pos));
                    }
                }
            });
        }
    }

    /**
     * Footer row, with no views to bind.
     */
    private class BottomViewHolder extends RecyclerView.ViewHolder {
        BottomViewHolder(View itemView) {
            super(itemView);
        }
    }
}
