package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import java.util.Collection;

/** Stand-in for the IMA SDK's display container (not served here): the members DisplayContainerImpl implements. */
public interface BaseDisplayContainer {

    ViewGroup getAdContainer();

    void setAdContainer(ViewGroup container);

    Collection<CompanionAdSlot> getCompanionSlots();

    void setCompanionSlots(Collection<CompanionAdSlot> companionSlots);
}
