/*
 * Declares an empty public class that has no fields or methods.
 */
package com.dorvovo.twilioid;

public class MyFirebaseInstanceIDService {}
