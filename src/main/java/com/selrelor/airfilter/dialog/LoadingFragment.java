/*
 * Dialog fragment that shows a loading layout in the translucent dialog style. An optional "title"
 * string argument is put into tvContent and made visible; without it, that view keeps the
 * visibility set in the layout.
 */
package com.selrelor.airfilter.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrelor.airfilter.R;

public class LoadingFragment extends DialogFragment {
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate, so the dialog is built with the translucent
        // theme.
        setStyle(STYLE_NORMAL, R.style.dialog_translucent);
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_loading, container, false);
        if (title != null) {
            TextView content = (TextView) root.findViewById(R.id.tvContent);
            content.setVisibility(View.VISIBLE);
            content.setText(title);
        }
        return root;
    }
}
