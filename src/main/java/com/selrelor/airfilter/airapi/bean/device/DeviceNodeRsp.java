/*
 * Parses the device parameter reply and, once the base parse finishes, reshapes it for display.
 * onParse copies each operation parameter's show_name and icon states onto the UIBean fields that
 * NodeBean inherits. It then flattens the fixed set of named show-parameter objects into
 * convertedShowParamters, one ShowBean per object present. convert reads each object's fields by
 * name through reflection, so the field names of the nested classes double as lookup keys;
 * addStringField and addListField perform those reads. otherParamters is left exactly as parsed.
 */
package com.selrelor.airfilter.airapi.bean.device;

import com.alibaba.fastjson.annotation.JSONField;
import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.airapi.bean.ui.UIBean;
import com.selrelor.airfilter.http.bean.BaseRsp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DeviceNodeRsp extends BaseRsp {

    public DataBean data;

    /**
     * Everything below reads data only after super.onParse(result) has run; if data is still null,
     * nothing is built and convertedShowParamters stays null.
     */
    @Override
    public void onParse(String result) {
        super.onParse(result);
        if (data != null) {
            if (data.operationParamters != null) {
                for (DataBean.NodeBean item : data.operationParamters) {
                    // name, checked, unchecked and disable are not declared in NodeBean, so they
                    // belong to UIBean; a null icon leaves the last three untouched.
                    item.name = item.show_name;
                    if (item.icon != null) {
                        item.checked = item.icon.checked;
                        item.unchecked = item.icon.unchecked;
                        item.disable = item.icon.disable;
                    }
                }
            }
            // Each parse that finds data creates a fresh list. It is empty rather than null when
            // showParamters is missing or all its entries are null, and it never adds to an
            // earlier result.
            data.convertedShowParamters = new ArrayList<>();
            if (data.showParamters != null) {
                // These checks fix the list order: LifeTime_Filter, AirQuality_PM2_5,
                // Status_AirQuality_PM2_5, AirQuality_VOC, Status_AirQuality_VOC,
                // Alert_Filter_Life, Fault_motor, Fault_dust, Fault_VOC, offline. Missing entries
                // leave no gap, so with only Fault_dust and AirQuality_VOC present the list holds
                // AirQuality_VOC and then Fault_dust.
                if (data.showParamters.LifeTime_Filter != null) {
                    convert(data.convertedShowParamters, data.showParamters.LifeTime_Filter);
                }
                if (data.showParamters.AirQuality_PM2_5 != null) {
                    convert(data.convertedShowParamters, data.showParamters.AirQuality_PM2_5);
                }
                if (data.showParamters.Status_AirQuality_PM2_5 != null) {
                    convert(data.convertedShowParamters, data.showParamters.Status_AirQuality_PM2_5);
                }
                if (data.showParamters.AirQuality_VOC != null) {
                    convert(data.convertedShowParamters, data.showParamters.AirQuality_VOC);
                }
                if (data.showParamters.Status_AirQuality_VOC != null) {
                    convert(data.convertedShowParamters, data.showParamters.Status_AirQuality_VOC);
                }
                if (data.showParamters.Alert_Filter_Life != null) {
                    convert(data.convertedShowParamters, data.showParamters.Alert_Filter_Life);
                }

                if (data.showParamters.Fault_motor != null) {
                    convert(data.convertedShowParamters, data.showParamters.Fault_motor);
                }
                if (data.showParamters.Fault_dust != null) {
                    convert(data.convertedShowParamters, data.showParamters.Fault_dust);
                }
                if (data.showParamters.Fault_VOC != null) {
                    convert(data.convertedShowParamters, data.showParamters.Fault_VOC);
                }
                if (data.showParamters.offline != null) {
                    convert(data.convertedShowParamters, data.showParamters.offline);
                }
            }
        }
    }

    /**
     * Reads fields by name through reflection; a field that a nested class lacks reads as null.
     */
    private void convert(List<DataBean.ShowBean> showBeans, Object object) {
        // All reads finish before showBeans.add. A NoSuchFieldException or IllegalAccessException
        // from any of them therefore drops the whole entry and leaves showBeans unchanged; only a
        // stack trace is printed.
        if (object != null) {
            DataBean.ShowBean showBean = new DataBean.ShowBean();
            try {
                showBean.symbol = (addStringField(object, "symbol"));
                showBean.show_name = (addStringField(object, "show_name"));
                showBean.value = (addStringField(object, "value"));
                showBean.unit = (addStringField(object, "unit"));
                showBean.source_type = (addStringField(object, "source_type"));
                // list is read twice: as a String into listStr and as a List into listBean, and
                // whichever does not match the field's type comes back null. For AirQuality_PM2_5,
                // whose list is a String, listBean is null; for Status_AirQuality_VOC, listStr is
                // null.
                showBean.listStr = (addStringField(object, "list"));
                showBean.update_time = (addStringField(object, "update_time"));
                // The nested class's simple name, e.g. "Fault_dust", not a value from the
                // response.
                showBean.param_type = (object.getClass().getSimpleName());
                showBean.listBean = (addListField(object, "list"));
                showBeans.add(showBean);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the field is missing or holds no String.
     */
    private String addStringField(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // A null object, such as a null element of a list passed in from addListField, yields null
        // for every field.
        if (object != null) {
            Field field;
            try {
                // getDeclaredField sees only the fields the object's own class declares, not
                // inherited ones; the nested classes here declare all of theirs directly.
                field = object.getClass().getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // Status_AirQuality_PM2_5 entries, for one, carry color_value and no color_name.
                return null;
            }
            if (field.get(object) instanceof String) {
                return (String) field.get(object);
            }
        }
        return null;
    }

    private List<DataBean.ShowBean.ListBean> addListField(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        if (object != null) {
            // Each list entry is read for color_name, key and show_name.
            Field field = object.getClass().getDeclaredField(fieldName);
            if (field.get(object) != null) {
                // A list typed String, as in eight of the ten show classes, fails this check, and
                // the result is null rather than an empty list.
                if (field.get(object) instanceof List) {
                    List<DataBean.ShowBean.ListBean> listBeans = new ArrayList<>();
                    List list = (List) field.get(object);
                    // Raw iteration, so elements of any class are accepted and each yields one
                    // ListBean; an empty list gives an empty result, not null.
                    for (Object tempObj : list) {
                        DataBean.ShowBean.ListBean listBean = new DataBean.ShowBean.ListBean();
                        listBean.color_name = addStringField(tempObj, "color_name");
                        listBean.key = addStringField(tempObj, "key");
                        listBean.show_name = addStringField(tempObj, "show_name");
                        listBeans.add(listBean);
                    }
                    return listBeans;
                }
            }
        }
        return null;
    }

    public static class DataBean implements NoProguard {

        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        public List<NodeBean> operationParamters;

        /**
         * Kept as parsed; onParse does not touch it, and no code in this file reads it.
         */
        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        public List<OtherParamtersBean> otherParamters;

        /**
         * One object per named parameter rather than a list, which onParse flattens into
         * convertedShowParamters.
         */
        public ShowParamtersBean showParamters;

        /**
         * The only field here filled by code in this class; the annotation keeps it out of JSON in
         * both directions.
         */
        @JSONField(deserialize = false, serialize = false)
        public List<ShowBean> convertedShowParamters;

        public int pull_time;

        public String device_model;

        public String jm_did;

        public String jm_user_id;

        public String device_id;

        public String device_name;

        public String device_status;

        public String cloud_type;

        public String device_mac;

        public static class OtherParamtersBean implements NoProguard {

            public String symbol;
            public String show_name;
            public String value;
            public String unit;
            public String source_type;
            public String param_type;
            public IconBeanX icon;
            public String update_time;
            public List<ListBeanXXX> list;

            public static class IconBeanX implements NoProguard {
                public String checked;
                public String unchecked;
                public String disable;
            }

            public static class ListBeanXXX implements NoProguard {
                public String key;
                public String show_name;
                public String icon_key;
            }
        }

        /**
         * Each field's type is a nested class of the same name, and convert records that class
         * name as param_type. Renaming a class therefore changes the param_type value that
         * consumers receive.
         */
        public static class ShowParamtersBean implements NoProguard {
            public LifeTime_Filter LifeTime_Filter;
            public AirQuality_PM2_5 AirQuality_PM2_5;
            public Status_AirQuality_PM2_5 Status_AirQuality_PM2_5;
            public AirQuality_VOC AirQuality_VOC;
            public Status_AirQuality_VOC Status_AirQuality_VOC;
            public Alert_Filter_Life Alert_Filter_Life;

            public Fault_motor Fault_motor;
            public Fault_dust Fault_dust;
            public Fault_VOC Fault_VOC;
            public offline offline;

            /**
             * offline, Fault_VOC, Fault_dust, Fault_motor, Alert_Filter_Life, AirQuality_VOC,
             * AirQuality_PM2_5 and LifeTime_Filter share this shape, with list as a String. Each
             * becomes a ShowBean whose listStr is taken from list and whose listBean is null.
             */
            public static class offline implements NoProguard {
                public String list;
                public String show_name;
                public String unit;
                public String update_time;
                public String value;
                public String source_type;
                public String symbol;
            }

            public static class Fault_VOC implements NoProguard {
                public String list;
                public String show_name;
                public String unit;
                public String update_time;
                public String value;
                public String source_type;
                public String symbol;
            }

            public static class Fault_dust implements NoProguard {
                public String list;
                public String show_name;
                public String unit;
                public String update_time;
                public String value;
                public String source_type;
                public String symbol;
            }

            public static class Fault_motor implements NoProguard {
                public String list;
                public String show_name;
                public String unit;
                public String update_time;
                public String value;
                public String source_type;
                public String symbol;
            }

            public static class Alert_Filter_Life implements NoProguard {
                public String list;
                public String show_name;
                public String unit;
                public String update_time;
                public String value;
                public String source_type;
                public String symbol;
            }

            /**
             * One of the two show classes whose list is a List. ListBeanX has exactly the three
             * fields that addListField reads, so each entry is copied whole.
             */
            public static class Status_AirQuality_VOC implements NoProguard {

                public String show_name;

                public String value;

                public String symbol;

                public String unit;

                public String source_type;

                public String update_time;

                public List<ListBeanX> list;

                public static class ListBeanX implements NoProguard {
                    public String key;

                    public String show_name;

                    public String color_name;
                }
            }

            public static class AirQuality_VOC implements NoProguard {
                public String list;

                public String show_name;

                public String unit;

                public String update_time;

                public String value;

                public String source_type;

                public String symbol;
            }

            /**
             * color_value is an int and icon_value has no counterpart in ShowBean.ListBean, so
             * only key and show_name are carried over from each entry.
             */
            public static class Status_AirQuality_PM2_5 implements NoProguard {

                public String show_name;

                public String value;

                public String symbol;

                public String unit;

                public String source_type;

                public String update_time;

                public List<ListBean> list;

                public static class ListBean implements NoProguard {
                    public int color_value;
                    public String show_name;
                    public String key;
                    public String icon_value;
                }
            }

            public static class AirQuality_PM2_5 implements NoProguard {
                public String list;

                public String show_name;

                public String unit;

                public String update_time;

                public String value;

                public String source_type;

                public String symbol;
            }

            public static class LifeTime_Filter implements NoProguard {
                public String list;

                public String show_name;

                public String unit;

                public String update_time;

                public String value;

                public String source_type;

                public String symbol;
            }
        }

        /**
         * Uniform flattened form of one show parameter; at most one of listStr and listBean is
         * non-null, since the source list is either a String or a List.
         */
        public static class ShowBean implements NoProguard {
            public String symbol;
            public String show_name;
            public String value;
            public String unit;
            public String source_type;
            public String param_type;
            public String listStr;
            public String update_time;
            public List<ListBean> listBean;

            public static class ListBean implements NoProguard {
                public String key;
                public String show_name;
                public String color_name;
            }
        }

        /**
         * source_type, icon_key and update_time are kept as parsed; onParse copies only show_name
         * and icon.
         */
        public static class NodeBean extends UIBean implements NoProguard {

            public IconBean icon;
            public String show_name;
            public String symbol;
            public String value;
            public String unit;
            public String source_type;
            public String icon_key;
            public String param_type;
            public List<SubBean> list;
            public String update_time;

            public static class IconBean implements NoProguard {
                public String checked;
                public String unchecked;
                public String disable;

            }

            public static class SubBean implements NoProguard {
                public String key;
                public String show_name;
                public String icon_key;
                /**
                 * Symbol and value pairs attached to an option; nothing in this file reads them.
                 */
                public List<ExclusionRelationBean> exclusion_relation;

                public static class ExclusionRelationBean implements NoProguard {
                    public String symbol;
                    public String value;
                }
            }
        }
    }
}
