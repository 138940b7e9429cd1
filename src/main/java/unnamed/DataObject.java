/*
 * Acts as a movable cursor over one cell of a DataBlock. table, column and index pick the cell,
 * depth tracks how far into nested list columns the cursor sits, and source is the Cluster that
 * resolves string indexes and child tables. Type 13 columns hold cumulative end offsets, so a
 * row's items in the next column run from the previous row's end to its own; getSize, getStart,
 * get and getString all rely on that. assign, copyFrom and the getters taking a DataObject reuse
 * an existing cursor instead of allocating one.
 */
package unnamed;

public class DataObject
{
	static
	{
		Logger.forName("DataObject");
	}
	
	private DataBlock table;
    private Cluster source;
    /**
     * Slot index into table.arrays; offsets passed to getters are added to it.
     */
    private short column;
    /**
     * Nesting level: 0 for a root row, raised by get and offsetBy and read back by getType.
     */
    private short depth;
    protected LayoutHelper parent;
    /**
     * 0-based row within the column.
     */
    protected int index;
    
    //Default Constructor
    public DataObject() { }

    //Private Constructors
    private DataObject(DataBlock table, Cluster source, short col, int ind, short depth, LayoutHelper lh)
    {
        this.table = table;
        this.source = source;
        this.parent = lh;
        this.column = col;
        this.depth = depth;
        this.index = ind;
    }

    /**
     * Binds to a top-level row at column 0 with no parent.
     */
    final void setup(DataBlock table, Cluster source, int index)
    {
        assign(table, source, (short) 0, index, (short) 0, null);
    }

    final void assign(DataBlock table, Cluster source, short column, int index, short depth, LayoutHelper lh)
    {
        this.table = table;
        this.source = source;
        this.parent = lh;
        this.column = column;
        this.depth = depth;
        this.index = index;
    }

    final void copyFrom(DataObject dataObject)
    {
    	assign(dataObject.table, dataObject.source, dataObject.column, dataObject.index, dataObject.depth, dataObject.parent);
    }

    public final int getInt()
    {
    	return ((int[]) (table.arrays[column]))[index];
    }
    
    public final int getInt(short offset)
    {
    	return ((int[]) (table.arrays[column + offset]))[index];
    }
    
    final void setInt(int value)
    {
    	((int[]) (table.arrays[column]))[index] = value;
    }
  
    public final short getShort()
    {
    	return ((short[]) (table.arrays[column]))[index];
    }
    
    public final short getShort(short offset)
    {
    	return ((short[]) (table.arrays[column + offset]))[index];
    }
  
    public final byte getByte()
    {
    	return ((byte[]) (table.arrays[column]))[index];
    }
    
    public final byte getByte(short offset)
    {
    	return ((byte[]) (table.arrays[column + offset]))[index];
    }
    
    public final boolean getBoolean(short offset)
    {
    	return ((boolean[]) (table.arrays[column + offset]))[index];
    }
    
    final void setBoolean(boolean value)
    {
    	((boolean[]) (table.arrays[column]))[index] = value;
    }

    public final float getFloat(short offset)
    {
    	return ((float[]) (table.arrays[column + offset]))[index];
    }
    
    public final double getDouble(short offset)
    {
    	return ((double[]) (table.arrays[column + offset]))[index];
    }
    
    /**
     * Derives the list length from cumulative offsets: with ends {3, 5, 9}, index 0 gives 3 and
     * index 2 gives 9-5 = 4.
     */
    public final int getSize()
    {
    	int intArray[] = (int[]) (table.arrays[column]);
    	return index == 0 ? intArray[index] : intArray[index] - intArray[index - 1];
    }
    
    final int getSizeAt(int col)
    {
    	int intArray[] = (int[]) (table.arrays[(short)(column + col)]);
    	return index == 0 ? intArray[index] : intArray[index] - intArray[index - 1];
    }
    
    // generate an offset to find the nth instance of the Data provided
    public final DataObject get(int indexIn)
    {
    	// The new cursor moves to the next column at this row's start plus indexIn; with ends {3,
    	// 5, 9} and index 1, get(0) lands on element 5.
    	int intArray[] = (int[]) table.arrays[column];
    	indexIn += index == 0 ? 0 : intArray[index - 1];
    	return new DataObject(table, source, (short)(column + 1), indexIn, (short)(depth + 1), parent);
    }
    
