/*
 * Holds one UI node's display data: a name, a local picture identifier, picture URLs for the
 * checked, unchecked and disabled states, and disabled and selected flags. Every constructor
 * funnels into the five-argument one, which turns null or empty strings into "", so the string
 * fields start non-null.
 */
package com.selrelor.airfilter.airapi.bean.ui;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.selrelor.airfilter.NoProguard;

public class UIBean implements NoProguard{
    /**
     * State suffixes; ITEM_NORMAL is empty, so appending it leaves an identifier unchanged.
     */
    @JSONField(serialize = false, deserialize = false)
    public static final String ITEM_NORMAL = "";
    @JSONField(serialize = false, deserialize = false)
    public static final String ITEM_ON = "_on";
    @JSONField(serialize = false, deserialize = false)
    public static final String ITEM_DISABLE = "_disable";

    //节点名字
    @JSONField(serialize = false, deserialize = false)
    public String name;
    //本地图片标识
    @JSONField(serialize = false, deserialize = false)
    public String localPicIdentifier;
    //网络图片url
    @JSONField(serialize = false, deserialize = false)
    public String checked;//on
    @JSONField(serialize = false, deserialize = false)
    public String unchecked;//normal
    @JSONField(serialize = false, deserialize = false)
    public String disable;
    /**
     * Both flags start false, and no constructor sets them.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isDisabled = false;
    @JSONField(serialize = false, deserialize = false)
    public boolean isSelected = false;

    public UIBean() {
        this(null, null);
    }

    public UIBean(String name) {
        this(name, null);
    }

    public UIBean(String name, String localPicIdentifier) {
        this(name, localPicIdentifier, null, null, null);
    }

    public UIBean(String name, String localPicIdentifier, String checked, String unchecked, String disable) {
        // TextUtils.isEmpty is true for both null and "", so passing null for any argument leaves
        // "" in the matching field; the parameters are reassigned before being copied.
        name = TextUtils.isEmpty(name) ? "" : name;
        localPicIdentifier = TextUtils.isEmpty(localPicIdentifier) ? "" : localPicIdentifier;
        checked = TextUtils.isEmpty(checked) ? "" : checked;
        unchecked = TextUtils.isEmpty(unchecked) ? "" : unchecked;
        disable = TextUtils.isEmpty(disable) ? "" : disable;

        this.name = name;
        this.localPicIdentifier = localPicIdentifier;
        this.checked = checked;
        this.unchecked = unchecked;
        this.disable = disable;

    }
}
