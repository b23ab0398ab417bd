/*
 * Plain data holder for one category: its type, value strings and thumbnail.
 */
package com.syririo.karaokegallery.model;

import java.util.ArrayList;

public class Category {
	public String type;
	public ArrayList<String> values;
	public String thumbnail;
}
