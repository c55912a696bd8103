/*
 * Times methods in com.eltevel packages that carry @TimeMonitor. A call that runs for at least the
 * annotation's timeout in milliseconds becomes a warn-level "exetimeout" report through
 * ToodouErrorTool, labelled with the target's class name, the method name and the argument size.
 */
package com.eltevel.utils.error.report;

import com.eltevel.annotation.TimeMonitor;

import java.lang.reflect.Method;

import org.apache.commons.lang.time.StopWatch;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class AspectJTimeAOP {
	@Pointcut("within(com.eltevel..*) && @annotation(com.eltevel.annotation.TimeMonitor)")
	public void timeMonitorMethodPointCut() {
	}

	@Around("timeMonitorMethodPointCut()")
	public Object aroundMethodTimeMonitor(ProceedingJoinPoint pjp)
			throws Throwable {
		Object target = pjp.getTarget();
		String methodName = pjp.getSignature().getName();
		Object[] args = pjp.getArgs();
		Class<?> cl = target.getClass();
		if (cl.isAnnotationPresent(TimeMonitor.class)) {
			//当类上有此注释时，不再监控方法
			return pjp.proceed(pjp.getArgs());
		}
		
		// This 1000 ms fallback stays in force if any exception is thrown while the annotation is
		// read; that exception is only printed and the call still proceeds.
		int timeout = 1000;
		try {
			MethodSignature methodSignature = (MethodSignature) pjp
					.getSignature();
			Method method = methodSignature.getMethod();
			TimeMonitor tt = method.getAnnotation(TimeMonitor.class);

			timeout = tt.timeout();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		StopWatch stopWatch = new StopWatch();
		Class<?> tcl = pjp.getTarget().getClass();
		String clsName = tcl.getName();
		
		
		stopWatch.start();
		Object execObj = null;
		try {
			execObj = pjp.proceed(pjp.getArgs());
			return execObj;
		} finally {
			stopWatch.stop();
			long executeTime = stopWatch.getTime();
			// The check runs in finally, so calls that throw are timed too; argsize follows the
			// same rule as the SQL aspect, e.g. "1:42" for a single numeric argument.
			if (executeTime >= timeout) {
				String argsSizeStr = null;
				if (args.length == 1 && pjp.getArgs()[0] instanceof Number) {
					argsSizeStr = String.valueOf(args.length) + ":"
							+ pjp.getArgs()[0];
				} else {
					argsSizeStr = String.valueOf(args.length);
				}
				ToodouErrorTool.reportExecuteTimeOut("exetimeout", clsName,
						(int) executeTime, new String[] {"method:" + methodName,"argsize:" + argsSizeStr });
			}
		}
	}
}
