/*
 * Watches content playback progress and emits a contentTimeUpdate event for the stream only when
 * playback moves across one of the given cue points, forward or backward.
 */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.SortedSet;

public class ContentTimeTracker implements ab.b {

  private x eventDispatcher;
  private String streamId;
  private final SortedSet<Float> cuePoints;
  private float lastTime = 0.0f;

  public ContentTimeTracker(
      x eventDispatcher, SortedSet<Float> customCuePoints, String streamId) {
    this.eventDispatcher = eventDispatcher;
    this.streamId = streamId;
    this.cuePoints = customCuePoints;
  }

  @Override
  public void a(VideoProgressUpdate progressUpdate) {
    // Null updates and negative durations return early without moving lastTime.
    if (progressUpdate == null || progressUpdate.getDuration() < 0) {
      return;
    }
    // Only report when a cue point was passed since the last update.
    boolean hasCuePoints = !cuePointsBetween(progressUpdate.getCurrentTime()).isEmpty();
    // lastTime moves even when no event fires, so each check covers only the span since the
    // previous accepted update.
    lastTime = progressUpdate.getCurrentTime();
    if (hasCuePoints) {
      eventDispatcher.b(
          new w(
              w.b.contentTimeUpdate,
              w.c.contentTimeUpdate,
              streamId,
              progressUpdate));
    }
  }

  private SortedSet<Float> cuePointsBetween(float progressUpdateTime) {
    // subSet includes its lower bound and excludes its upper one. Moving from 10 to 20 with a cue
    // at 10 reports that cue, while a cue exactly at 20 falls into the next update's span. Seeking
    // back from 20 to 10 checks [10, 20), and equal times give an empty set.
    return (lastTime < progressUpdateTime)
        ? cuePoints.subSet(lastTime, progressUpdateTime)
        : cuePoints.subSet(progressUpdateTime, lastTime);
  }
}
