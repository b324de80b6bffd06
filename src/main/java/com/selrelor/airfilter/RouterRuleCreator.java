package com.selrelor.airfilter;

import com.selrelor.airfilter.account.LoginActivity;
import com.selrelor.airfilter.home.HomeActivity;
import com.selrelor.airfilter.home.WebViewActivity;
import com.selrelor.airfilter.match.AddDeviceActivity;
import com.selrelor.airfilter.match.SearchDeviceActivity;
import com.selrelor.airfilter.setting.SettingActivity;
import com.lzh.nonview.router.a.a;
import com.lzh.nonview.router.a.b;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于配置路由映射
 *
 */

public class RouterRuleCreator implements a {

    /**
     * Maps each route URI to its target screen; a repeated key would silently replace the earlier
     * entry.
     */
    @Override
    public Map<String, b> a() {
        Map<String, b> dataBus = new HashMap<>();

        dataBus.put("reemake://page/login", new b(LoginActivity.class));
        dataBus.put("reemake://page/linkingpage", new b(SearchDeviceActivity.class));
        dataBus.put("reemake://page/add_device", new b(AddDeviceActivity.class));
        dataBus.put("reemake://page/home", new b(HomeActivity.class));
        dataBus.put("reemake://page/web_h5", new b(WebViewActivity.class));
        dataBus.put("reemake://page/setting", new b(SettingActivity.class));

        return dataBus;
    }
}
