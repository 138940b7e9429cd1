package unnamed;

public final class ObjectList
{
	/**
	 * Array storing the list's elements.
	 */
	public Object[] elements;
	/**
	 * The number of elements in the list (its size).
	 */
	public int size;
	/**
	 * Constructs an empty list.
	 *
	 */
	public ObjectList()
	{
		clear();
	}
	/**
	 * Removes all of the elements from the list.
	 */
	public final void clear()
	{
		// The first insert grows this zero-length array to capacity 5.
		elements = new Object[0];
		size = 0;
	}
	/**
	 * Sets the length of the list to the given size.
	 *
	 * @param newSize The new size of the list.
	 */
	public final void setSize(int newSize)
	{
		if (newSize > elements.length)
		{
			/* Grow the size of the internal array */
			Object[] temp = new Object[newSize];
			if (size > 0)
			{
				// Only reached when growing past the capacity, which is at least size, so n is
				// always size here.
				int n = (newSize > size) ? size : newSize;
				System.arraycopy(elements, 0, temp, 0, n);
			}
			elements = temp;
		}
		else if (newSize < elements.length)
		{
			/* Unallocate unused objects */
			for (int i = newSize; i < elements.length; i++)
				elements[i] = null;
		}

		/* Set the new size */
		size = newSize;
	}

	/**
	 * Removes from this list the element at the specified position.
	 *
	 * @param index Index of the element to remove.
	 */
	public final void removeAt(int index)
	{
		// Shifts the tail left by one and then nulls the freed last slot so it can be collected.
		for (int i = index; i < size - 1; i++)
			elements[i] = elements[i + 1];

		/* Unallocate last object */
		size--;
		elements[size] = null;
	}
	/**
	 * Returns the index of the first occurrence of the given element or -1 if the element is not found.
	 *
	 */
	public final int indexOf(Object element)
	{
		if (element == null)
		{
			for (int i = 0; i < size; i++)
				if (elements[i] == null) return i;
		}
		else
		{
			for (int i = 0; i < size; i++)
				if (element.equals(elements[i])) return i;
		}
		return -1;
	}
	/**
	 * Returns the last element in the list.
	 *
	 * @return The last element of the list.
	 */
	public final Object last()
	{
		// On an empty list, index -1 throws ArrayIndexOutOfBoundsException.
		return elements[size - 1];
	}
	/**
	 * Appends the given element to the end of this list.
	 *
	 * @param element The element to be appended to the list.
	 */
	public final void add(Object element)
	{
		insert(size, element);
	}
	/**
	 * Inserts an element at the given position in this list.
	 *
	 * @param index Position the element is inserted to.
	 * @param element The element to be inserted into the list.
	 */
	public final void insert(int index, Object element)
	{
		/* Grow array by a multiple if necessary */
		if (elements.length == size)
		{
			// The check uses size but the growth uses size + 1. For size 5 the new capacity is 6 *
			// 3 / 2 + 4 = 13.
			int newSize = (size * 3 / 2) + 4;
			if (elements.length < newSize)
			{
				int oldSize = size;
				setSize(((size + 1) * 3 / 2) + 4);
				// setSize sets size to the new capacity, so the real element count has to be
				// restored.
				size = oldSize;
			}
		}

		/* Open up a hole at the given position */
		if (size > 0)
			System.arraycopy(elements, index, elements, index + 1, size - index);

		/* Insert the object at the position */
		elements[index] = element;
		size++;
	}




	/**
	 * Compares the given object to this list.
	 *
	 */
	public final boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof ObjectList)) return false;

		ObjectList otherList = (ObjectList) obj;
		if (size != otherList.size) return false;
		for (int i = 0; i < size; i++)
		{
			Object this_i = elements[i];
			Object other_i = otherList.elements[i];
			if (this_i == null)
			{
				if (other_i != null) return false;
			}
			else if (this_i != other_i && !this_i.equals(other_i)) return false;
		}

		return true;
	}
	/**
	 * Returns the hash code for this list.
	 *
	 */
	public final int hashCode()
	{
		// This uses the java.util.List hash formula, so lists that are equal here also hash equal.
		int hashCode = 1;
		for (int i = 0; i < size; i++)
		{
			Object obj = elements[i];
			hashCode = 31 * hashCode + (obj == null ? 0 : obj.hashCode());
		}
		return hashCode;
	}
}
