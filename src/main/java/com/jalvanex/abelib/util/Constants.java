/*
 * Holds the server base address as a shared constant.
 */
package com.jalvanex.abelib.util;

public interface Constants {
	String SERVER = "http://server.example/";
}
