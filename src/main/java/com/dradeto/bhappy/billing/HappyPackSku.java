/*
 * Collects the product identifier strings for the happy packs as public constants, one pair for
 * each pack number from 02 to 12.
 */
package com.dradeto.bhappy.billing;

public class HappyPackSku {
	
	
	/**
	 * Each free variant is the paid string with ".free" appended, so SKU_FREE_05 and SKU_05 share
	 * the pack05 part.
	 */
	public final static String SKU_FREE_02 = "com.dradeto.apps.android.bhappy.pack02.free";
	public final static String SKU_FREE_03 = "com.dradeto.apps.android.bhappy.pack03.free";
	public final static String SKU_FREE_04 = "com.dradeto.apps.android.bhappy.pack04.free";
	public final static String SKU_FREE_05 = "com.dradeto.apps.android.bhappy.pack05.free";
	public final static String SKU_FREE_06 = "com.dradeto.apps.android.bhappy.pack06.free";
	public final static String SKU_FREE_07 = "com.dradeto.apps.android.bhappy.pack07.free";
	public final static String SKU_FREE_08 = "com.dradeto.apps.android.bhappy.pack08.free";
	public final static String SKU_FREE_09 = "com.dradeto.apps.android.bhappy.pack09.free";
	public final static String SKU_FREE_10 = "com.dradeto.apps.android.bhappy.pack10.free";
	public final static String SKU_FREE_11 = "com.dradeto.apps.android.bhappy.pack11.free";
	public final static String SKU_FREE_12 = "com.dradeto.apps.android.bhappy.pack12.free";
	
	/**
	 * Paid variants with no suffix, eleven of them from 02 to 12, with no 01 in either set. Any of
	 * these strings can be passed to Navigator.toPurchaseHappyPackActivityForResult, which
	 * forwards it under the HAPPY_PACK_SKU_PARAM extra.
	 */
	public final static String SKU_02 = "com.dradeto.apps.android.bhappy.pack02";
	public final static String SKU_03 = "com.dradeto.apps.android.bhappy.pack03";
	public final static String SKU_04 = "com.dradeto.apps.android.bhappy.pack04";
	public final static String SKU_05 = "com.dradeto.apps.android.bhappy.pack05";
	public final static String SKU_06 = "com.dradeto.apps.android.bhappy.pack06";
	public final static String SKU_07 = "com.dradeto.apps.android.bhappy.pack07";
	public final static String SKU_08 = "com.dradeto.apps.android.bhappy.pack08";
	public final static String SKU_09 = "com.dradeto.apps.android.bhappy.pack09";
	public final static String SKU_10 = "com.dradeto.apps.android.bhappy.pack10";
	public final static String SKU_11 = "com.dradeto.apps.android.bhappy.pack11";
	public final static String SKU_12 = "com.dradeto.apps.android.bhappy.pack12";
	
}
