/*
 * Counts messages in a fixed one-hour window that opens at the first increment after the previous
 * window ends; reads outside the current window return zero.
 */
package com.solritra.smtp.dms;

import com.solritra.common.lib.CRMTime;

public class DomainMessagesLastHourStatistics {
  
  private TimeInterval lastHour;
  private int lastHourCount = 0;
  private static final int HOUR_MILLIS = 60 * 60 * 1000; //one hour in milliseconds

  public void increment() {
    increment(CRMTime.getCurrentMillis());
  }
  
  public void increment(long currentTime) {
    if(lastHour == null) {
      newHour(currentTime);
      
    }else {
      // A time before the window start also opens a new window. Example: a window opened at 0 ends
      // at 3,600,000, so an increment at exactly 3,600,000 resets the count and leaves it at 1.
      if(currentTime < lastHour.start || currentTime >= lastHour.getEnd()) {
        newHour(currentTime);
      }      
    }
    
    ++lastHourCount;
  }
  
  private void newHour(long currentTime) {
    lastHour = new TimeInterval(currentTime, currentTime + HOUR_MILLIS);
    lastHourCount = 0;
  }
  
  public int getCount() {
    return getCount(CRMTime.getCurrentMillis());
  }
    
  public int getCount(long currentTime) {
    if(lastHour == null)
      return 0;
    if(currentTime >= lastHour.getStart() && currentTime < lastHour.getEnd())
      return lastHourCount;
    else
      return 0;
  }
  
  private static class TimeInterval {
    private long start;
    private long end;

    private TimeInterval(long start, long end) {
      this.start = start;
      this.end = end;
    }

    public long getStart() {
      return start;
    }

    public long getEnd() {
      return end;
    }
  }
  
  
}
