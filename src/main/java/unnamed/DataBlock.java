/*
 * Stores a table column by column: each slot of the TypeDescriptor layout owns one primitive array
 * in arrays and a used-row count in counts. read decodes one batch from a BitReader and appends it
 * to every slot, enlarging arrays through resizeArray, while setCount, incrementCount and grow
 * extend slots for rows added in memory. Type 13 slots hold cumulative end offsets into the nested
 * slots that follow them, so appended values are rebased onto the last stored offset. init or
 * allocate must run first, since they create the arrays sized by slotCount.
 */
package unnamed;

public final class DataBlock
{
    /**
     * Describes the slots; each field's type picks the array kind through TypeRegistry.layoutOf.
     */
    TypeDescriptor layout;
    
    /**
     * One primitive array per slot, possibly longer than its count; null until the slot first
     * receives data or capacity.
     */
    public Object[] arrays;
    /**
     * Rows in use per slot; array capacity may exceed it after grow.
     */
    int[] counts;

    /**
     * Replaces both arrays with empty ones for the current layout, dropping all stored rows.
     */
    public final void allocate() {
        arrays = new Object[layout.slotCount()];
        counts = new int[layout.slotCount()];
    }

    public final void init(TypeDescriptor td) {
        layout = td;
        arrays = new Object[td.slotCount()];
        counts = new int[td.slotCount()];
    }

    /**
     * Copies into a new array of the same element kind, keeping the smaller of the old and new
     * lengths. Codes 4, 5, 7 are byte; 0, 1, 11, 13 int; 2, 3 short; 6 boolean; 8 char; 9 float;
     * 10 double. Example: an int[5] resized to 8 keeps its 5 values and gains three zeros.
     */
    private static Object resizeArray(Object object, int newSize, int typeCode) {
        Object newArray = null;
        int oldSize = 0;
        switch (typeCode) {
            case 5:
            case 4:
            case 7:
                oldSize = ((byte[]) object).length;
                newArray = new byte[newSize];
                break;

            case 0:
            case 1:
            case 11:
            case 13:
                oldSize = ((int[]) object).length;
                newArray = new int[newSize];
                break;

            case 6:
                oldSize = ((boolean[]) object).length;
                newArray = new boolean[newSize];
                break;

            case 8:
                oldSize = ((char[]) object).length;
                newArray = new char[newSize];
                break;

            case 10:
                oldSize = ((double[]) object).length;
                newArray = new double[newSize];
                break;

            case 9:
                oldSize = ((float[]) object).length;
                newArray = new float[newSize];
                break;

            case 2:
            case 3:
                oldSize = ((short[]) object).length;
                newArray = new short[newSize];
                break;
        }
        System.arraycopy(object, 0, newArray, 0, oldSize > newSize ? newSize : oldSize);
        return newArray;
    }
    
