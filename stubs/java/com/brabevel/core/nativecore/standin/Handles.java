package com.brabevel.core.nativecore.standin;

import com.brabevel.core.util.CppSharedPtr;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the native core's shared pointers: the number of a CppSharedPtr maps to the Java object
 * that holds the state; one object keeps one number.
 */
final class Handles {
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final Map<Object, Long> numbers = new IdentityHashMap<>();
    private static long next = 1;

    private Handles() {
    }

    static synchronized CppSharedPtr of(Object object) {
        if (object == null) return null;
        Long number = numbers.get(object);
        if (number == null) {
            numbers.put(object, number = next++);
            objects.put(number, object);
        }
        return new CppSharedPtr(number);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(CppSharedPtr ptr) {
        return ptr == null ? null : (T) objects.get(ptr.pointer);
    }

    static synchronized void release(CppSharedPtr ptr) {
        Object object = objects.remove(ptr.pointer);
        if (object != null) numbers.remove(object);
    }

    static CppSharedPtr[] all(Iterable<?> items) {
        List<CppSharedPtr> ptrs = new ArrayList<>();
        for (Object item : items) ptrs.add(of(item));
        return ptrs.toArray(new CppSharedPtr[0]);
    }
}
