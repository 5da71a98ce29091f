// Stand-in for Architectury's event factory, written from this project's callers.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {
    }

    /** Listeners return an EventResult; the first that interrupts ends the chain and is returned, else pass. */
    @SafeVarargs
    public static <T> Event<T> createEventResult(T... typeGetter) {
        // Architectury throws when the array passed in is not empty; this stub uses only its
        // component type and ignores any elements.
        return create(typeGetter.getClass().getComponentType(), true);
    }

    /** Every listener is called in turn. */
    @SafeVarargs
    public static <T> Event<T> createLoop(T... typeGetter) {
        return create(typeGetter.getClass().getComponentType(), false);
    }

    @SuppressWarnings("unchecked")
    private static <T> Event<T> create(Class<?> type, boolean result) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(listeners, args);
            for (T listener : listeners) {
                Object answer = call(method, listener, args);
                if (result && ((EventResult) answer).interruptsFurtherEvaluation()) return answer;
            }
            return result ? EventResult.pass() : null;
        });
        return new Event<>() {
            @Override
            public T invoker() { return invoker; }

            @Override
            public void register(T listener) { listeners.add(listener); }
        };
    }

    private static Object call(Method method, Object listener, Object[] args) throws Throwable {
        try {
            return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
