/*
 * Checked exception that takes a message, a cause, both or neither, and passes each to the
 * matching Exception constructor.
 */
package com.eltevel.utils.web;

public class BeanProcessException extends Exception{
    private static final long serialVersionUID = 1L;

    public BeanProcessException(){
    }
    public BeanProcessException(String str){
        super(str);
    }
    public BeanProcessException(String str,Throwable ex){
        super(str,ex);
    }
    public BeanProcessException(Throwable ex){
        super(ex);
    }
}
