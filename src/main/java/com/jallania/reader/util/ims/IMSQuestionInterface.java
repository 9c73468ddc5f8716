package com.jallania.reader.util.ims;

/**
 * Receives the user's answer to a question dialog. The callback runs before the dialog is
 * dismissed.
 */
public interface IMSQuestionInterface {
	
	/**
	 * Callback method fired when a question is asked and the response is positive
	 */
	void positiveResponse();
	
	/**
	 * Callback method fired when a question is asked and the response is negative
	 */
	void negativeResponse();

}