    /**
     * Same as get(int), but writes the position into dobjIn.
     */
    final DataObject get(int indexIn, DataObject dobjIn)
    {
    	int intArray[] = (int[]) table.arrays[column];
    	indexIn += index == 0 ? 0 : intArray[index - 1];
    	dobjIn.assign(table, source, (short)(column + 1), indexIn, (short)(depth + 1), parent);
    	return dobjIn;
    }
    
    /**
     * A column that is not type 13 stores an index passed to source.stringAt. A type 13 column
     * stores end offsets into a char array in the next column, and an empty span yields "".
     */
    public final String getString()
    {
    	int intArray[] = (int[]) table.arrays[column];
        if(table.layout.fields[column].type != 13)
        {
        	return source.stringAt(intArray[index]);
        }
        else
        {
        	int i = index == 0 ? 0 : intArray[index - 1];
        	int l = intArray[index] - i;
        	if(l > 0)
            	return new String((char[]) table.arrays[column + 1], i, l);
            else
            	return "";
        }
    }
    
    /**
     * Type code -25 marks a field whose value is passed to source.stringAt; any other field is
     * read as offsets into the char column right after it.
     */
    public final String getString(short offset)
    {
    	int intArray[] = (int[]) table.arrays[column + offset];
        if(table.layout.getFieldType(offset).typeCode == -25)
        {
        	return source.stringAt(intArray[index]);
        }
        else
        {
        	int i = index == 0 ? 0 : intArray[index - 1];
        	int l = intArray[index] - i;
        	if(l > 0)
            	return new String((char[]) table.arrays[column + 1 + offset], i, l);
            else
            	return "";
        }
    }

    /**
     * The text of the field at offset, or null for Short.MAX_VALUE, the offset of a missing field.
     */
    public final String getAttributeText(short offset)
    {
    	return offset == Short.MAX_VALUE ? null : getString(offset);
    }

    /**
     * Writes this row's start into dest[0] and returns the next column's array, giving the caller
     * both the data and where to begin.
     */
    final int[] fillStart(int dest[])
    {
    	int intArray[] = (int[]) table.arrays[column];
        dest[0] = index == 0 ? 0 : intArray[index - 1];
    	return (int[]) table.arrays[column + 1];
    }
    
    public final int getStart()
    {
    	int intArray[] = (int[]) table.arrays[column];
    	return index == 0 ? 0 : intArray[index - 1];
    }
  
    final int getStartAt(int col)
    {
    	int intArray[] = (int[]) table.arrays[(short)(column + col)];
    	return index == 0 ? 0 : intArray[index - 1];
    }
    
    public final Object getObject()
    {
    	return table.arrays[column + 1];
    }
    
    public final Object getObject(short offset)
    {
    	return table.arrays[column + 1 + offset];
    }
    
    /**
     * Uses this column's offsets for the start in dest[0], but returns the array two columns along
     * as booleans.
     */
    final boolean[] getBooleanArray(int dest[])
    {
    	int intArray[] = (int[]) table.arrays[column];
    	dest[0] = index == 0 ? 0 : intArray[index - 1];
    	return (boolean[]) table.arrays[column + 1 + 1];
    }
    
    final boolean isAttached()
    {
    	return table != null;
    }
    
    /**
     * At depth 0 returns the table layout. Otherwise it starts from the column field's
     * defaultValue and steps through first-field defaultValues, once per level from that field's
     * index up to depth.
     */
    public final TypeDescriptor getType()
    {
    	if(depth == 0)
    		return table.layout;
    	else
    	{
        	TypeDescriptor sclayout = table.layout.fields[column].defaultValue;
            for(int i = table.layout.fields[column].index; i < depth; i++)
            {
            	sclayout = sclayout.fields[0].defaultValue;
            }
            return sclayout;
    	}
    }
    
    final Cluster getSource()
    {
    	return source;
    }
    
