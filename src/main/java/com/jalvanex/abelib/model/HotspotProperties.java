/*
 * A Serializable holder of three public string fields, each starting as an empty string rather
 * than null.
 */
package com.jalvanex.abelib.model;

import java.io.Serializable;

public class HotspotProperties implements Serializable {

	private static final long serialVersionUID = 6617109469873525068L;
	public String vitesse = "";
	public String sens    = "" ;
	public String bearing = "" ;
}
