package com.jallania.showcaselibrary;

/**
 * Hears a showcase appear and go away.
 */
public interface OnShowcaseEventListener {

	/**
	 * Called when the showcase starts to hide (its end button was pressed); it is still fading out.
	 */
	public void onShowcaseViewHide(ShowcaseView showcaseView);

	/**
	 * Called when the showcase has faded out and left the window.
	 */
	public void onShowcaseViewDidHide(ShowcaseView showcaseView);

	/**
	 * Called when the showcase starts to fade in.
	 */
	public void onShowcaseViewShow(ShowcaseView showcaseView);
}
