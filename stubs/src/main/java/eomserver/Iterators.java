/*
 * Stand-in for the repository server: the iterators over listings (objects, role links,
 * correlations, query results). Each holds the whole list; positions are absolute.
 */
package eomserver;

import EOM.CorrelationItem;
import EOM.CorrelationItemsHolder;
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
		final Servant.Iter<T> it;

		Base(Store st, Store.Sess s, Servant.Iter<T> it)
		{
			super(st, s);
			this.it = it;
		}

		public int get_size() throws PermissionDenied, RepositoryError
		{
			check();
			return it.all.length;
		}

		public void set_current(int index) throws IndexOutOfBounds, PermissionDenied, RepositoryError
		{
			check();
			it.setCurrent(index);
		}

		T[] next(int n) throws IndexOutOfBounds
		{
			check();
			return it.next(n);
		}

		boolean more()
		{
			return it.current < it.all.length;
		}

		public void destroy()
		{
			Registry.unregister(this);
		}
	}

	static class Objects extends Base<ObjectItem> implements EOM.ObjectItemIterator
	{
		Objects(Store st, Store.Sess s, Servant.Iter<ObjectItem> it)
		{
			super(st, s, it);
		}

		public boolean next_n(int n, ObjectItemsHolder h) throws IndexOutOfBounds, PermissionDenied, RepositoryError
		{
			h.value = next(n);
			return more();
		}
	}

	static class RoleEx extends Base<ObjectRoleExItem> implements EOM.ObjectRoleExItemIterator
	{
		RoleEx(Store st, Store.Sess s, Servant.Iter<ObjectRoleExItem> it)
		{
			super(st, s, it);
		}

		public boolean next_n(int n, ObjectRoleExItemsHolder h)
				throws IndexOutOfBounds, PermissionDenied, RepositoryError
		{
			h.value = next(n);
			return more();
		}
	}

	static class Correlations extends Base<CorrelationItem> implements EOM.CorrelationItemIterator
	{
		Correlations(Store st, Store.Sess s, Servant.Iter<CorrelationItem> it)
		{
			super(st, s, it);
		}

		public boolean next_n(int n, CorrelationItemsHolder h)
				throws IndexOutOfBounds, PermissionDenied, RepositoryError
		{
			h.value = next(n);
			return more();
		}
	}

	static class Results extends Base<ResultSetItem> implements EOM.ResultSetItemIterator
	{
		Results(Store st, Store.Sess s, Servant.Iter<ResultSetItem> it)
		{
			super(st, s, it);
		}

		public boolean next_n(int n, ResultSetItemsHolder h) throws IndexOutOfBounds, PermissionDenied, RepositoryError
		{
			h.value = next(n);
			return more();
		}
	}
}
