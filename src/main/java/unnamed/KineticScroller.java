/*
 * Turns pointer press, drag and release events into scrolling, taps, long presses and momentum
 * flings for one ListScreen. beginDrag posts a long-press check to a shared dispatcher. onDrag
 * scrolls by twice the finger movement. endDrag either reports a tap or, after a quick drag, posts
 * a fling that keeps scrolling while velocity decays. The flingLock and settleLock objects are
 * tokens telling onResult which job to run, and sleepLock wakes a waiting long-press check as soon
 * as the pointer moves or lifts.
 */
package unnamed;

public final class KineticScroller implements ResultListener {
   private ListScreen listener;
   private static final EventDispatcher flingTask = new EventDispatcher();
   private static final EventDispatcher settleTask = new EventDispatcher();
   private final Object flingLock = new Object();
   private final Object settleLock = new Object();
   private int lastY = -1;
   private long elapsedMs = 0L;
   private int deltaY = 0;
   private long startTime = 0L;
   private int startY = -1;
   private int startX = -1;
   private boolean dragged = false;
   private boolean skipNextFling = false;
   /**
    * Static, so it comes from whichever list was attached last; with a 320-pixel screen height it
    * is 10 pixels.
    */
   private static int threshold;
   private final Object sleepLock = new Object();
   private int step = 10;
   /**
    * Positive while a fling runs; beginDrag sets it to 0, which ends the fling loop.
    */
   private int velocity;

   public final void setListener(ListScreen listScreen) {
      this.listener = listScreen;
      threshold = BaseScreen.screenHeight / 32;
   }

   // Reports a long press when the pointer stays down for 300 ms without dragging.
   private void checkStall() {
      try {
         long pressedAt = System.currentTimeMillis();
         synchronized(this.sleepLock) {
            this.sleepLock.wait(300L);
         }

         if (System.currentTimeMillis() - pressedAt >= 300L && this.startTime > 0L) {
            this.listener.handlePointer(this.startX, this.startY, 1);
         }

      } catch (Exception e) {
      }
   }

   /**
    * A press within 500 ms of a still-active press is ignored. With no fling running it starts the
    * long-press check. During a fling the press only stops it, and skipNextFling keeps its release
    * from counting as a tap.
    */
   public final void beginDrag(int x, int y) {
      if (this.startTime <= 0L || System.currentTimeMillis() - this.startTime > 500L) {
         if (this.velocity <= 0) {
            flingTask.post(this, this.flingLock);
         } else {
            this.skipNextFling = true;
         }

         this.startTime = System.currentTimeMillis();
         this.startX = x;
         this.startY = y;
         this.dragged = false;
         this.elapsedMs = 0L;
         this.deltaY = 0;
         this.velocity = 0;
         this.lastY = y;
      }
   }

   public final void endDrag(int x, int y) {
      synchronized(this.sleepLock) {
         this.sleepLock.notifyAll();
      }

      // Clamped to at least 1 ms because fling divides by it.
      this.elapsedMs = Math.max(1L, System.currentTimeMillis() - this.startTime);
      this.deltaY = y - this.startY;
      this.startTime = 0L;
      this.startY = 0;
      this.startX = 0;
      // A drag finished within 500 ms flings, a slower drag just stops, and an undragged release
      // is reported as a tap (type 3).
      if (this.dragged && this.elapsedMs <= 500L) {
         settleTask.postOrForce(this, this.settleLock, true);
      } else if (!this.dragged) {
         if (this.skipNextFling) {
            this.skipNextFling = false;
         } else {
            this.listener.handlePointer(x, y, 3);
         }
      }

      this.dragged = false;
      this.lastY = -1;
   }

   public final void onDrag(int x, int y) {
      if (x >= 0 && x < BaseScreen.screenWidth - ListScreen.getDefaultPadding()) {
         // Recomputed on every move from the press point, so returning to within threshold pixels
         // of it counts as not dragged again.
         this.dragged = Math.abs(this.startX - x) > threshold || Math.abs(this.startY - y) > threshold;
         if (this.dragged) {
            synchronized(this.sleepLock) {
               this.sleepLock.notifyAll();
            }

            if (this.lastY >= 0) {
               // Example: moving the finger up 5 pixels since the last event raises scrollOffset
               // by 10.
               this.listener.scrollTo(this.listener.scrollOffset + (this.lastY - y) * 2);
               if (!this.listener.isItemVisible(this.listener.selectedIndex)) {
                  this.listener.selectIndex(-1);
               }
            }
         }

         this.lastY = y;
      }
   }

   // Keeps scrolling with decreasing speed until the velocity runs out or the list changes.
   private void fling() {
      // Example: deltaY -200 over 250 ms gives velocity 800 px/s and direction +1. Each pass moves
      // by the elapsed time times velocity, at least 1 pixel, and velocity then drops by step
      // (10), so this fling lasts about 80 passes.
      this.velocity = Math.abs(this.deltaY * 1000 / (int)this.elapsedMs);
      ListScreen list = this.listener;
      int direction = this.deltaY > 0 ? -1 : 1;
      long startedAt = System.currentTimeMillis();
      long last = startedAt;

      while(this.velocity > 0 && list == this.listener) {
         int offset = list.scrollOffset + direction * Math.max(1, (int)((System.currentTimeMillis() - last) * (long)this.velocity / 1000L));
         last = System.currentTimeMillis();
         list.scrollTo(offset);
         ListScreen.display.serviceRepaints();
         this.velocity -= this.step;
      }

   }

   public final void onResult(EventDispatcher dispatcher, Object token) {
      if (token == this.flingLock) {
         this.checkStall();
      } else {
         if (token == this.settleLock) {
            this.fling();
         }

      }
   }
}
