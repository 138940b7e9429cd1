/*
 * Points at one value inside a ClassTable's column data: frame picks a column of stack.data,
 * offset picks the row in it, and depth counts the nesting levels descended. Variable-length
 * values use an int column of running end positions, with their elements in the next column. Size,
 * start, getString and advance all compute a range from the entry at offset and the one before it.
 * References are ints holding a row plus one, resolved through the heap Cluster by the member's
 * type id. The methods ending in Into fill a caller-supplied cursor instead of allocating a new
 * one.
 */
package unnamed;

public class ValueCursor
{
  private short frame;
  private short depth;
  protected int offset;
  private ClassTable stack;
  private Cluster heap;

  public ValueCursor()
  {
  }

  ValueCursor(ClassTable paramClassTable, Cluster paramCluster, short paramShort1, int paramInt, short paramShort2)
  {
    this.stack = paramClassTable;
    this.heap = paramCluster;
    this.frame = paramShort1;
    this.depth = paramShort2;
    this.offset = paramInt;
  }

  final void assign(ClassTable paramClassTable, Cluster paramCluster, short paramShort1, int paramInt, short paramShort2)
  {
    this.stack = paramClassTable;
    this.heap = paramCluster;
    this.frame = paramShort1;
    this.depth = paramShort2;
    this.offset = paramInt;
  }

  final void copyFrom(ValueCursor paramValueCursor)
  {
    // assign takes frame, offset and depth in that order, which differs from the field order.
    assign(paramValueCursor.stack, paramValueCursor.heap, paramValueCursor.frame, paramValueCursor.offset, paramValueCursor.depth);
  }

  public final ClassInfo resolve()
  {
    // A top-level cursor uses the table's own class. A nested one starts from the class of member
    // frame and descends through member 0 once per level from its parent count up to depth, e.g.
    // parent 1 and depth 3 gives two descents.
    if (this.depth == 0) { return this.stack.classInfo; }
    ClassInfo localClassInfo = this.stack.classInfo.getMember(this.frame).flags;
    int i = this.stack.classInfo.getMember(this.frame).parent;
    int j = i;
    while (j < this.depth)
    {
      localClassInfo = localClassInfo.getMember((short)0).flags;
      j++;
    }
    return localClassInfo;
  }

  private int readInt()
  {
    return ((int[])this.stack.data[this.frame])[this.offset];
  }

  public final int getInt(short paramShort)
  {
    return ((int[])this.stack.data[(this.frame + paramShort)])[this.offset];
  }

  final void setInt(int paramInt) {
    ((int[])this.stack.data[this.frame])[this.offset] = paramInt;
  }

  public final short getShort() {
    return ((short[])this.stack.data[this.frame])[this.offset];
  }

  public final short getShortAt(short paramShort) {
    return ((short[])this.stack.data[(this.frame + paramShort)])[this.offset];
  }

  public final byte getByte()
  {
    return ((byte[])this.stack.data[this.frame])[this.offset];
  }

  public final byte getByteAt(short paramShort)
  {
    return ((byte[])this.stack.data[(this.frame + paramShort)])[this.offset];
  }

  public final boolean getFlag(short paramShort)
  {
    return ((boolean[])this.stack.data[(this.frame + paramShort)])[this.offset];
  }

  final void setFlag(boolean paramBoolean)
  {
    ((boolean[])this.stack.data[this.frame])[this.offset] = paramBoolean;
  }

  public final int getSize()
  {
    int[] arrayOfInt = (int[])this.stack.data[this.frame];
    // Ends are cumulative, e.g. ends {3, 7} give 3 elements at row 0 and 7 - 3 = 4 at row 1.
    return this.offset == 0 ? arrayOfInt[this.offset] : arrayOfInt[this.offset] - arrayOfInt[(this.offset - 1)];
  }

  final int getSizeAt(int paramInt)
  {
    int[] arrayOfInt = (int[])this.stack.data[(short)(this.frame + paramInt)];
    return this.offset == 0 ? arrayOfInt[this.offset] : arrayOfInt[this.offset] - arrayOfInt[(this.offset - 1)];
  }

