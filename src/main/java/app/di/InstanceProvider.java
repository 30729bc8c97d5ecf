/*
 * Provider that returns the object given to its constructor on every call to get.
 */
package app.di;

import javax.inject.Provider;

public final class InstanceProvider<T> implements Provider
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
