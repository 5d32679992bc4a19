/*
 * No-op implementation of every StreamService.Callback method, so a subclass overrides only the
 * stream events it needs and inherits empty handling for the others.
 */
package com.calnovo.customer.stream;

public abstract class CallbackAdapter implements StreamService.Callback {

    public CallbackAdapter() {
    }

    public void connect(String location, Object object) {

    }

    public void reconnect(String location, Object object) {

    }

    public void disconnect(String location, Object object) {

    }

    public void success(String location, Object object) {

    }

    public void error(String location, Throwable error) {

    }

}