    /**
     * Appends one decoded batch to every slot in order. The slot's element kind picks the decoder
     * width (32, 16 or 8 bits) and the conversion, and a null decoder result means no rows for
     * that slot. Any Error raised while decoding, including unknown types or unsupported double
     * encodings, is rethrown as DataFormatException.
     */
    public final void read(BitReader input) throws DataFormatException {
        try {
            // The value read here is discarded, but it must be consumed so the fields after it
            // line up.
            input.readUnsignedGolomb(1);
            for (short nt = 0; nt < arrays.length; nt++)
            {
                int fieldOffset = 0;
                int count = 0;
                
                switch (TypeRegistry.layoutOf(layout.fields[nt].type)) {
	            	case 0:
	            	case 1:
	            	case 11:
	            	{
	            		// fieldOffset marks where new values begin, just after the rows already
	            		// stored.
	            		int[] elements32 = IntArrayDecoder.decodeIntArray(input, 32);
	            		if (elements32 == null)
	            		{
							count = 0;
	            		}
	            		else 
	            		{
	            			fieldOffset = counts[nt];
							if(arrays[nt] == null)
							{
		                        arrays[nt] = new int[elements32.length];
							}
							else 
							{
		                        // Grows to the old count plus the new values: 3 stored and 4
		                        // decoded give length 7, with the new values at 3..6.
		                        arrays[nt] = resizeArray(arrays[nt], fieldOffset + elements32.length, 0);
							}
		                    System.arraycopy(elements32, 0, arrays[nt], fieldOffset, elements32.length);
		                    count = elements32.length;
						}
	            		break;
	            	}
					case 2:
					case 3:
	            	{
	            		int[] elements16 = IntArrayDecoder.decodeIntArray(input, 16);
	            		if(elements16 == null)
	            		{
							count = 0;
	            		}
	            		else
	            		{
							fieldOffset = counts[nt];
	        				if(arrays[nt] == null)
	        				{
	        					arrays[nt] = new short[elements16.length];
	        				}
        					else
        					{
        						arrays[nt] = resizeArray(arrays[nt], fieldOffset + elements16.length, 2);
        					}
							short[] result = (short[])arrays[nt];
							for(int i = 0; i < elements16.length; i++)
							{
								// The narrowing cast keeps the low 16 bits of each decoded value.
								result[i + fieldOffset] = (short)elements16[i];
							}
							count = elements16.length;
	            		}
						break;
					}
					case 4:
	            	case 5:
					case 7:
	            	{
	            		int elements8[] = IntArrayDecoder.decodeIntArray(input, 8);
	            		if(elements8 == null)
	            		{
							count = 0;
	            		}
	            		else
	            		{
							fieldOffset = counts[nt];
							if(arrays[nt] == null)
							{
							    arrays[nt] = new byte[elements8.length];	
							}
							else
							{
							    arrays[nt] = resizeArray(arrays[nt], fieldOffset + elements8.length, 4);
							}
							byte array[] = (byte[])arrays[nt];
	    					for(int i = 0; i < elements8.length; i++)
	    					{
	    						array[i + fieldOffset] = (byte)elements8[i];
	    					}
							count = elements8.length;
	    				}
						break;
					}
					case 6:
	            	{
	            		int[] elements8 = IntArrayDecoder.decodeIntArray(input, 8);
						if(elements8 == null)
						{
							count = 0;
						}
						else 
						{
							fieldOffset = counts[nt];
							if(arrays[nt] == null)
							{
								arrays[nt] = new boolean[elements8.length];
							}
							else 
							{
								arrays[nt] = resizeArray(arrays[nt], fieldOffset + elements8.length, 6);
							}
							boolean array[] = (boolean[])arrays[nt];
							for(int i = 0; i < elements8.length; i++)
							{
								// Any nonzero decoded byte becomes true.
								array[i + fieldOffset] = elements8[i] != 0;
							}
							count = elements8.length;
						}
						break;
					}
					case 8:
	            	{
	            		int[] elements16 = IntArrayDecoder.decodeIntArray(input, 16);
	            		if(elements16 == null)
	            		{
							count = 0;
	            		}
	            		else
	            		{
							fieldOffset = counts[nt];
	    					if(arrays[nt] == null)
	    					{
	    						arrays[nt] = new char[elements16.length];
	    					}
	    					else
	    					{
	    						arrays[nt] = resizeArray(arrays[nt], fieldOffset + elements16.length, 8);
	    					}
							char[] result = (char[])arrays[nt];
							for(int i = 0; i < elements16.length; i++)
							{
								result[i + fieldOffset] = (char)elements16[i];
							}
							count = elements16.length;
	            		}
						break;
					}
					case 9:
	            	{
	            		count = readFloats(input, nt);
						break;
					}
					case 10:
	            	{
	            		// Doubles carry their own count instead of going through IntArrayDecoder;
	            		// zero means none.
	            		int length = input.readUnsignedGolomb(8);
						if(length == 0)
						{
							count = 0;
	            		}
	            		else
	            		{
							fieldOffset = counts[nt];
	    					if(arrays[nt] == null)
	    					{
	    						arrays[nt] = new double[length];
	    					}
	    					else
	    					{
	    						arrays[nt] = resizeArray(arrays[nt], fieldOffset + length, 10);
	    					}
	    					// The header must be read after the length and before the values; only
	    					// mode 4 is accepted.
	    					FrameHeader header = new FrameHeader(input);
		            		double result[] = (double[])arrays[nt];
	    					switch(header.getMode())
	    					{
	    					case 4:
	    						for(int i = 0; i < length; i++)
	    						{
	    							// Assembles eight bytes, least significant first, into the raw
	    							// IEEE 754 bits.
	    							long p = (long)input.readUnsignedBits(8) + ((long)input.readUnsignedBits(8) << 8) + ((long)input.readUnsignedBits(8) << 16) + ((long)input.readUnsignedBits(8) << 24) + ((long)input.readUnsignedBits(8) << 32) + ((long)input.readUnsignedBits(8) << 40) + ((long)input.readUnsignedBits(8) << 48) + ((long)input.readUnsignedBits(8) << 56);
	    							result[i + fieldOffset] = Double.longBitsToDouble(p);
	    						}
	    						count = length;
								break;
	    					default:
	    						throw new Error("Unsupported encoding");
	    					}
	    				}
						break;
					}
					default:
					{
						throw new Error("Unknown primitive type found when reading data.");
	            	}
				}
		        // Type 13 columns hold running offsets: shift the appended values by the last existing one
		        if(counts[nt] > 0 && layout.fields[nt].type == 13)
		        {
		            // Example: if 3 rows ended at offset 10 and the batch adds 2 and 5, the new
		            // entries become 12 and 15, so the offsets stay cumulative.
		            int size = counts[nt];
		            for(int i = size; i < (size + count); i++)
		                ((int[])arrays[nt])[i] += ((int[])arrays[nt])[size - 1];

		        }
		        // count becomes the running total; a slot still without an array only reaches here
		        // with a batch count of 0.
		        if(arrays[nt] != null)
		        	count = counts[nt] + count;
		        counts[nt] = count;
			}
        } catch(Error error) {
        	throw new DataFormatException("Data format error, " + error);
        }
    }
    
