package app.di;

import c3.a_2;

/**
 * Returns the same instance on every get, null included.
 */
public final class InstanceProvider<T> implements a_2
{
	
	public final T instance;

	public InstanceProvider(T instance)
	{
		this.instance = instance;
	}

	@Override
	public T get()
	{
		return instance;
	}

}
