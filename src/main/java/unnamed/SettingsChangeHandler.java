/*
 * Routes changes from settings choice fields to the matching apply method, matching the user-data
 * tag by reference, so tags must be the identical string literals. After a handled change, the
 * current screen is reset if it is a list.
 */
package unnamed;

public final class SettingsChangeHandler extends ListScreen
{
  public static SettingsChangeHandler instance = new SettingsChangeHandler();

  public final void fireItemChange(Widget item)
  {
    if (!(item instanceof ChoiceField)) {
      return;
    }
    if (item.getUserData() == "$:CLOCK")
      GeneralSettings.applyClock((ChoiceField)item);
    else if (item.getUserData() == "$:VOLUME")
      GeneralSettings.applyVolume((ChoiceField)item);
    else if (item.getUserData() == "$:FONT_SIZE")
      GeneralSettings.applyFontSize((ChoiceField)item);
    else if (item.getUserData() == "$:IMAGE_QUALITY") {
      WebInterface webInterface;
      // If no WebInterface is registered, nothing is applied, but the screen reset below still
      // runs.
      if ((webInterface = (WebInterface)ComponentRegistry.lookup("WebInterface")) != null)
        webInterface.applyImageQuality((ChoiceField)item);
    }
    else {
      // Unknown tags skip the reset.
      return;
    }
    BaseScreen screen;
    if ((screen = BaseScreen.display.currentScreen) instanceof ListScreen)
      ((ListScreen)screen).onReset();
  }
}
