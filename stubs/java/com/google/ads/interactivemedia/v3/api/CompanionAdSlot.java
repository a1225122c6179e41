package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

/** Stand-in for the IMA SDK's companion ad slot (not served here): the members CompanionAdSlotImpl implements. */
public interface CompanionAdSlot {

    boolean isFilled();

    int getWidth();

    int getHeight();

    void setSize(int width, int height);

    ViewGroup getContainer();

    void setContainer(ViewGroup container);
}
