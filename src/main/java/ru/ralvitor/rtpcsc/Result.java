/*
 * Holds either a value or an exception in one field, so a result can be passed between threads and
 * its failure rethrown later by getOrThrow.
 */
package ru.ralvitor.rtpcsc;

public class Result<Value> {
    private final Object mResult;

    private Result(Object result) {
        mResult = result;
    }

    public static <Value> Result<Value> success(Value result) {
        return new Result<>(result);
    }

    public static <Value> Result<Value> failure(Exception exception) {
        return new Result<>(exception);
    }

    public Value getOrThrow() throws Exception {
        if (mResult instanceof Exception) {
            throw (Exception) mResult;
        }

        //noinspection unchecked
        return (Value) mResult;
    }
}