  public final ValueCursor advance(int paramInt) {
    int[] arrayOfInt = (int[])this.stack.data[this.frame];
    // Index n becomes an absolute position in the child column by adding this row's start, and the
    // new cursor sits one column right and one level deeper.
    int i = this.offset == 0 ? paramInt : arrayOfInt[(this.offset - 1)] + paramInt;
    return new ValueCursor(this.stack, this.heap, (short)(this.frame + 1), i, (short)(this.depth + 1));
  }

  final ValueCursor advanceInto(int paramInt, ValueCursor paramValueCursor)
  {
    int[] arrayOfInt = (int[])this.stack.data[this.frame];
    int i = this.offset == 0 ? paramInt : arrayOfInt[(this.offset - 1)] + paramInt;
    paramValueCursor.assign(this.stack, this.heap, (short)(this.frame + 1), i, (short)(this.depth + 1));
    return paramValueCursor;
  }

  private static String EMPTY_STRING = "";

  public final String getString()
  {
    int[] arrayOfInt = (int[])this.stack.data[this.frame];
    // With ends {3, 7} and offset 1, the characters are read from position 3 with length 4 in the
    // char column at frame + 1; a length of zero or less returns the shared EMPTY_STRING.
    int i = this.offset == 0 ? 0 : arrayOfInt[(this.offset - 1)];
    int j = arrayOfInt[this.offset] - i;
    if (j > 0) {
      return new String((char[])this.stack.data[(this.frame + 1)], i, j);
    }
    return EMPTY_STRING;
  }

  public final String getStringAt(short paramShort)
  {
    int[] arrayOfInt = (int[])this.stack.data[(this.frame + paramShort)];
    int i = this.offset == 0 ? 0 : arrayOfInt[(this.offset - 1)];
    int j = arrayOfInt[this.offset] - i;
    if (j > 0) {
      return new String((char[])this.stack.data[(this.frame + 1 + paramShort)], i, j);
    }
    return EMPTY_STRING;
  }

  final int[] getIntArray(short paramShort, int[] paramArrayOfInt)
  {
    int[] arrayOfInt = (int[])this.stack.data[this.frame];
    // Writes this row's start into out[0] and returns the whole backing array, so the caller
    // indexes from that start.
    paramArrayOfInt[0] = (this.offset == 0 ? 0 : arrayOfInt[(this.offset - 1)]);
    return (int[])this.stack.data[(this.frame + 1)];
  }

  public final int getStart()
  {
    int[] arrayOfInt = (int[])this.stack.data[this.frame];
    return this.offset == 0 ? 0 : arrayOfInt[(this.offset - 1)];
  }

  final int getStartAt(int paramInt)
  {
    int[] arrayOfInt = (int[])this.stack.data[(short)(this.frame + paramInt)];
    return this.offset == 0 ? 0 : arrayOfInt[(this.offset - 1)];
  }

  public final Object getObject()
  {
    return getObjectAt((short)0);
  }

  final Object getObjectAt(short paramShort)
  {
    // Object values are read from the column after frame, shifted by the member index.
    return this.stack.data[(this.frame + 1 + paramShort)];
  }

  final boolean[] getFlagArray(short paramShort, int[] paramArrayOfInt)
  {
    int[] arrayOfInt = (int[])this.stack.data[this.frame];
    paramArrayOfInt[0] = (this.offset == 0 ? 0 : arrayOfInt[(this.offset - 1)]);
    // The flag values sit two columns after the offset column, not one.
    return (boolean[])this.stack.data[(this.frame + 1 + 1)];
  }

  public final String getText()
  {
    return resolve().getString(getShort());
  }

  final boolean hasFrame()
  {
    return this.stack != null;
  }

  final QuadTreeNode getHeapStore()
  {
    return (QuadTreeNode)this.heap;
  }

