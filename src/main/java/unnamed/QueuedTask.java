/*
 * Pairs a result listener with a payload; matches is true only when both fields compare equal
 * through StreamUtil.equalsSafe.
 */
package unnamed;

public final class QueuedTask {
	public ResultListener listener;
	public Object payload;

	public QueuedTask(ResultListener resultListener, Object obj) {
		listener = resultListener;
		payload = obj;
	}

	public final boolean matches(ResultListener resultListener, Object obj) {
		if (StreamUtil.equalsSafe(listener, resultListener) && StreamUtil.equalsSafe(payload, obj)) {
			return true;
		}
		return false;
	}
}
