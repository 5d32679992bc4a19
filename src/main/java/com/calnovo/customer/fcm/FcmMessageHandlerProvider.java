/*
 * Chooses a handler for a push by its "action" extra. A static table maps each action string to a
 * handler class. getHandlerForIntent creates a new instance each call and injects its fields only
 * when the provider's own Context is a RoboContext. Two cancellation actions share one class.
 */
package com.calnovo.customer.fcm;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

public class FcmMessageHandlerProvider {
    /**
     * Filled once in the static block and only read afterwards. It maps actions to classes, so
     * handler instances are never shared between messages.
     */
    private static Map<String, Class<? extends FcmMessageHandler>> handlers;

    static {
        handlers = new HashMap<>();

        handlers.put("com.calnovo.customer.ACCEPTED", OrderAcceptedHandler.class);
        handlers.put("com.calnovo.customer.REPUBLISH", OrderRepublishedHandler.class);
        handlers.put("com.calnovo.customer.NOSERVICE", NoServiceHandler.class);
        handlers.put("com.calnovo.customer.GENERIC_MESSAGE", GenericMessageHandler.class);
        handlers.put("com.calnovo.customer.MARKETING", MarketingMessageHandler.class);
        handlers.put("com.calnovo.customer.DOWNLOAD_APP", DownloadMessageHandler.class);
        handlers.put("com.calnovo.customer.CAB_TRANSFERRED", CabTransferMessageHandler.class);
        handlers.put("com.calnovo.customer.CAB_CANCELLED", CancellationMessageHandler.class);
        handlers.put("com.calnovo.customer.CANCELLED", CancellationMessageHandler.class);
        handlers.put("com.calnovo.customer.ELAPSE", NotBoardedMessageHandler.class);
        handlers.put("com.calnovo.customer.FINISHED", FinishedOrderMessageHandler.class);
    }

    @Inject
    private Context context;

    @Nullable
    public FcmMessageHandler getHandlerForIntent(Intent message) {
        Class<? extends FcmMessageHandler> handlerType = handlers.get(message.getStringExtra("action"));
        try {
            // An action with no entry gives a null class, so newInstance throws and the catch
            // returns null. The same happens for a class without an accessible no-argument
            // constructor.
            FcmMessageHandler handlerInstance = handlerType.newInstance();
            // Without a RoboContext the new handler's injected fields, including its Context, stay
            // null.
            if(context instanceof RoboContext) {
                RoboGuice.injectMembers(context, handlerInstance);
            }
            return handlerInstance;
        } catch (Exception e) {
            return null;
        }
    }
}
