package unnamed;

/**
 * Lets the user choose the picture size of the camera (Settings, "Camera" row).
 * The choice is kept as an index into bj.RESOLUTIONS under CAM_DEFAULT_RESOLUTION.
 */
public final class CaptureAction extends ListScreen
{
	public final void execute()
	{
		String[] labels = new String[bj.RESOLUTIONS.length];
		for (int i = 0; i < labels.length; i++)
		{
			int[] size = bj.RESOLUTIONS[i];
			labels[i] = (size[0] > 0 && size[1] > 0)
				? new StringBuffer().append(size[0]).append("x").append(size[1]).toString()
				: Strings.get("Default");
		}
		int current = bj.resolutionIndex;
		if (current < 0 || current >= labels.length)
		{
			current = 0;
		}
		new ChoiceField(this, Strings.get("Camera"), Strings.get("Picture Size"), labels, null, current).showOptions();
	}

	public final void fireItemChange(Widget item)
	{
		if (!(item instanceof ChoiceField))
		{
			return;
		}
		bj.resolutionIndex = ((ChoiceField) item).selectedIndex;
		ConfigStore.saveConfig("CAM_DEFAULT_RESOLUTION", String.valueOf(bj.resolutionIndex));
		bj.updateSizeLabel();
		BaseScreen screen;
		if ((screen = BaseScreen.display.currentScreen) instanceof ListScreen)
		{
			((ListScreen) screen).onReset();
		}
	}
}
