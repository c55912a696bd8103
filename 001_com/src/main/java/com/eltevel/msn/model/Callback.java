/*
 * Records a target class and method name, the creation time in milliseconds, and a flag that can
 * only be switched on. Instances come only from getInstance because the constructor is private.
 */
package com.eltevel.msn.model;

/**
 * 回执 验证与回调实例
 *
 */
public class Callback {
	private Class cl;
	private String methodName;
	private boolean infinite;
	private long creationTime;
	
	private Callback (){
		cl=null;
		methodName=null;
		infinite=false;
		creationTime=System.currentTimeMillis();
	}

	public long getCreationTime() {
		return creationTime;
	}
	public boolean isInfinite() {
		return infinite;
	}
	public void setInfinite() {
		this.infinite = true;
	}
	public String getMethodName() {
		return methodName;
	}
	public Class getClassRef() {
		return cl;
	}
	
	/**
	 * 创建一个回执
	 * @param methodName
	 * @param cl
	 * @return
	 */
	public static Callback getInstance(String methodName,Class cl){
		Callback ca=new Callback();
		ca.cl=cl;
		ca.methodName=methodName;
		return ca;
	}
}
