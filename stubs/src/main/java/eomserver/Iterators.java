/*
 * Stand-in for the repository server: the iterators over listings (objects, role links, query
 * results; correlations are always listed whole). Each holds the whole list; positions are absolute.
 */
package eomserver;

import java.util.Arrays;

import EOM.IndexOutOfBounds;
import EOM.ObjectItem;
import EOM.ObjectItemsHolder;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemsHolder;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.ResultSetItem;
import EOM.ResultSetItemsHolder;

final class Iterators
{
	private Iterators()
	{
	}

	abstract static class Base<T> extends Servant
	{
		final T[] all;
		int current;

		Base(Store st, Store.Sess s, T[] all, int current)
		{
			super(st, s);
			this.all = all;
			this.current = current;
		}

		public int get_size() throws PermissionDenied, RepositoryError
		{
			check();
			return all.length;
		}

		public void set_current(int index) throws IndexOutOfBounds, PermissionDenied, RepositoryError
		{
			check();
			if (index < 0 || index > all.length)
				throw new IndexOutOfBounds();
			current = index;
		}

		/** The next n items; more() tells afterwards whether any remain. */
		T[] next(int n) throws IndexOutOfBounds
		{
			check();
			if (n < 0)
				throw new IndexOutOfBounds();
			int e = Math.min(all.length, current + n);
			T[] r = Arrays.copyOfRange(all, current, e);
			current = e;
			return r;
		}

		boolean more()
		{
			return current < all.length;
		}

		public void destroy()
		{
			Registry.unregister(this);
		}
	}

	static class Objects extends Base<ObjectItem> implements EOM.ObjectItemIterator
	{
		Objects(Store st, Store.Sess s, ObjectItem[] all, int current)
		{
			super(st, s, all, current);
		}

		public boolean next_n(int n, ObjectItemsHolder h) throws IndexOutOfBounds, PermissionDenied, RepositoryError
		{
			h.value = next(n);
			return more();
		}
	}

	static class RoleEx extends Base<ObjectRoleExItem> implements EOM.ObjectRoleExItemIterator
	{
		RoleEx(Store st, Store.Sess s, ObjectRoleExItem[] all, int current)
		{
			super(st, s, all, current);
		}

		public boolean next_n(int n, ObjectRoleExItemsHolder h)
				throws IndexOutOfBounds, PermissionDenied, RepositoryError
		{
			h.value = next(n);
			return more();
		}
	}

	static class Results extends Base<ResultSetItem> implements EOM.ResultSetItemIterator
	{
		Results(Store st, Store.Sess s, ResultSetItem[] all, int current)
		{
			super(st, s, all, current);
		}

		public boolean next_n(int n, ResultSetItemsHolder h) throws IndexOutOfBounds, PermissionDenied, RepositoryError
		{
			h.value = next(n);
			return more();
		}
	}
}
