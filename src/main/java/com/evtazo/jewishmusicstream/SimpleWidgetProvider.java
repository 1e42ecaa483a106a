/*
 * Widget receiver that only gives BaseWidgetReceiver the name "Small Widget".
 */
package com.evtazo.jewishmusicstream;

public class SimpleWidgetProvider extends BaseWidgetReceiver {
    @Override
    protected String getWidgetName() {
        return "Small Widget";
    }
}
