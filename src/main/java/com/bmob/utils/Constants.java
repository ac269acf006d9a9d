/*
 * Shared constants; ENCODING names the charset for converting text to bytes.
 */
package com.bmob.utils;

public class Constants {

    public static final String ENCODING = "UTF-8";
}