    /**
     * Resizes this row's list to size by the difference from its current size. Nested column
     * counts shift by that difference, new nested offset entries repeat the last earlier offset,
     * and this row's end and every later end move too. Example: ends {3, 5, 9}, index 1 and size 4
     * give a difference of 2 and ends {3, 7, 11}.
     */
    final void insertSpace(int size)
    {
    	int columns = table.layout.getSlotIndex(column);
    	int offset = size - getSize();
    	int col = column + 1;
        for(; col <= (column + columns); col++)
        {
            table.setCount(col, table.counts[col] + offset);
            if(table.layout.fields[col].type == 13)
            {
                int intArray[] = (int[]) table.arrays[col];
                int oldSize = table.counts[col];
                int elementToCopy = 0;
                if(oldSize > offset)
                {
                	elementToCopy = intArray[oldSize - 1 - offset];
                }
                int i = 0;
                for(; i < offset; i++)
                {
                	intArray[(oldSize - i) - 1] = elementToCopy;
                }
                // Jumps past the columns nested under this offset column so the loop does not
                // adjust them a second time.
                col += table.layout.getSlotIndex((short) col);
            }
        }

        int intArray[] = (int[]) table.arrays[column];
        // Later rows are shifted by offset.
        intArray[index] += offset;
        for(int i = index + 1; i < table.counts[column]; i++)
        {
        	intArray[i] += offset;
        }
    }
    
    /**
     * Passes the 1-based row number to the Cluster for encoding.
     */
    public final long getLong()
    {
    	return source.encodeKey(index + 1);
    }
    
    /**
     * The column holds a 1-based row in the child table chosen by the field's value type code. 0
     * means no child; otherwise a root cursor at the 0-based row is returned.
     */
    public final DataObject getFirstChild()
    {
    	int index = getInt();
    	if(index == 0)
    	{
    		return null;
    	}
    	else
    	{
    		TypeDescriptor childLayout = table.layout.fields[column].value;
    		DataBlock newTable = source.findSlot(childLayout.typeCode);
        	return new DataObject(newTable, source, (short)0, index-1, (short)0, null);
    	}
    }
    
    public final DataObject getChild(short setel)
    {
    	int index = getInt(setel);
    	if(index == 0)
    	{
    		return null;
    	}
    	else
    	{
    		TypeDescriptor childLayout = table.layout.fields[(short)(column + setel)].value;
    		DataBlock newTable = source.findSlot(childLayout.typeCode);
    		return new DataObject(newTable, source, (short)0, index-1, (short)0, null);
    	}
    }
    
    final DataObject getFirstChild(DataObject dobj)
    {
    	int index = getInt();
    	if(index == 0)
    	{
    		return null;
    	}
    	else
    	{
    		TypeDescriptor childLayout = table.layout.fields[column].value;
    		DataBlock newTable = source.findSlot(childLayout.typeCode);
    		dobj.assign(newTable, source, (short)0, index-1, (short)0, null);
    		return dobj;
    	}
    }
    
    /**
     * Reads the child row from this column itself, exactly as getFirstChild(DataObject) does.
     */
    final DataObject getChild(DataObject dobj)
    {
    	int index = getInt();
    	if(index == 0)
    	{
    		return null;
    	}
    	else
    	{
    		TypeDescriptor childLayout = table.layout.fields[column].value;
    		DataBlock newTable = source.findSlot(childLayout.typeCode);
    		dobj.assign(newTable, source, (short)0, index-1, (short)0, null);
    		return dobj;
    	}
    }
    
    /**
     * A zero offset keeps the column and only deepens by one level; any other offset moves to that
     * column at depth 1.
     */
    public final DataObject offsetBy(int offset)
    {
    	return new DataObject(table, source, (short)(column + offset), index, offset == 0 ? (short)(depth + 1) : (short)1, parent);
    }
    
    /**
     * Keeps the same column and only deepens by one level, writing into dobj.
     */
    final DataObject offsetBy(DataObject dobj)
    {
    	dobj.assign(table, source, column, index, (short)(depth + 1), parent);
        return dobj;
    }

    /**
     * Looks up the attribute text for this row's short code in the current type.
     */
    public final String getText()
    {
    	return getType().getAttribute(getShort());
    }
    
    final boolean isDetached()
    {
    	return this.table == null;
    }
    
    /**
     * indexOfField signals an unknown name with Short.MAX_VALUE, which becomes
     * IllegalArgumentException here.
     */
    public final DataObject offset(String fname)
    {
    	short idx = this.getType().indexOfField(fname);
    	if(idx == Short.MAX_VALUE) {
    		throw new IllegalArgumentException();
    	}
    	return offsetBy(idx);
    }
    
    // the index passed in is 1-based
    public static DataObject create(DataBlock table, short column, Cluster source, int index) {
    	// Converts the 1-based index and starts at depth 1, unlike createRoot, which starts at
    	// column 0 and depth 0.
    	return new DataObject(table, source, column, index-1, (short)1, null);
    }
    
    static DataObject createRoot(DataBlock table, Cluster source, int index) {
    	return new DataObject(table, source, (short)0, index-1, (short)0, null);
    }
}
