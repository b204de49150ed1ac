package unnamed;

/**
 * The colour palette of the toolkit: one entry per role a screen or widget paints.
 * Widgets that carry their own colour (page attributes) use it and fall back to these.
 */
public final class Colors
{
    // screens, title and soft-key bars
    public static int backgroundColor = 0xFFFFFF;
    public static int screenBackground = -1;
    public static int barColor = 0x3A6EA5;
    public static int textColor = 0xFFFFFF;
    public static int highlight = 0xFFFF99;
    public static int tabBarColor = 0xDDDDDD;
    public static int tooltipTextColor = 0x000000;

    // plain text
    public static int text = 0x000000;
    public static int defaultText = 0x000000;
    public static int defaultTextColor = 0x000000;
    public static int foreground = 0x000000;
    public static int FOREGROUND = 0x000000;
    public static int LABEL = 0x3A6EA5;
    public static int headerColor = 0x3A6EA5;
    public static int labelColor = 0x333333;
    public static int inputTextColor = 0x000000;
    public static int caretColor = 0x000000;

    // focus and selection
    public static int focusText = 0x1F3F7F;
    public static int focusColor = 0x3A6EA5;
    public static int highlightBackground = 0x3A6EA5;
    public static int highlightText = 0xFFFFFF;
    public static int selectionColor = 0x3A6EA5;
    public static int selectedColor = 0x1F3F7F;
    public static int selectedText = 0xFFFFFF;
    public static int selectionGradientStart = 0x5B8BC5;
    public static int selectionGradientEnd = 0x3A6EA5;
    public static int selectionEdge = 0x2A5E95;
    public static int focusBackgroundColor = 0xFFFFFF;
    public static int focusFillColor = 0xDCE8F7;
    public static int focusShadowColor = 0x3A6EA5;
    public static int focusFill = 0xFFFFFF;
    public static int focusShade = 0xDCE8F7;
    public static int focusBorder = 0x3A6EA5;
    public static int focusGradient = 0xB5CDEB;
    public static int border = 0x999999;
    public static int borderColor = 0x999999;
    public static int shadowColor = 0x808080;

    // list rows (ListRow, TableWidget)
    public static int DEFAULT_BG = 0xFFFFFF;
    public static int SELECTED_BG = 0xCFE0F5;
    public static int EXPANDED_BG = 0xEEF3FA;
    public static int BORDER = 0xD0D0D0;
    public static int LINE = 0x3A6EA5;
    public static int TITLE = 0x000000;
    public static int TITLE_FOCUS = 0x000000;
    public static int EXPANDED_TITLE = 0x1F3F7F;
    public static int FIRST_LINE = 0x404040;
    public static int FIRST_LINE_FOCUS = 0x202020;
    public static int SECOND_LINE_FOCUS = 0x404040;
    public static int RIGHT_SIDE_FOCUS = 0x3A6EA5;
    public static int GRADIENT_START = 0xDCE8F7;
    public static int GRADIENT_END = 0xB5CDEB;
    public static int[] rowColors = {0xFFFFFF, 0xF2F6FB};

    // sections (group boxes)
    public static int sectionBackground = 0xF5F5F5;
    public static int sectionBorder = 0xCCCCCC;
    public static int sectionTitle = 0x000000;
    public static int sectionTitleBackground = 0xE0E0E0;

    // menus and message boxes
    public static int menuBackground = 0xFFFFFF;
    public static int menuText = 0x000000;

    // shades drawn outside a box, one colour per pixel of shadow width
    public static int[] shadowColors = {0x808080, 0xB0B0B0, 0xD8D8D8};
    public static int[] menuColors = {0x606060, 0x909090, 0xC0C0C0};
    public static int[] ellipsis = {0x808080, 0xB0B0B0, 0xD8D8D8};

    private Colors()
    {
    }
}
