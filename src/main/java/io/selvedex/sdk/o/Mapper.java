package io.selvedex.sdk.o;

/**
 * Maps one value to another; a thrown exception leaves the result empty.
 */
public interface Mapper<I, O> {
    O map(I in) throws Exception;
}
