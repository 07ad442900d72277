package com.melraro.nms.common.math;

/**
 * Generic function interface.
 */
public interface Function<F, T> {
	 
    /**
     * Maps one input value to one output value.
     */
    T apply(F input);

}
