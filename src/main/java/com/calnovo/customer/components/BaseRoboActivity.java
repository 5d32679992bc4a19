package com.calnovo.customer.components;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.Key;
import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.delegate.ActivityMvpDelegate;
import com.hannesdorfmann.mosby.mvp.delegate.ActivityMvpDelegateImpl;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.event.OnCreateEvent;
import roboguice.activity.event.OnDestroyEvent;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnStartEvent;
import roboguice.event.EventManager;
import roboguice.inject.ContentViewListener;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity base for the MVP screens. It is a RoboContext, so it does by hand what RoboActivity
 * does: injection, @ContentView, @InjectView and the lifecycle events.
 */
public abstract class BaseRoboActivity<V extends com.calnovo.customer.components.MvpView, P extends MvpPresenter<V>> extends MvpActivity<V, P> implements RoboContext {

    private EventManager eventManager;

    private final HashMap<Key<?>, Object> scopedObjects = new HashMap<>();

    /**
     * Sets the layout named by @ContentView when OnCreateEvent fires.
     */
    @Inject
    ContentViewListener ignored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Members are injected before the base class creates the presenter from them.
        RoboInjector injector = RoboGuice.getInjector(this);
        eventManager = injector.getInstance(EventManager.class);
        injector.injectMembersWithoutViews(this);

        super.onCreate(savedInstanceState);
    }

    /**
     * The delegate attaches the presenter in onCreate, and attachView already draws on the views,
     * so OnCreateEvent (the @ContentView layout, then the views injected) comes first.
     */
    @Override
    protected ActivityMvpDelegate<V, P> getMvpDelegate() {
        if (mvpDelegate == null) {
            mvpDelegate = new ActivityMvpDelegateImpl<V, P>(this) {
                @Override
                public void onCreate(Bundle bundle) {
                    eventManager.fire(new OnCreateEvent(bundle));
                    super.onCreate(bundle);
                }
            };
        }
        return mvpDelegate;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        RoboGuice.getInjector(this).injectViewMembers(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventManager.fire(new OnStartEvent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventManager.fire(new OnResumeEvent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventManager.fire(new OnPauseEvent());
    }

    @Override
    protected void onDestroy() {
        try {
            eventManager.fire(new OnDestroyEvent());
        } finally {
            try {
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}
