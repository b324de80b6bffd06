/*
 * Shared string constants naming picture states, node types, device command keys and display
 * flags, plus the "1"/"0" pair used for on and off values. Each constant carries a fastjson
 * annotation that turns off both serialization and deserialization. The values act as plain keys,
 * so editing one changes the key it names wherever the constant is used.
 */
package com.selrelor.airfilter.airapi.bean.ui;

import com.alibaba.fastjson.annotation.JSONField;

public interface NodeAttr {
    //节点属性
    @JSONField(serialize = false, deserialize = false)
    String PIC_CHECKED = "checked";
    @JSONField(serialize = false, deserialize = false)
    String PIC_UNCHECKED = "unchecked";
    @JSONField(serialize = false, deserialize = false)
    String PIC_DISABLE = "disable";

    /**
     * TYPE_SHOW_TIME_FILTER and TYPE_SHOW_PM25 below share their strings with
     * SYMBOL_SHOW_TIME_FILTER and SYMBOL_SHOW_PM25, so a string comparison cannot tell the paired
     * constants apart.
     */
    @JSONField(serialize = false, deserialize = false)
    String TYPE_OPER_POWER = "power";
    @JSONField(serialize = false, deserialize = false)
    String TYPE_OPER_POWER_TIME = "power_time";
    @JSONField(serialize = false, deserialize = false)
    String TYPE_OPER_CYCLE_SPEED = "cycle_speed";
    @JSONField(serialize = false, deserialize = false)
    String TYPE_SHOW_OFFLINE = "offline";
    @JSONField(serialize = false, deserialize = false)
    String TYPE_SHOW_TIME_FILTER = "LifeTime_Filter";
    @JSONField(serialize = false, deserialize = false)
    String TYPE_SHOW_PM25 = "AirQuality_PM2_5";


    /**
     * Same value, "offline", as TYPE_SHOW_OFFLINE.
     */
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_SHOW_OFFLINE = "offline";

    //指令属性
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OPRE_POWER_OFF = "OnOff_Power";
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OPRE_STALLS = "Cycle_Speed";
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OPRE_LOCK = "OnOff_ChildLock";
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OPRE_SLEEP = "OnOff_sleep";
    //智能
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OPRE_AUTO = "OnOff_AutoMode";
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OPRE_SPEED = "OnOff_Smoke_Removal";
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OPRE_TIMER = "AlarmClock_PowerOff";
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OPRE_OTHER = "Other";

    // 其他命令
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OTHER_LAMP = "OnOff_Lamp";
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OTHER_RESET = "Reset";
    @JSONField(serialize = false, deserialize = false)
    String SYMBOL_OTHER_LIGHT_STATUS = "Light_status";


    /**
     * 主界面 --> 滤芯寿命剩余 flag
     */
    @JSONField(deserialize = false, serialize = false)
    String SYMBOL_SHOW_TIME_FILTER = "LifeTime_Filter";

    /**
     * 主界面 --> PM2.5结果 flag
     */
    @JSONField(deserialize = false, serialize = false)
    String SYMBOL_SHOW_PM25 = "AirQuality_PM2_5";

    /**
     * 主界面 --> PM2.5结果 status字符串
     */
    @JSONField(deserialize = false, serialize = false)
    String SYMBOL_SHOW_STATUS_PM25 = "Status_AirQuality_PM2_5";

    /**
     * 主界面 --> VOC质量 flag
     */
    @JSONField(deserialize = false, serialize = false)
    String SYMBOL_SHOW_VOC = "AirQuality_VOC";

    /**
     * 主界面 --> VOC质量 status字符串
     */
    @JSONField(deserialize = false, serialize = false)
    String SYMBOL_SHOW_STATUS_VOC = "Status_AirQuality_VOC";

    /**
     * 主界面 --> 弹窗提醒（濾網壽命用盡） flag
     */
    @JSONField(deserialize = false, serialize = false)
    String SYMBOL_SHOW_ALERT_FILTER = "Alert_Filter_Life";


    /**
     * 关于 -- > 故障检测:电机 status字符串
     */
    @JSONField(deserialize = false, serialize = false)
    String SYMBOL_SHOW_FAULT_MOTOR = "Fault_motor";

    /**
     * 关于 -- > 故障检测:颗粒物传感器 status字符串
     */
    @JSONField(deserialize = false, serialize = false)
    String SYMBOL_SHOW_FAULT_DUST = "Fault_dust";

    /**
     * 关于 -- > 故障检测:VOC status字符串
     */
    @JSONField(deserialize = false, serialize = false)
    String SYMBOL_SHOW_FAULT_VOC = "Fault_VOC";


    /**
     * Switch states are the strings "1" and "0", not booleans or ints, so they must be compared
     * with equals rather than ==.
     */
    @JSONField(deserialize = false, serialize = false)
    String BOOL_ON = "1";
    @JSONField(deserialize = false, serialize = false)
    String BOOL_OFF = "0";

}
