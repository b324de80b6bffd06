/*
 * Three message item kinds, each carrying a fixed integer code read back through getMType.
 */
package com.selrelor.airfilter.message;

public enum ItemType {

    TYPE_UNBIND(1),     // 解绑
    TYPE_SHARE(2),      // 分享设备
    TYPE_BUSINESS(3);   // 运营

    private final int mType;

    ItemType(int type) {
        this.mType = type;
    }

    public final int getMType() {
        return this.mType;
    }
}
