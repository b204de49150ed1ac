/*
 * Adapts a ScriptRunner to ResultListener: each result runs it, ignoring the dispatcher and
 * userData.
 */
package unnamed;

public final class RunnableListener implements ResultListener {
	private ScriptRunner action;

	public RunnableListener(ScriptRunner action) {
		this.action = action;
	}

	public final void onResult(EventDispatcher dispatcher, Object userData) {
		action.run();
	}
}
