/*
 * Runs an in-memory, SQL-like query over OpTable rows. Builder methods store a source table or a
 * left-join pair, the join keys, up to two sort keys and a row window, and execute applies them in
 * the order join, sort, limit. Each row becomes a Map, either the row itself when it already is
 * one or a map built from its bean properties. The result is a new OpTable of those maps. Sort and
 * join key names may end in " desc", a suffix that is cut off before the key is looked up.
 */
package com.eltevel.utils.tableop;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

public class TQL
{
    private static Logger logger=Logger.getLogger(TQL.class);
    private OpTable t1;
	private OpTable t2;
	private String leftJoinT1OnCon;
	private String leftJoinT2OnCon;
	private String orderByCon1;
	private String orderByCon2;
	/**
	 * A value of -1 in either limit field means no window, so limit must set both fields before a
	 * window is applied.
	 */
	private int limitStart=-1;
	private int limitSize=-1;
	public TQL()
	{
	}
	
	/**
	 * This sets only t1, so a t2 stored by an earlier leftJoin stays set and still triggers a join
	 * if the on keys are set.
	 */
	public TQL select(OpTable t1)
	{
		this.t1=t1;
		return this;
	}
	public TQL leftJoin(OpTable t1,OpTable t2)
	{
		this.t1=t1;
		this.t2=t2;
		return this;
	}
	public TQL on(String leftJoinT1OnCon,String leftJoinT2OnCon)
	{
		this.leftJoinT1OnCon=leftJoinT1OnCon;
		this.leftJoinT2OnCon=leftJoinT2OnCon;
		return this;
	}
	public TQL orderBy(String orderByCon1)
	{
		this.orderByCon1=orderByCon1;
		return this;
	}
	public TQL orderBy(String orderByCon1,String orderByCon2)
	{
		this.orderByCon1=orderByCon1;
		this.orderByCon2=orderByCon2;
		return this;
	}
	public TQL limit(int limitStart,int limitSize)
	{
		
		this.limitStart=limitStart;
		this.limitSize=limitSize;
		return this;
	}
	
