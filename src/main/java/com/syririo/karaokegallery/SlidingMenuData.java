package com.syririo.karaokegallery;

/** One row of the sliding menu: its title, icon and the id that selects its action. */
public class SlidingMenuData
{
	private String title;
	private int iconResId;
	private final int id;

	public SlidingMenuData(String title, int iconResId, int id)
	{
		this.title = title;
		this.iconResId = iconResId;
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public int getIconResId()
	{
		return iconResId;
	}

	public void setIconResId(int iconResId)
	{
		this.iconResId = iconResId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
