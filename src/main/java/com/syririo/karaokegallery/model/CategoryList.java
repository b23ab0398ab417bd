/*
 * Holds a list of categories with a count stored separately, not computed from the list.
 */
package com.syririo.karaokegallery.model;

import java.util.ArrayList;

public class CategoryList {
	public ArrayList<Category> values;
	public int count;
}
