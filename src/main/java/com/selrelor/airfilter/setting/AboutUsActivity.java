/*
 * Shows the about-us screen, whose only setup is setting the title bar text from a string
 * resource. Views are found through findCachedView, which memoises findViewById results per id in
 * a map created on first use.
 */
package com.selrelor.airfilter.setting;

import android.os.Bundle;
import android.view.View;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.widget.TitleBar;

import java.util.HashMap;

public final class AboutUsActivity extends BaseActivity {
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        this.initView();
    }

    private final void initView() {
        TitleBar titlebar = (TitleBar)this.findCachedView(R.id.titlebar);
        titlebar.setTitle(this.getString(R.string.about_us));
    }

    public View findCachedView(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // Keys are boxed Integer ids; a null result is stored but reads as missing, so that id is
        // looked up again on each call.
        View view = (View)this.viewCache.get(id);
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
