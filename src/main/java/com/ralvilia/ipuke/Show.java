/*
 * Holds one public string constant, SHOW, whose value is its name.
 */
package com.ralvilia.ipuke;

public class Show {

    public static final String SHOW = "SHOW";
}
