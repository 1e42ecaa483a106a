/*
 * Widget receiver that only gives BaseWidgetReceiver the name "Normal Widget".
 */
package com.evtazo.jewishmusicstream;

public class WidgetProvider extends BaseWidgetReceiver {
    @Override
    protected String getWidgetName() {
        return "Normal Widget";
    }
}
