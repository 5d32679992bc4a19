/*
 * Fans out each SlidingUpPanelLayout panel event to every registered listener, so several
 * components can observe one panel through this single delegate. Listeners are held in a HashSet,
 * so registering the same instance twice has no extra effect, and the order in which they are
 * called is unspecified.
 */
package com.calnovo.customer.widgets;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;

import java.util.HashSet;
import java.util.Set;

public class PanelSlideListenerDelegate implements SlidingUpPanelLayout.PanelSlideListener {
    /**
     * Every callback iterates this set directly, so a listener must not add or remove listeners
     * while being notified, or the iterator throws ConcurrentModificationException.
     */
    private Set<PanelSlideListener> listeners = new HashSet<>();

    public void addListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PanelSlideListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        for (PanelSlideListener listener : listeners) {
            listener.onPanelSlide(panel, slideOffset);
        }
    }

    @Override
    public void onPanelCollapsed(View panel) {
        for (PanelSlideListener listener : listeners) {
            listener.onPanelCollapsed(panel);
        }
    }

    @Override
    public void onPanelExpanded(View panel) {
        for (PanelSlideListener listener : listeners) {
            listener.onPanelExpanded(panel);
        }
    }

    @Override
    public void onPanelAnchored(View panel) {
        for (PanelSlideListener listener : listeners) {
            listener.onPanelAnchored(panel);
        }
    }

    @Override
    public void onPanelHidden(View panel) {
        for (PanelSlideListener listener : listeners) {
            listener.onPanelHidden(panel);
        }
    }
}
