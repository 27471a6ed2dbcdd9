/*
 * Stand-in for the GL10 that a real surface hands the renderer: it draws nothing and records each
 * GL call made on it, so that a run or a test can give GLTouchView its surface as Android does
 * (onSurfaceChanged) and see what onDrawFrame draws.
 */
package com.daldevan.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL implements InvocationHandler {
    private final List<Object[]> calls = new ArrayList<>();
    public final GL10 gl = (GL10) Proxy.newProxyInstance(
            GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        Object[] call = new Object[1 + (args == null ? 0 : args.length)];
        call[0] = method.getName();
        if (args != null) System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        return null;
    }

    /** Counts the calls of that name whose first arguments equal the given ones. */
    public synchronized int count(String name, Object... firstArgs) {
        int n = 0;
        for (Object[] call : calls) {
            if (call[0].equals(name) && call.length > firstArgs.length
                    && Arrays.equals(Arrays.copyOfRange(call, 1, 1 + firstArgs.length), firstArgs)) {
                n++;
            }
        }
        return n;
    }

    /** The arguments of the last call of that name, or null. */
    public synchronized Object[] last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Object[] call = calls.get(i);
            if (call[0].equals(name)) return Arrays.copyOfRange(call, 1, call.length);
        }
        return null;
    }

    public synchronized void clear() {
        calls.clear();
    }
}
