/*
 * Single-method callback that receives one string value.
 */
package com.evtazo.jewishmusicstream.helper;

public interface StringCallback {
    void accept(String value);
}
