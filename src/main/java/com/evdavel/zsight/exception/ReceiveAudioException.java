/*
 * Checked Throwable that holds its own message string for getMessage; the no-argument constructor
 * stores an empty string instead of null.
 */
package com.evdavel.zsight.exception;

/**接收音频异常**/
public class ReceiveAudioException extends Throwable {

	private static final long serialVersionUID = 1L;
	
	private String message;
	
	public ReceiveAudioException(String messags){
		this.message=messags;
	}
	
	public ReceiveAudioException(){
		this.message="";
	}
	
	@Override
	public String getMessage(){
		return message;
	}
}
