package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** UI tests' helper: keys and the pointer on the canvas as a person uses them, the canvas as shown, test pages. */
final class UiKit {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, BACK = -11;

    private UiKit() {
    }

    /** Presses keys one after another and waits until the canvas has handled them. */
    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            Harness.key(c);
        }
        idle();
    }

    /**
     * Waits until the canvas's event thread has handled every queued key and pointer event: the queue empty and the
     * thread waiting in its loop, not in a handler that waits (the last event is taken off the queue before it is handled).
     */
    static void idle() throws Exception {
        Thread events = (Thread) Harness.field(BaseScreen.display, "events");
        Harness.waitFor("the events handled", () -> {
            synchronized (events) {
                return (int) Harness.field(events, "head") > (int) Harness.field(events, "tail")
                        && events.getState() == Thread.State.WAITING && java.util.Arrays.stream(events.getStackTrace())
                                .noneMatch(f -> f.getMethodName().equals("handleEvent"));
            }
        });
    }

    static void tap(int x, int y) throws Exception {
        BaseScreen.display.pointerPressed(x, y);
        BaseScreen.display.pointerReleased(x, y);
        idle();
    }

    /** Presses at (x, y0), drags to (x, y1) in 10 px steps of ms each, releases there. */
    static void drag(int x, int y0, int y1, int ms) throws Exception {
        BaseScreen.display.pointerPressed(x, y0);
        for (int y = y0; y != y1; y += Integer.signum(y1 - y0) * Math.min(10, Math.abs(y1 - y))) {
            Thread.sleep(ms);
            BaseScreen.display.pointerDragged(x, y);
        }
        Thread.sleep(ms);
        BaseScreen.display.pointerDragged(x, y1);
        BaseScreen.display.pointerReleased(x, y1);
        idle();
    }

    /** The canvas as the phone shows it now: 0xRRGGBB pixels, row by row. */
    static int[] shot() throws Exception {
        int w = BaseScreen.screenWidth;
        int h = BaseScreen.screenHeight;
        Image image = Image.createImage(w, h);
        Method paint = Navigator.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(BaseScreen.display, image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int pixel(int[] shot, int x, int y) {
        return shot[y * BaseScreen.screenWidth + x];
    }

    /** Serves the test's pages at moapp:uitest:name from the stand-in's web service. */
    static void pages(standin.Pages source) {
        Harness.server.pages.put("uitest:", source);
    }

    /** Follows a link to moapp:uitest:name from the current page and waits for the page titled title. */
    static BrowserPage open(String name, String title) throws Exception {
        ((ListScreen) Harness.screen()).followLink("moapp:uitest:" + name);
        return page(title);
    }

    /** Waits for the page titled title, laid out. */
    static BrowserPage page(String title) throws Exception {
        Harness.waitFor("the page " + title, () -> Harness.screen() instanceof BrowserPage && title.equals(Harness.screen().getTitle())
                && ((BrowserPage) Harness.screen()).getContentHeight() > 0 && !((BrowserPage) Harness.screen()).tab.isLoading());
        settle((ListScreen) Harness.screen());
        return (BrowserPage) Harness.screen();
    }

    /** Waits until no layout of the list is queued or running. */
    static void settle(ListScreen list) throws Exception {
        Field runner = ListScreen.class.getDeclaredField("layoutRunner");
        runner.setAccessible(true);
        java.util.Vector queue = (java.util.Vector) Harness.field(runner.get(null), "queue");
        Harness.waitFor("the layout done", () -> queue.isEmpty() && (int) Harness.field(list, "busyCount") == 0);
    }
}
