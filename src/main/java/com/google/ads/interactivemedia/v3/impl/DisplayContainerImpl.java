/*
 * Stores the ad view group and the companion slots for a display, and lazily builds and caches a
 * map from generated ids to the non-null slots.
 */
package com.google.ads.interactivemedia.v3.impl;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.BaseDisplayContainer;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.c.b.n;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class DisplayContainerImpl implements BaseDisplayContainer {
  private ViewGroup adContainer;
  private Collection<CompanionAdSlot> companionSlots = Collections.emptyList();
  private Map<String, CompanionAdSlot> companionSlotMap = null;
  private static int counter = 0;

  @Override
  public ViewGroup getAdContainer() {
    return this.adContainer;
  }

  @Override
  public void setAdContainer(ViewGroup container) {
    this.adContainer = container;
  }

  @Override
  public Collection<CompanionAdSlot> getCompanionSlots() {
    return this.companionSlots;
  }

  @Override
  public void setCompanionSlots(Collection<CompanionAdSlot> companionSlots) {
    this.companionSlots = companionSlots;
    // Clearing the cached map makes the next getCompanionSlotMap call rebuild it from the new
    // slots.
    this.companionSlotMap = null;
  }

  public Map<String, CompanionAdSlot> getCompanionSlotMap() {
    if (companionSlotMap == null) {
      n.a<String, CompanionAdSlot> mapBuilder = new n.a<>();
      for (CompanionAdSlot slot : companionSlots) {
        if (slot != null) {
          // The counter is static, so ids keep rising across every container and every rebuild.
          // The first map built gets compSlot_0, compSlot_1 and so on, and a later rebuild
          // continues from where the previous one stopped.
          String uid = "compSlot_" + counter++;
          mapBuilder.a(uid, slot);
        }
      }
      // The built map is cached and returned as is until setCompanionSlots replaces the slots.
      companionSlotMap = mapBuilder.a();
    }

    return companionSlotMap;
  }

}
