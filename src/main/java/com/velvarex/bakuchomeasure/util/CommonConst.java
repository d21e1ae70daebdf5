/*
 * Holds a shared constant: the API version string "2".
 */
package com.velvarex.bakuchomeasure.util;

public class CommonConst {

	public final static String API_VERSION = "2";

}