    /**
     * Number of slots, not rows; 0 before init or allocate.
     */
    public final int getLength() {
        if(arrays == null)
            return 0;
        else
            return arrays.length;
    }

    /**
     * Reports capacity, which can exceed the row count; an unrecognised object prints a message
     * and yields -1.
     */
    private static int getArrayLength(Object object) {
        if(object instanceof int[])
            return ((int[])object).length;
        if(object instanceof char[])
            return ((char[])object).length;
        if(object instanceof boolean[])
            return ((boolean[])object).length;
        if(object instanceof short[])
            return ((short[])object).length;
        if(object instanceof byte[])
            return ((byte[])object).length;
        if(object instanceof long[])
            return ((long[])object).length;
        if(object instanceof float[])
            return ((float[])object).length;
        if(object instanceof double[])
            return ((double[])object).length;
        else
        {
            System.out.println("Error determining primitive type in ClassTable.getArrayLength()");
            return -1;
        }
    }
    
    /**
     * row is 1-based.
     */
    public final int getInt(int row, short slot) {
        // Converts the 1-based row to an array index.
        return ((int[]) arrays[slot])[row - 1];
    }
    
    final short getShort(int row, short slot) {
        return ((short[]) arrays[slot])[row - 1];
    }
    
    /**
     * Writes into the last used row of the slot, so the count must already include that row.
     */
    final void setInt(int slot, int value) {
        ((int[]) arrays[slot])[counts[slot] - 1] = value;
    }
    
    final void setBoolean(int index, boolean flag) {
        ((boolean[]) arrays[index])[counts[index] - 1] = flag;
    }
    
    /**
     * Same append scheme as the integer slots, but reinterprets each 32-bit value as float bits;
     * returns the number of values added, or 0 when the decoder yields null.
     */
    private int readFloats(BitReader input, int i) {
        int elements32[] = IntArrayDecoder.decodeIntArray(input, 32);
        if(elements32 == null)
        {
            return 0;
        }
        int count = counts[i];
		if(arrays[i] == null)
		{
            arrays[i] = new float[elements32.length];
		}
		else
		{
            arrays[i] = resizeArray(arrays[i], count + elements32.length, 9);
		}
        float[] result = (float[]) arrays[i];
        for(int j = 0; j < elements32.length; j++)
            result[j + count] = Float.intBitsToFloat(elements32[j]);
        return elements32.length;
    }
    
    /**
     * A missing array is created at exactly size; an existing one is resized only when size
     * exceeds both the row count and the current length, so grow never shrinks a slot.
     */
    final void grow(int slot, int size) {
        int primitiveType = TypeRegistry.layoutOf(layout.fields[(short)slot].type);
        if(arrays[slot] == null)
        {
            switch(primitiveType)
            {
            default:
                break;
            case 0:
            case 1:
            case 11:
            case 13:
                arrays[slot] = new int[size];
                return;
            case 2:
            case 3:
            	arrays[slot] = new short[size];
                return;
            case 4:
            case 5:
            case 7:
                arrays[slot] = new byte[size];
                return;
            case 6:
                arrays[slot] = new boolean[size];
                return;
            case 8:
                arrays[slot] = new char[size];
                return;
            case 10:
                arrays[slot] = new double[size];
                return;
            case 9:
                arrays[slot] = new float[size];
                break;
            }
        } else
        if(size > counts[slot] && size > getArrayLength(arrays[slot]))
            arrays[slot] = resizeArray(arrays[slot], size, primitiveType);
    }
    
    /**
     * Grows capacity to exactly c when needed, then sets the count; rows beyond the old count keep
     * whatever the array already held.
     */
    public final void setCount(int s, int c) {
        if(arrays[s] == null || getArrayLength(arrays[s]) < c)
            grow(s, c);
        counts[s] = c;
    }
    
    /**
     * Adds one row. When capacity runs out it grows by about half plus four: needing 5 rows gives
     * 5*3/2+4 = 11, which keeps repeated appends from reallocating each time.
     */
    final void incrementCount(int s) {
        int c = counts[s] + 1;
        if(arrays[s] == null || getArrayLength(arrays[s]) < c)
            grow(s, c * 3 / 2 + 4);
        counts[s] = c;
    }
    
    /**
     * Appends one empty row to each top-level slot. For type 13 offset slots the new entries
     * repeat the last offset, so the new row has size zero. The loop then jumps past the nested
     * slots, counted by fieldCount of the next field's defaultValue, leaving them untouched.
     */
    final void rebuild() {
        for(int i = 0; i < getLength(); i++) {
        	int count = counts[i];
        	
            incrementCount(i);
            
	        if(layout.fields[(short)i].type == 13) {
            	// Fill the new offset entries with the last offset, then skip the nested columns
            	int value = 0;
            	if(count != 0) {
            		value = ((int[]) arrays[i])[count - 1];
            	}
            	
            	int intArray[] = (int[]) arrays[i];
                int size = counts[i];
            	for(int j = count; j < size; j++) {
            		intArray[j] = value;
            	}
            	i += layout.fields[(short)(i + 1)].defaultValue.fieldCount();
	        }
        }
    }
}
