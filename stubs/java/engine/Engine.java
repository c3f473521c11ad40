package engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the game engine's side of JNI: the record kept by libnative.so (stubs/engine/native.c),
 * which calls record for every native method it implements, with the arguments as they came
 * (primitives boxed, objects as they are), and tick for each nativeTick. No game runs here.
 */
public final class Engine
{
    /** One call the engine received. */
    public static final class Call
    {
        public final String name;
        public final Object[] args;
        public final String thread;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = args;
            this.thread = Thread.currentThread().getName();
        }

        @Override
        public String toString()
        {
            StringBuilder s = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++)
                s.append(i > 0 ? ", " : "").append(args[i] instanceof Object[] ? java.util.Arrays.deepToString((Object[]) args[i]) : args[i]);
            return s.append(") on ").append(thread).toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final AtomicLong ticks = new AtomicLong();

    private Engine() {}

    static void record(String name, Object[] args)
    {
        synchronized (calls)
        {
            calls.add(new Call(name, args));
            calls.notifyAll();
        }
    }

    static void tick()
    {
        ticks.incrementAndGet();
    }

    /** The key nativeGetPublicKey answers: the setting engine.publicKey, empty when none is set. */
    static String publicKey()
    {
        return System.getProperty("engine.publicKey", "");
    }

    public static long ticks()
    {
        return ticks.get();
    }

    /** Every call received so far, in order. */
    public static List<Call> calls()
    {
        synchronized (calls)
        {
            return new ArrayList<>(calls);
        }
    }

    /** The calls of that name received so far, in order. */
    public static List<Call> calls(String name)
    {
        List<Call> named = new ArrayList<>();
        for (Call call : calls())
            if (call.name.equals(name))
                named.add(call);
        return named;
    }

    /** Waits up to five seconds for a call of that name and returns the first; null if none came. */
    public static Call await(String name) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        synchronized (calls)
        {
            while (true)
            {
                for (Call call : calls)
                    if (call.name.equals(name))
                        return call;
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                calls.wait(left);
            }
        }
    }

    public static void clear()
    {
        synchronized (calls)
        {
            calls.clear();
        }
    }
}
