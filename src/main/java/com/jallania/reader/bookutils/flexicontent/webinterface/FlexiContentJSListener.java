/*
 * Callbacks that FlexiContentJSController forwards each JavaScript call to, one method per call.
 */
package com.jallania.reader.bookutils.flexicontent.webinterface;

public interface FlexiContentJSListener
{
	public void updateMenu(String xml);

	public void addModule(String xml);

	public void removeModule(int id);

	public void launchAction(String action, String data);
}
