/*
 * Wraps an alert source as a list entry, stamping it with the time it was bound and copying the
 * source's image and label into the holder. Two items match when they share the same source
 * object, and getKind exposes the stamp in seconds.
 */
package unnamed;

/**
 * Each list item has an associated time-stamp.
 */
public final class TimedItem extends PropertyHolder
{
	
	public AlertSource source;
	private long timestampMillis;
	
	public TimedItem(final ListScreen screen, final AlertSource item)
	{
		super(screen);
		this.bind(item);
	}
	
	private void bind(final AlertSource item)
	{
		this.source = item;
		if (item != null)
		{
			this.timestampMillis = System.currentTimeMillis();
			// A stamp on the current day shows only the time; any other day shows a short date and
			// time.
			this.timeText = (TimeFormatter.isSameDay(System.currentTimeMillis(), this.timestampMillis) ? TimeFormatter.formatTime(this.timestampMillis) : TimeFormatter.formatDateTimeShort(this.timestampMillis));
			super.setImage(item.getImage());
			super.setLabel(item.getLabel());
		}
	}
	
	public final int getKind()
	{
		// Milliseconds divided by 1000 and cut to int, e.g. 1500 ms gives 1; an item without a
		// source reports 0.
		return (this.source != null) ? (int) (this.timestampMillis / 1000L) : 0;
	}
	
	public final boolean isSameAs(final PropertyHolder other)
	{
		if (other instanceof TimedItem)
		{
			return this.source == ((TimedItem) other).source;
		}
		return super.isSameAs(other);
	}
	
	public final byte getKind2()
	{
		return (byte) 1;
	}
}
