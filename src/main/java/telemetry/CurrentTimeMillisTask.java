/*
 * A Mapper whose collect returns the current wall-clock time in milliseconds as a boxed Long.
 */
package telemetry;

import functions.Mapper;
import internal.FunctionReference;
import internal.NoReceiver;

public final class CurrentTimeMillisTask extends FunctionReference implements Mapper {
    /**
     * Shared instance; its metadata describes a zero-argument, receiver-less reference to
     * System.currentTimeMillis.
     */
    public static final CurrentTimeMillisTask INSTANCE = new CurrentTimeMillisTask(0, NoReceiver.INSTANCE, System.class, "currentTimeMillis", "currentTimeMillis()J");

    public CurrentTimeMillisTask(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature);
    }

    @Override
    public final Object collect() {
        return System.currentTimeMillis();
    }
}
