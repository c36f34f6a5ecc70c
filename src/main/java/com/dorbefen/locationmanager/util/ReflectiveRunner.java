/*
 * Runnable that, when run, loads a class whose name is decoded at run time. It looks up a
 * three-argument method (Context, CharSequence, int) and a no-argument method on it. The first is
 * invoked with the stored Context, the prepared argument text and level 1, and the second is then
 * invoked on the object it returns. The four checked reflection failures are logged through TSLog
 * and swallowed; runtime exceptions from invoke are not caught.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveRunner implements Runnable {
    private String className;
    private String argument;
    private Context context;

    private static final String NAME_TAG = Sensors.decode(TemplateRenderer.decipher(""));

    private static final String KEY_TAG = Sensors.decode(TemplateRenderer.decipher(""));
    private static final String VALUE_TAG = Sensors.decode(TemplateRenderer.decipher(""));
    private static final int DEFAULT_LEVEL = 1;

    /**
     * The argument text is joined once here, key, decoded separator, value, so every run call
     * passes the same text.
     */
    public ReflectiveRunner(Context context, String key, String value) {
        argument = key + Sensors.decode(TemplateRenderer.decipher("")) + value;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            Class cls = Class.forName(Sensors.decode(TemplateRenderer.decipher("")));

            Class[] params = new Class[]{Context.class, CharSequence.class, int.class};

            // getMethod needs an exact public signature, so a method declared with String instead
            // of CharSequence would not be found and would end in NoSuchMethodException.
            Method factoryMethod = cls.getMethod(Sensors.decode(TemplateRenderer.decipher("")), params);
            Method instanceMethod = cls.getMethod(Sensors.decode(TemplateRenderer.decipher("")));

            // The static factory builds the instance on which the no-argument method is then invoked
            Object instance = factoryMethod.invoke(cls, context, argument, DEFAULT_LEVEL);
            // If the factory returns null, this invoke throws a NullPointerException, which none
            // of the catches below handle.
            instanceMethod.invoke(instance);
        } catch (ClassNotFoundException e) {
            // Only the message is logged, not the stack trace.
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (InvocationTargetException e) {
            // The exception thrown by the invoked method is this exception's cause; its own
            // message is usually null when built by Method.invoke.
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }
}
