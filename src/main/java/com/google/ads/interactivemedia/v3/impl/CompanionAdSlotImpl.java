/*
 * Holds a companion ad slot's requested size, the view group it lives in, and a tag used to find
 * content placed in that group.
 */
package com.google.ads.interactivemedia.v3.impl;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;

public class CompanionAdSlotImpl implements CompanionAdSlot {

  private ViewGroup container;
  private int width;
  private String containerTag;
  private int height;

  @Override
  public boolean isFilled() {
    // A slot counts as filled when some view carrying the stored tag exists in the container.
    // setContainer must be called first, since a null container throws a NullPointerException
    // here.
    return container.findViewWithTag(containerTag) != null;
  }

  @Override
  public int getWidth() {
    return this.width;
  }

  @Override
  public int getHeight() {
    return this.height;
  }

  @Override
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void setContainerTag(String tag) {
    this.containerTag = tag;
  }

  @Override
  public ViewGroup getContainer() {
    return this.container;
  }

  @Override
  public void setContainer(ViewGroup container) {
    this.container = container;
  }

}
