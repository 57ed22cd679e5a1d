/*
 * A plain record holding a storage path, two selection flags and an order value.
 */
package com.lorriza.buchoeonanis.activity;

class CustomGallery
{
	public String	sdcardPath;
	public boolean	isSeleted = false;
	public boolean	isFirst = false;
	public int		order;
}
