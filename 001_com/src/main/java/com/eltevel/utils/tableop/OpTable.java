/*
 * Wraps a collection of rows into an indexed list that TQL reads directly and returns as its query
 * result; print writes each row's toString on its own line.
 */
package com.eltevel.utils.tableop;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

public class OpTable
{
	ArrayList<Object> beans = null;
	
	public ArrayList<Object> getBeans() {
		return beans;
	}

	public void print(PrintStream out)
	{
		for (int i=0;i<beans.size();i++)
		{
			Object row 	= beans.get(i);
			out.println(row);
			
		}
	}


	/**
	 * Copies the rows in iteration order and rejects a row whose runtime class differs from the
	 * first one's; an empty collection yields an empty table.
	 */
	public OpTable(Collection beans)
	{
		this.beans = new ArrayList<Object>(beans.size());
		Class cls = null;
		for (Object o:beans)
		{
			if (cls == null)
			{
				cls = o.getClass();
			}
			else if (!o.getClass().equals(cls))
			{
				throw new java.lang.IllegalArgumentException("must same type " + o + " " + cls);
			}
			this.beans.add(o);
			
		}
		
		
	}
	

}
