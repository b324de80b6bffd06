/*
 * Settings screen with five click handlers: a push toggle label, three rows that open
 * IssueActivity, FeedbackActivity and AboutUsActivity, and an exit button that shows a toast.
 * onCreate must set the content view before initView and initListeners, because both find views
 * through findCachedView. That method caches whatever findViewById returns for each id.
 */
package com.selrelor.airfilter.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.widget.TitleBar;

import java.util.HashMap;

public final class SettingActivity extends BaseActivity {
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        this.initView();
        this.initListeners();
    }

    private final void initView() {
        TitleBar titlebar = (TitleBar)this.findCachedView(R.id.titlebar);
        titlebar.setTitle(this.getString(R.string.setting));

    }

    private final void initListeners() {
        ((TextView)this.findCachedView(R.id.tvPushSwitch)).setOnClickListener((new View.OnClickListener() {
            // The toggle works on the label text alone: if it equals the off string it becomes on,
            // otherwise (including whatever text the layout starts with) it becomes off.
            public final void onClick(View v) {
                ((TextView)SettingActivity.this.findCachedView(R.id.tvPushSwitch)).setText(SettingActivity.this.getString(TextUtils.equals(((TextView)SettingActivity.this.findCachedView(R.id.tvPushSwitch)).getText(), SettingActivity.this.getString(R.string.off))?R.string.on:R.string.off));
            }
        }));
        ((RelativeLayout)this.findCachedView(R.id.llIssue)).setOnClickListener((new View.OnClickListener() {
            public final void onClick(View v) {
                // Each row launches its screen with a plain explicit intent carrying no extras.
                SettingActivity.this.startActivity(new Intent(SettingActivity.this, IssueActivity.class));
            }
        }));
        ((RelativeLayout)this.findCachedView(R.id.llFeedback)).setOnClickListener((new View.OnClickListener() {
            public final void onClick(View v) {
                SettingActivity.this.startActivity(new Intent(SettingActivity.this, FeedbackActivity.class));
            }
        }));
        ((RelativeLayout)this.findCachedView(R.id.llAboutUs)).setOnClickListener((new View.OnClickListener() {
            public final void onClick(View it) {
                SettingActivity.this.startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
            }
        }));
        ((Button)this.findCachedView(R.id.btnExit)).setOnClickListener((new View.OnClickListener() {

            public final void onClick(View it) {
                Toast.makeText(SettingActivity.this, "退出登录", Toast.LENGTH_LONG).show();
            }
        }));
    }

    public View findCachedView(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // A cached null reads as missing, so an id with no view is looked up again on each call.
        View view = (View)this.viewCache.get(id);
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
