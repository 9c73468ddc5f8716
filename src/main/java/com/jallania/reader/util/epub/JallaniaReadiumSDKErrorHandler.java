/*
 * Logs every Readium SDK error together with its severity flag. Severe errors are also emailed
 * through GMailSender, and any mail failure is logged. It returns true for every error.
 */
package com.jallania.reader.util.epub;

import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.util.web.GMailSender;

import org.readium.sdk.android.SdkErrorHandler;

public class JallaniaReadiumSDKErrorHandler implements SdkErrorHandler {

	@Override
	public boolean handleSdkError(String message, boolean isSevereEpubError) {
		String completeMessage = "Is sever Error: "+isSevereEpubError+" - Message: "+message;
		PubliLog.e("jallaniaReader", completeMessage);
		if(isSevereEpubError){
			//Enviar mail
			try {
				GMailSender sender = new GMailSender("reports@mail.example", "PASSWORD_PLACEHOLDER");
				sender.sendMail("JallaniaReadiumSDKError",   
	            		completeMessage,   
	            		"reports@mail.example",
	            		"reports@mail.example");   
			}catch (Exception e) {
	            PubliLog.e("jallaniaReader","" + e.getMessage(), e);
			} 
		}
		return true;
	}

}
