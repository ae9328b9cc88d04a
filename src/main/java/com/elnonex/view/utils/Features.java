/*
 * Holds one global feature switch as a mutable static flag that defaults to false.
 */
package com.elnonex.view.utils;

public class Features {

    public static boolean SERVER_TRANPORTATION_MODE_ASSISTANCE = false;
}
