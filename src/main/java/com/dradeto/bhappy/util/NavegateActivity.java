/*
 * Holds two string constants whose values equal their own names.
 */
package com.dradeto.bhappy.util;

public class NavegateActivity {
	
	public static final String LOGIN = "LOGIN";
	
	public static final String REGISTER ="REGISTER";

}
