/*
 * Adds a filter to the list shown by an F7 selection before it opens.
 */
package kd.scmc.im.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * F7选择的工具方法
 */
public class F7Utils {

    /**
     * 给F7列表追加一个过滤条件，与列表已有的过滤条件同时生效
     */
    public static void addF7Filter(BeforeF7SelectEvent event, QFilter filter) {
        // The cast requires the F7 to show a list; any other parameter type throws
        // ClassCastException. The filter is appended, so existing filters stay.
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }
}
