package com.telteren.clm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runnable that invokes a method reflectively on a given object with the given arguments.
 * Failures of the invocation are ignored.
 */
public class AsynchHelper implements Runnable 
{
    /**
     * Construct a helper for a later reflective call.
     *
     * @param method the method to invoke
     * @param objToInvokeOn the object to invoke the method on
     * @param args the arguments for the call
     */
    public AsynchHelper(Method method, Object objToInvokeOn, Object[] args) 
    {
		// The args array is stored as given and passed to invoke unchanged when run executes.
		this.method = method;
		this.objToInvokeOn = objToInvokeOn;
		this.args = args;
    }

    // member vars
    private Method method;
    private Object objToInvokeOn;
    private Object[] args;

    /**
     * Invokes the method on the target object.
     */
    public void run() 
    {
		try {
			// Exceptions thrown by the target method, and access failures, are swallowed. Other
			// failures from invoke, such as wrong arguments, still propagate out of run.
			method.invoke(objToInvokeOn, args);
		} 
		catch (InvocationTargetException e) {
		}
		catch (IllegalAccessException e) {
		}
    }

}
