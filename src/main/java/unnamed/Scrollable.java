package unnamed;

/**
 * A screen whose content scrolls under a scroll bar (BaseScreen paints the thumb and
 * turns taps and drags on the bar into these calls).
 */
public interface Scrollable
{
    // true when the scroll bar is shown
    boolean isDismissible();

    int getContentSize();

    int getVisibleHeight();

    int getScrollOffset();

    void pageUp();

    void pageDown();

    // Scrolls so that the thumb, grabbed dragOffset pixels below its top, follows the pointer at y.
    void scrollToPoint(int y, int dragOffset);
}
