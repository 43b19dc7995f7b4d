/*
 * Lists the modes a form can be opened in, each tied to a fixed integer. forValue maps an integer
 * back to its constant through a lookup table built once when the class loads.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * Modes in which a form can be opened.
 */
@SdkPublic
public enum ShowType
{
	/**
	 * Default way of showing.
	 */
	Default(0),
	/**
	 * Open in a new tab page.
	 */
	NewTabPage(1),
	/**
	 * Open in the container.
	 */
	InContainer(3),
	/**
	 * Open in a floating pop-up window.
	 */
	Floating(4),
	/**
	 * Open in a non-modal window.
	 */
	NonModal(5),
	/**
	 * Open in a modal window.
	 */
	Modal(6),
	/**
	 * Open separate in main tab.
	 */
	MainNewTabPage(7),
	/**
	 * Open in the current form.
	 */
	InCurrentForm(8),
	/**
	 * Floating window that hides automatically.
	 */
	FloatingAutoHide(9),
	/**
	 * Open in new window.
	 */
	NewWindow(10),
	/**
	 * In iframe mode.
	 */
	IFrame(11),

	RobotAutoFloat(12),
	/**
	 * ToolTips show.
	 */
	ToolTips(13),

	ReplaceHomePage(14),

	NewBrowserPage(15),
	PageDrawer(16);

	
    /**
     * Filled from values() in the static block; if two constants shared a number, only the later
     * one would be kept.
     */
    private static Map<Integer, ShowType> mappings;

    static {
        mappings = new HashMap<Integer, ShowType>();

        for (ShowType enumType : values()) {
        	mappings.put(enumType.getValue(), enumType);
        }
    }
    
    private int intValue;

    private ShowType(int value) {
        intValue = value;
    }

    public int getValue() {
        return intValue;
    }

    /**
     * Returns null for a number with no constant, such as 2 or 17, rather than throwing.
     */
    public static ShowType forValue(int value) {
        return mappings.get(value);
    }
}
