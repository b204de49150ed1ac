package unnamed;

/**
 * Marks a widget that takes no place and is not painted (a hidden form value,
 * a frame holder): ListScreen skips it in layout.
 */
public interface HiddenWidget {
}
