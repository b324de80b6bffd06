package com.selrelor.airfilter.setting;

import android.content.Context;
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
import com.selrelor.airfilter.StyleRes;
import com.selrelor.airfilter.widget.TitleBar;

import java.util.HashMap;

public final class SettingActivity extends BaseActivity {
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        this.initView();
        this.checkLoginExpiry();
    }

    private final void initView() {
        TitleBar titlebar = (TitleBar)this.findCachedView(StyleRes.WidgetId.titlebar);
        titlebar.setTitle((CharSequence)this.getString(R.string.setting));

    }

    private final void checkLoginExpiry() {
        ((TextView)this.findCachedView(StyleRes.WidgetId.tvPushSwitch)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View v) {
                ((TextView)SettingActivity.this.findCachedView(StyleRes.WidgetId.tvPushSwitch)).setText((CharSequence)SettingActivity.this.getString(TextUtils.equals((CharSequence)((TextView)SettingActivity.this.findCachedView(StyleRes.WidgetId.tvPushSwitch)).getText(), (CharSequence)SettingActivity.this.getString(R.string.off))?R.string.on:R.string.off));
            }
        }));
        ((RelativeLayout)this.findCachedView(StyleRes.WidgetId.llIssue)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View v) {
                SettingActivity.this.startActivity(new Intent((Context)SettingActivity.this, IssueActivity.class));
            }
        }));
        ((RelativeLayout)this.findCachedView(StyleRes.WidgetId.llFeedback)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View v) {
                SettingActivity.this.startActivity(new Intent((Context)SettingActivity.this, FeedbackActivity.class));
            }
        }));
        ((RelativeLayout)this.findCachedView(StyleRes.WidgetId.llAboutUs)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                SettingActivity.this.startActivity(new Intent((Context)SettingActivity.this, AboutUsActivity.class));
            }
        }));
        ((Button)this.findCachedView(StyleRes.WidgetId.btnExit)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {

            public final void onClick(View it) {
                Toast.makeText((Context)SettingActivity.this, (CharSequence)"退出登录", Toast.LENGTH_LONG).show();
            }
        }));
    }

    public View findCachedView(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
