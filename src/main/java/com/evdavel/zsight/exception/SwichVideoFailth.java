/*
 * Checked Throwable that keeps its own message string for getMessage; without an argument the
 * message is an empty string, not null.
 */
package com.evdavel.zsight.exception;

/**
 * 
 * 切换视频流异常
 */
public class SwichVideoFailth extends Throwable {

	private static final long serialVersionUID = 1L;
	
	private String message;
	
	public SwichVideoFailth(String messags){
		this.message=messags;
	}
	
	public SwichVideoFailth(){
		this.message="";
	}
	
	@Override
	public String getMessage(){
		return message;
	}
	
}
