/*
 * Holds one public string constant, BASE_64_KEY, for the billing package.
 */
package com.dradeto.bhappy.billing;

public class AppProperties {

	public static final String BASE_64_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";


}
