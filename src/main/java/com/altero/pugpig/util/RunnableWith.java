package com.altero.pugpig.util;

/**
 * A callback that is handed one value, the counterpart of Runnable for blocks with an argument.
 */
public interface RunnableWith<T>
{
	void run(T value);
}
