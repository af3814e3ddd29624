package com.torronix.ratpack.l;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/**
 * A pool: {@link #a()} takes a free object or creates one, {@link #b()} drops the free ones.
 */
public interface b<T> {

    T a();

    void b();

    /**
     * A pool creating its objects with the factory, which gets the pool's {@link b_2} from {@link b_2#a()}.
     */
    static <T> b<T> a(Supplier<T> factory) {
        b_2 pool = new b_2();
        return new b<>() {
            @Override
            @SuppressWarnings("unchecked")
            public T a() {
                Object free = pool.free.poll();
                if (free != null) {
                    return (T) free;
                }
                b_2 outer = b_2.CREATING.get();
                b_2.CREATING.set(pool);
                try {
                    return factory.get();
                } finally {
                    b_2.CREATING.set(outer);
                }
            }

            @Override
            public void b() {
                pool.free.clear();
            }
        };
    }

    /**
     * The free objects of a pool; {@link #release} hands one back.
     */
    final class b_2 {

        private static final ThreadLocal<b_2> CREATING = new ThreadLocal<>();

        private final Queue<Object> free = new ConcurrentLinkedQueue<>();

        /**
         * The pool whose factory runs on this thread.
         */
        public static b_2 a() {
            b_2 pool = CREATING.get();
            if (pool == null) {
                throw new IllegalStateException("No pool is creating an object");
            }
            return pool;
        }

        public void release(Object object) {
            free.add(object);
        }
    }
}
