/*
 * Checked exception whose message lives in its own field, read through getErrorMessage, not passed
 * to the superclass.
 */
package com.dortatix.abtestcenter.exception;

public class ParamException extends Exception {
	
	private String errorMessage;
	
	public ParamException(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

}