	/**
	 * Puts every readable bean property except class into a TreeMap, so columns come out ordered
	 * by property name; getter failures propagate as the declared exceptions.
	 */
	private Map beanToMap(Object tableRow) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		PropertyDescriptor[] propertys = PropertyUtils.getPropertyDescriptors(tableRow);
		Map retMap=new TreeMap();
		for (int j = 0; j < propertys.length; j++) {
			if(!"class".equals(propertys[j].getName()))
			{
				Object value=PropertyUtils.getProperty(tableRow, propertys[j].getName());
				retMap.put(propertys[j].getName(), value);
			}
		}
		return retMap;
	}
	
	/**
	 * The join runs only when both tables and both on keys are set; otherwise only t1 is read.
	 */
	public OpTable execute() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		List<Map>results=null;
		if(t1!=null && t2!=null && this.leftJoinT1OnCon!=null&& this.leftJoinT2OnCon!=null)
		{
		    String leftJoinT1OnCon=this.leftJoinT1OnCon;
		    // A trailing " desc" on a join key is only removed, so "id desc" joins on id and the
		    // suffix has no other effect.
		    if(this.leftJoinT1OnCon.endsWith(" desc"))
		    {
		        leftJoinT1OnCon=this.leftJoinT1OnCon.substring(0, this.leftJoinT1OnCon.length()-5);
		    }
		    String leftJoinT2OnCon=this.leftJoinT2OnCon;
		    if(this.leftJoinT2OnCon.endsWith(" desc"))
		    {
		        leftJoinT2OnCon=this.leftJoinT2OnCon.substring(0, this.leftJoinT2OnCon.length()-5);
		    }
			// Right rows are indexed by join value in a TreeMap, so those values must be mutually
			// Comparable. A row with a null key is left out, and a later row with an equal key
			// replaces an earlier one.
			TreeMap m=new TreeMap();
			for (int i = 0; i < t2.beans.size(); i++) {
	    		
	    			Map keyVal=null;
	        		if(t2.beans.get(i) instanceof Map)
	        		{
	        			Map tableRow=(Map)t2.beans.get(i);
	        			keyVal=tableRow;
	        		}
	        		else
	        		{
	        			Object tableRow=t2.beans.get(i);
	        			keyVal=this.beanToMap(tableRow);
	        		}
	        		if(keyVal.get(leftJoinT2OnCon)!=null)
	        		{
	        			m.put(keyVal.get(leftJoinT2OnCon),keyVal);
	        		}
		    }
			results=new ArrayList<Map>();
	    	for (int i = 0; i < t1.beans.size(); i++) {
	    		
        		Map returnRow=null;
        		if(t1.beans.get(i) instanceof Map)
        		{
        			Map tableRow=(Map)t1.beans.get(i);
        			returnRow=tableRow;
        		}
        		else
        		{
        			Object tableRow=t1.beans.get(i);
        			returnRow=this.beanToMap(tableRow);
        		}
        		// A left row with a null join value, or with no indexed right row, gets no right
        		// columns.
        		Map keyVal=returnRow.get(leftJoinT1OnCon)==null?null:(Map)m.get(returnRow.get(leftJoinT1OnCon));
        		// 右表没有匹配行时保留左表行
        		if(keyVal!=null)
        		{
	        		// Every right column except the join key is copied into the left row's map;
	        		// when the left row is itself a Map, that same map object receives the
	        		// columns.
	        		Set<Entry<Object, Object>> values=keyVal.entrySet();
	        		for(Entry entry:values)
	        		{
	        			Object v = entry.getValue();
	                    Object k = entry.getKey();
	                    if(leftJoinT2OnCon.equals(k))
	                    {
	                    	//逃过重复列
	                    }
	                    else
	                    {
	                    	// A right column whose name the left row already has is stored under
	                    	// "t2." plus the name, so a column "name" on both sides yields "name"
	                    	// and "t2.name".
	                    	if(returnRow.containsKey(k))
	                    	{
	                    		returnRow.put("t2."+k, v);
	                    	}
	                    	else
	                    	{
	                    		returnRow.put(k, v);
	                    	}
	                    }
	        		}
        		}
        		results.add(returnRow);
		    }
	    	
		}
		else
		{
			if(t1==null)
			{
	    		new NullPointerException("param error t1 is null");
			}
			// Without a complete join, each t1 row is converted in order and a Map row is passed
			// through as the same object.
			results=new ArrayList<Map>(t1.beans.size());
			for (int i = 0; i < t1.beans.size(); i++) {
        		Map returnRow=null;
        		Object tableRow=t1.beans.get(i);
        		if(tableRow instanceof Map)
        		{
        			returnRow=(Map)tableRow;
        		}
        		else
        		{
        			returnRow=this.beanToMap(tableRow);
        		}
        		results.add(returnRow);
			}
		}
		if(orderByCon1!=null ||this.orderByCon2!=null)
		{
			if(this.orderByCon2!=null)
			{
				// The " desc" suffix is stripped from the field for lookups and appended back
				// after sorting, so a later execute sees the same key text.
				boolean orderByDesc1=false;
				if(this.orderByCon1.endsWith(" desc"))
				{
					orderByDesc1=true;
					this.orderByCon1=orderByCon1.substring(0, orderByCon1.length()-5);
				}
				boolean orderByDesc2=false;
				if(this.orderByCon2.endsWith(" desc"))
				{
					orderByDesc2=true;
					this.orderByCon2=orderByCon2.substring(0, orderByCon2.length()-5);
				}
				List<Map> tmpResults=results;
		        results=new ArrayList<Map>();
	        
				int ntmp=tmpResults.size();
				// This is an insertion sort into a LinkedList: each row goes before the first
				// placed row it compares lower than, or at the end. A row that ties on both keys
				// is never inserted early, so equal rows keep their input order.
				List<Map> res=new LinkedList<Map>();
		        for (int i = 0; i < ntmp; i++) {
		            Map tmpMap=tmpResults.get(i);
						if(res.size()!=0)
			            {
			            	boolean insert=false;
			            	Comparable comp1=(Comparable)tmpMap.get(this.orderByCon1);
			            	Comparable comp2=(Comparable)tmpMap.get(this.orderByCon2);
			                for (int j = 0; j < res.size(); j++) 
			                {
			                	Map oref=res.get(j);
			                	Comparable newTmp1=(Comparable)oref.get(this.orderByCon1);
			                	Comparable newTmp2=(Comparable)oref.get(this.orderByCon2);
			                    int compRet=1;
			                    // Before any desc flip, a null key on the new row counts as lower
			                    // and a null on the placed row counts as higher. Values use
			                    // compareTo, so keys of differing types can throw
			                    // ClassCastException.
			                    if (comp1==null)
			                    {
			                    	compRet=-1;
			                    }
			                    else if (newTmp1==null)
			                    {
			                    	compRet=1;
			                    }
			                    else
			                    {
			                       compRet=comp1.compareTo(newTmp1);
			                    }
			                    if(orderByDesc1)
			                    {
			                    	compRet=0-compRet;
			                    }
			                    if(compRet<0)
			                    {
			                    	res.add(j, tmpMap);
			                        insert=true;
			                        break;
			                    }
			                    else
			                    {
			                    	// The second key is consulted only when the first keys compare
			                    	// equal, and it uses the same null and desc rules.
			                    	if(compRet==0)
			                    	{
			                    		compRet=1;
			                            if (comp2==null)
			                            {
			                            	compRet=-1;
			                            }
			                            else if (newTmp2==null)
			                            {
			                            	compRet=1;
			                            }
			                            else
			                            {
			                               compRet=comp2.compareTo(newTmp2);
			                            }
			                            if(orderByDesc2)
					                    {
					                    	compRet=0-compRet;
					                    }
			                            if(compRet<0)
			                            {
			                                insert=true;
			                            	res.add(j, tmpMap);
			                                break;
			                            }
			                    	}
			                    }
			                    
			                }
			                if(!insert)
			                {
			                    res.add(tmpMap);
			                }
			            }
			            else
			            {
			            	res.add(tmpMap);
			            }
		        }
		        results.addAll(res);
		        if(orderByDesc1) this.orderByCon1+=" desc";
		        if(orderByDesc2) this.orderByCon2+=" desc";
			}
			else
			{
				boolean orderByDesc=false;
				if(this.orderByCon1.endsWith(" desc"))
				{
					orderByDesc=true;
					this.orderByCon1=orderByCon1.substring(0, orderByCon1.length()-5);
				}
				List<Map> tmpResults=results;
		        results=new ArrayList<Map>();
	        
	        
	        
	        
				int ntmp=tmpResults.size();
				// For example, ascending keys 3, 1, 2 are handled like this: 3 is placed first; 1
				// is lower than 3 and goes to the front; 2 is higher than 1 and lower than 3,
				// giving 1, 2, 3.
				List<Map> res=new LinkedList<Map>();
		        for (int i = 0; i < ntmp; i++) {
		            Map tmpMap=tmpResults.get(i);
						if(res.size()!=0)
			            {
			            	boolean insert=false;
			            	Comparable comp1=(Comparable)tmpMap.get(this.orderByCon1);
			                for (int j = 0; j < res.size(); j++) 
			                {
			                	Map oref=res.get(j);
			                	Comparable newTmp1=(Comparable)oref.get(this.orderByCon1);
			                    int compRet=1;
			                    if (comp1==null)
			                    {
			                    	compRet=-1;
			                    }
			                    else if (newTmp1==null)
			                    {
			                    	compRet=1;
			                    }
			                    else
			                    {
			                       compRet=comp1.compareTo(newTmp1);
			                    }
			                    if(orderByDesc)
			                    {
			                    	compRet=0-compRet;
			                    }
			                    if(compRet<0)
			                    {
			                    	res.add(j, tmpMap);
			                        insert=true;
			                        break;
			                    }
			                    
			                }
			                if(!insert)
			                {
			                    res.add(tmpMap);
			                }
			            }
			            else
			            {
			            	res.add(tmpMap);
			            }
		        }
		        results.addAll(res);
		        if(orderByDesc) this.orderByCon1+=" desc";
			}
		}
		// This keeps rows limitStart through limitStart+limitSize-1, clamped to the result, and
		// writes the clamped size back into limitSize. With 10 rows, limit(8,5) keeps rows 8 and
		// 9; limit(12,5) sets the size to 0 and then to -2, so the loop adds nothing.
		if(this.limitStart!=-1&&this.limitSize!=-1)
		{
			List<Map> tmpResults=results;
	        results=new ArrayList<Map>();
	        if(this.limitStart>=tmpResults.size())
	        {
	        	this.limitSize=0;
	        }
	        if(this.limitSize+this.limitStart>tmpResults.size())
	        {
	        	this.limitSize=tmpResults.size()-this.limitStart;
	        }
	        for (int i = 0; i < this.limitSize; i++) {
	        	results.add(tmpResults.get(this.limitStart+i));
			}
		}
		// The result maps pass through OpTable's same-class check, so joined rows built from beans
		// are all TreeMaps.
		OpTable retTable=new OpTable(results);
		
		return retTable;
	}
	
	
	
}
