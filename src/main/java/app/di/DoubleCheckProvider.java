package app.di;

import java.util.Objects;

import c3.a_2;

/**
 * Calls delegate lazily and caches the result; if delegate throws, nothing is cached and the next
 * get retries.
 */
public final class DoubleCheckProvider<T> implements a_2<T>
{

	/**
	 * A private sentinel, so even a null result counts as cached.
	 */
	public static final Object NOT_SET = new Object();

	public volatile a_2<T> delegate;

	public volatile Object value = NOT_SET;

	public DoubleCheckProvider(a_2<T> delegate)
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
				// Re-read under the lock, since another thread may have stored a value after the
				// unlocked check.
				result = value;
				if (result == NOT_SET)
				{
					result = delegate.get();
					// value is already set if delegate.get() re-entered get(); checkRecursion then
					// fails when the two results differ.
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
	public static <P extends a_2<T>, T> a_2<T> of(P delegate)
	{

		Objects.requireNonNull(delegate);

		// An already caching provider is returned as is, never wrapped twice.
		return (delegate instanceof DoubleCheckProvider)
			? (a_2<T>) delegate
			: new DoubleCheckProvider<T>(delegate);
	}

}
