/*
 * Timer task that updates the shared clock text and repaints when the minute changes. At that
 * point it forces garbage collection if free memory is below 10000. It also refreshes memory
 * figures whenever the stored time is more than five minutes old.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

public final class ActivityTimerTask extends TimerTask
{
  private long lastActivity;
  
  public final void run()
  {
    long now = System.currentTimeMillis();
    if (!TimeFormatter.isSameMinute(this.lastActivity, now))
    {
      this.lastActivity = now;
      MORANGE.instance.clockText = TimeFormatter.formatTime(now);
      BaseScreen.repaintDisplay();
      if (MORANGE.instance.freeMemory < 10000L)
      {
        System.gc();
        MORANGE.instance.updateMemory();
      }
    }
    if (now - this.lastActivity > 300000L) {
      MORANGE.instance.updateMemory();
    }
  }
}
