package utilities;

import exceptions.ExceptionManager;

import java.lang.reflect.Method;

public class Delegator {

    /**
     * Runs the no-argument method methodName of target (declared in its class or inherited, of any
     * access) and returns the Runnable that did it, so it can be run again.
     */
    public static Runnable buildRunnable(final Object target, final String methodName) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                        try {
                            Method method = type.getDeclaredMethod(methodName);
                            method.setAccessible(true);
                            method.invoke(target);
                            return;
                        } catch (NoSuchMethodException ignored) {
                            // look in the superclass
                        }
                    }
                    throw new NoSuchMethodException(target.getClass().getName() + "." + methodName + "()");
                } catch (Exception ex) {
                    ExceptionManager.Publish(ex, Delegator.class.getSimpleName(), "buildRunnable");
                }
            }
        };
        runnable.run();
        return runnable;
    }
}
