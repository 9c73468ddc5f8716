/*
 * Callback invoked when a button is clicked; it takes no arguments.
 */
package com.jallania.reader.util.ims;

public interface IMSInformationInterface {

	void buttonClicked();
}
