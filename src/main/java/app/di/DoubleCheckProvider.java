/*
 * Caches the first result of a wrapped provider so every later get returns that same object, using
 * double-checked locking over a volatile field whose sentinel NOT_SET means nothing is stored yet.
 * Once a value is stored, the delegate reference is dropped. A reentrant call during the first
 * computation that yields a different object is rejected, and of() never wraps an instance of this
 * class again.
 */
package app.di;

import java.util.Objects;

import javax.inject.Provider;

public final class DoubleCheckProvider<T> implements Provider<T>
{

	public static final Object NOT_SET = new Object();

	public volatile Provider<T> delegate;

	public volatile Object value = NOT_SET;

	public DoubleCheckProvider(Provider<T> delegate)
	{
		this.delegate = delegate;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T get()
	{
		Object result = value;
		if (result == NOT_SET)
		{
			synchronized (this)
			{
				// Read again under the lock, since another thread may have stored a value between
				// the first check and taking the monitor.
				result = value;
				if (result == NOT_SET)
				{
					result = delegate.get();
					// Passes the field's current value, not NOT_SET: if delegate.get() reentered
					// get() on this thread (the monitor is reentrant) and stored a result,
					// checkRecursion accepts it only when it is the identical object.
					value = checkRecursion(value, result);

					// the delegate is no longer needed once the value is cached
					delegate = null;
				}
			}
		}
		return (T) result;
	}

	public static Object checkRecursion(Object value, Object newInstance)
	{
		boolean isReentrant = value != NOT_SET;
		if (isReentrant && value != newInstance)
		{
			throw new IllegalStateException("Scoped provider was invoked recursively returning "
					+ "different results: " + value + " & " + newInstance + ". This is likely "
					+ "due to a circular dependency.");
		}
		return newInstance;
	}

	@SuppressWarnings("unchecked")
	public static <P extends Provider<T>, T> Provider<T> of(P delegate)
	{

		Objects.requireNonNull(delegate);

		return (delegate instanceof DoubleCheckProvider)
			? (Provider<T>) delegate
			: new DoubleCheckProvider<T>(delegate);
	}

}
