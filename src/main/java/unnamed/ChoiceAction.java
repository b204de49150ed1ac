package unnamed;

/**
 * The script side of an Animation: runs the script at pc with the current value
 * in ints[0] and 1 in ints[1] on the last step (0 before).
 */
public final class ChoiceAction {
	private ScriptRunner runner;
	private int pc;

	public ChoiceAction(ScriptRunner runner, int pc) {
		this.runner = runner;
		this.pc = pc;
	}

	public final void step(int value, boolean last) {
		runner.jumpToEnd();
		runner.frame.pc = pc;
		runner.frame.ints[0] = value;
		runner.frame.ints[1] = last ? 1 : 0;
		runner.run();
	}
}
