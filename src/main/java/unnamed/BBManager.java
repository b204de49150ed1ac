package unnamed;

/**
 * The BlackBerry integration that BBManagerLocator loads by name
 * (morange.smartui.bb.BBMgrImpl); absent on other phones.
 */
public interface BBManager {
}
