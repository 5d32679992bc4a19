package com.calnovo.customer.widgets;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Abstract class which can be used to only listens to some of the events fired by a {@link
 * SlidingUpPanelLayout}.
 */
public abstract class PanelSlideListenerAdapter implements SlidingUpPanelLayout.PanelSlideListener {

  /**
   * Every default does nothing, so overrides need not call super, and events that are not
   * overridden are dropped.
   */
  @Override
  public void onPanelCollapsed(View panel) {
  }

  @Override
  public void onPanelAnchored(View panel) {

  }

  @Override public void onPanelExpanded(View view) {

  }

  @Override public void onPanelSlide(View view, float v) {

  }

  @Override public void onPanelHidden(View view) {

  }
}
