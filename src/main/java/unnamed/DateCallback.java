package unnamed;

/**
 * Receives the time chosen in a DateTimePicker.
 */
public interface DateCallback {
	void updateTimestamp(long timestamp);
}
