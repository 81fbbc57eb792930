/*
 * Checked Throwable that holds its own message for getMessage; the no-argument constructor sets it
 * to an empty string instead of null.
 */
package com.evdavel.zsight.exception;

public class ReconnectException extends Throwable{

	private static final long serialVersionUID = 1L;
	
	private String message;
	
	public ReconnectException(String messags){
		this.message=messags;
	}
	
	public ReconnectException(){
		this.message="";
	}
	
	@Override
	public String getMessage(){
		return message;
	}

}