  // Grows or shrinks the element count of this entry and shifts the dependent offset tables
  final void resize(int paramInt) {
    ClassTable localClassTable = this.stack;

    int i = localClassTable.classInfo.countElements(this.frame);
    int j = paramInt - getSize();

    // Each nested column inside this member, as counted by countElements, grows or shrinks by the
    // same difference j.
    for (int k = this.frame + 1; k <= this.frame + i; k++) {
      localClassTable.setLength(k, localClassTable.lengths[k] + j);
      if (localClassTable.classInfo.getMember((short)k).typeCode == 13) {
        int[] arrayOfInt = (int[])localClassTable.data[k];
        int m = localClassTable.lengths[k];
        // In a nested offset table (type code 13), the j new tail slots are filled with the last
        // end before growth, which makes the added entries empty. For example, length 5 after
        // growing by 2 copies entry 2 into entries 3 and 4. That column's own nested columns are
        // then skipped.
        int i1 = m > j ? arrayOfInt[(m - 1 - j)] : 0;
        for (int n = 0; n < j; n++) {
          arrayOfInt[(m - n - 1)] = i1;
        }
        k += localClassTable.classInfo.countElements((short)k);
      }
    }
    int[] arrayOfInt = (int[])localClassTable.data[this.frame];
    // This row's end moves by j, and every later row's end is set to match it.
    arrayOfInt[this.offset] += j;
    int m = this.offset + 1;
    while (m < localClassTable.lengths[this.frame]) {
      arrayOfInt[m] = arrayOfInt[this.offset];
      m++;
    }
  }

  public final ValueCursor firstChild()
  {
    // Zero means there is no referenced value; otherwise the stored value is one more than the
    // target row, e.g. 5 points at row 4 of the table for the member's type.
    int i = readInt();
    if (i == 0) return null;
    ClassTable localClassTable = this.heap.getFieldValue(this.stack.classInfo.getMember(this.frame).members.getTypeId());
    return new ValueCursor(localClassTable, this.heap, (short)0, i - 1, (short)0);
  }

  public final ValueCursor childAt(short paramShort)
  {
    int i = readInt();
    if (i == 0) return null;
    ClassTable localClassTable = this.heap.getFieldValue(this.stack.classInfo.getMember((short)(this.frame + paramShort)).members.getTypeId());
    return new ValueCursor(localClassTable, this.heap, (short)0, i - 1, (short)0);
  }

  final ValueCursor firstChildInto(ValueCursor paramValueCursor)
  {
    int i = readInt();
    // Returns null without touching the given cursor when there is no reference.
    if (i == 0) return null;
    ClassTable localClassTable = this.heap.getFieldValue(this.stack.classInfo.getMember(this.frame).members.getTypeId());
    paramValueCursor.assign(localClassTable, this.heap, (short)0, i - 1, (short)0);
    return paramValueCursor;
  }

  final ValueCursor childInto(short paramShort, ValueCursor paramValueCursor)
  {
    int i = readInt();
    if (i == 0) return null;
    ClassTable localClassTable = this.heap.getFieldValue(this.stack.classInfo.getMember((short)(this.frame + paramShort)).members.getTypeId());
    paramValueCursor.assign(localClassTable, this.heap, (short)0, i - 1, (short)0);
    return paramValueCursor;
  }

  public final ValueCursor slice(int paramInt)
  {
    // Moving to another member resets depth to 1, while slice(0) stays on this column one level
    // deeper.
    return new ValueCursor(this.stack, this.heap, (short)(this.frame + paramInt), this.offset, paramInt == 0 ? (short)(this.depth + 1) : 1);
  }

  final ValueCursor sliceInto(ValueCursor paramValueCursor)
  {
    paramValueCursor.assign(this.stack, this.heap, this.frame, this.offset, (short)(this.depth + 1));
    return paramValueCursor;
  }

  public final ValueCursor findByName(String paramString)
  {
    ClassInfo localClassInfo = resolve();
    short i = localClassInfo.indexOfMember(paramString);
    // 32767 marks a missing member and is reported as IllegalArgumentException.
    if (i == 32767) throw new IllegalArgumentException();
    return slice(i);
  }

  public final boolean isNull()
  {
    // A cursor from the no-argument constructor has no table until assign is called.
    return this.stack == null;
  }

  public final long getLongValue() {
    return ((QuadTreeNode)this.heap).getLong(this.offset + 1);
  }
}
