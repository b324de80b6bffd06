/*
 * Bottom wheel picker for timer options. setData and setSelectedIndex store their values and push
 * them to the wheel once it exists, so they work before or after show. The right button dismisses
 * the dialog and reports the current index to an OnItemSelectedListener with a null parent and an
 * id of 0; the left button only dismisses.
 */
package com.selrelor.airfilter.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.selrelor.airfilter.R;
import com.selrelor.airfilter.widget.WheelView;

import java.util.List;

public class TimerPanelDialog extends BaseDialog {

	private WheelView wheelView;
	private List<String> data;
	private int selectedIndex;
	private String selectedValue;
	private AdapterView.OnItemSelectedListener selectListener;

	public TimerPanelDialog(Context context) {
		super(context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_timer_panel;
	}

	@Override
	public void initViews(View view) {
		wheelView = (WheelView) view.findViewById(R.id.wheelview);
		wheelView.setData(data);
		// The wheel starts at the index set so far (0 unless setSelectedIndex came first), and
		// confirming without scrolling reports that index.
		wheelView.setSelected(selectedIndex);
		wheelView.setOnSelectListener(new WheelView.OnSelectListener() {
			@Override
			public void onItemSelected(String value, int index) {
				// Keeps the last index the wheel reported, which the right button hands on.
				selectedValue = value;
				selectedIndex = index;
			}
		});

		view.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		view.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (selectListener != null) selectListener.onItemSelected(null, v, selectedIndex, 0L);
			}
		});

	}

	public void setData(List<String> list) {
		data = list;
		// Before show the list is only stored, and initViews passes it to the wheel.
		if (wheelView != null) {
			wheelView.setData(data);
		}
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		if (wheelView != null) wheelView.setSelected(index);
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener selectListener) {
		this.selectListener = selectListener;
	}
}
