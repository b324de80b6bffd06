package com.selrelor.airfilter;

import com.selrelor.airfilter.account.LoginActivity;
import com.selrelor.airfilter.home.HomeActivity;
import com.selrelor.airfilter.home.WebViewActivity;
import com.selrelor.airfilter.match.AddDeviceActivity;
import com.selrelor.airfilter.match.SearchDeviceActivity;
import com.selrelor.airfilter.setting.SettingActivity;
import com.lzh.nonview.router.module.ActivityRouteRule;
import com.lzh.nonview.router.module.RouteCreator;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于配置路由映射
 *
 */

public class RouterRuleCreator implements RouteCreator {

    @Override
    public Map<String, ActivityRouteRule> createActivityRouteRules() {
        // A new map is built on every call, and a repeated key would replace the earlier rule.
        Map<String, ActivityRouteRule> rules = new HashMap<>();

        rules.put("reemake://page/login", new ActivityRouteRule(LoginActivity.class));
        rules.put("reemake://page/linkingpage", new ActivityRouteRule(SearchDeviceActivity.class));
        rules.put("reemake://page/add_device", new ActivityRouteRule(AddDeviceActivity.class));
        rules.put("reemake://page/home", new ActivityRouteRule(HomeActivity.class));
        // The web page route maps to WebViewActivity.
        rules.put("reemake://page/web_h5", new ActivityRouteRule(WebViewActivity.class));
        rules.put("reemake://page/setting", new ActivityRouteRule(SettingActivity.class));

        return rules;
    }
}
