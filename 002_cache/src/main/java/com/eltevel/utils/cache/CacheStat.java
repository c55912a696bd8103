/*
 * Tallies successful lookups against all lookups and prints them as a ratio with a percentage.
 */
package com.eltevel.utils.cache;

class CacheStat{
	int total=0;
	int success=0;
	public int getSuccess() {
		return success;
	}

	public int getTotal() {
		return total;
	}

	public String toString(){
		// A zero total would divide by zero, so this prints 0% instead.
		if (total==0)
			return ""+success+"/"+total+" 0%";
		float p=success*100.f/total;		
		return ""+success+"/"+total+" "+p+"%";
	}
}
