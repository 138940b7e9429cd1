/*
 * Reads one node of a tree-shaped store from an InputProvider and keeps its typed slots, an
 * optional string table and lazily created children. read takes a 6-byte header whose middle
 * 16-bit field is the size of a class index, then reads each slot in turn with the byte length
 * that index gives for it. A last index entry of the subcluster info type describes the child
 * positions instead of a slot. Subclasses hook into loading through beforeSlot, afterSlot and
 * onLoaded. Children come from getChild and are stored by attachChild, and startOffset, stride and
 * kind feed computeRange and encodeKey.
 */
package unnamed;

public class Cluster {
    private static final Logger LOG = Logger.forName("prirotor.Cluster");

	/**
	 * Subcluster info: row childSlot+1 holds the child's type in column 0 and its size in column
	 * 1, as read by slotType and slotSize.
	 */
	private final DataBlock header = new DataBlock();

	private Cluster[] children;
	private final Cluster parent;
	private final short index;
	private final Dataset2 store;

	/**
	 * startOffset and stride place this node's keys within its parent's key sequence; a new node
	 * starts at 0 and 1.
	 */
	protected int startOffset;
	protected int kind;
	protected int stride;
	protected DataBlock[] slots;
	protected LinkedListIterator cache;
	
	private ObjectList strings;


	Cluster(Dataset2 store, Cluster parent, short index) {
		this.store = store;
		this.startOffset = 0;
        this.kind = 1;
		this.stride = 1;
		this.parent = parent;
		this.index = index;
		this.cache = null;

		this.children = new Cluster[0];
		this.slots = new DataBlock[0];
	}

	final void load(Dataset2 store, InputProvider input) throws DataFormatException {
		read(store, input);
	}

	/**
	 * Types each slot from startIndex up to count by looking up the class id in column 0 of row
	 * i+1 (row 0 is skipped), then allocates storage for it. The store's class table must already
	 * be loaded.
	 */
	private void loadSlots(DataBlock table, int startIndex, long count, Dataset2 store) {
		for (int i = startIndex; i < count; i++) {
		    short classIndex = table.getShort(i + 1, (short)0);
		    TypeDescriptor clazz = store.getClassByIndex(classIndex);
		    slots[i].layout = clazz;
		    slots[i].allocate();
		}
	}
    
    /**
     * Grows slots by one, keeps the existing blocks and returns the newly allocated block of the
     * given type.
     */
    final DataBlock addSlot(TypeDescriptor slotType) {
        int newLength = slots.length + 1;
        DataBlock[] newSlots = new DataBlock[newLength];

        for (int i = 0; i < newSlots.length - 1; i++) {
            newSlots[i] = slots[i];
        }
        
        newSlots[newSlots.length - 1] = new DataBlock();
        newSlots[newSlots.length - 1].layout = slotType;
        newSlots[newSlots.length - 1].allocate();

        slots = newSlots;
        
        return slots[slots.length - 1];
    }

	private void read(Dataset2 store, InputProvider stream)
			throws DataFormatException {
		BitReader reader = new BitReader();

		stream.read(reader, 6);

		// The first and third 16-bit header fields are read and discarded; the second is the byte
		// count of the class index read next.
		reader.readUnsignedBits(16);
		int payloadSize = reader.readUnsignedBits(16);
		
		reader.readUnsignedBits(16);

		stream.read(reader, payloadSize);

		// Read class index
		DataBlock classIndex = new DataBlock();
		classIndex.layout = TypeRegistry.classIndexType();
		classIndex.allocate();
		classIndex.read(reader);

		// counts[0] is the number of index entries. When the last entry is the subcluster info
		// type, it is left out of the slot count and read after all slots.
		int indexClassCount = classIndex.counts[0];
		short subclusterIndexClass = TypeRegistry.subclusterInfoType().typeCode;

		boolean hasSubclusters = false;
		if (indexClassCount > 0) {
			short lastClassId = classIndex.getShort(indexClassCount, (short)0);
			if (lastClassId == subclusterIndexClass) {
				hasSubclusters = true;
				indexClassCount--;
			}
		}

		final int rowCount = indexClassCount;
		slots = new DataBlock[rowCount];

		for (int i = 0; i < slots.length; i++) {
			slots[i] = new DataBlock();
		}

		boolean classTableAvailable;
		// Without a class table, each slot's type is resolved one at a time until the class table
		// slot (type -24) has been read; after that, the remaining slots are typed in bulk.
		if (classTableAvailable = (store.classes.size > 0)) {
			loadSlots(classIndex, 0, rowCount, store);
		}
		
		for (int i = 0; i < rowCount; i++) {
			short classId = 0;

			if (!classTableAvailable) {
				classId = ((short[]) classIndex.arrays[0])[i];

				TypeDescriptor clazz = store.getClassByIndex(classId);
				if (clazz == null) {
					throw new DataFormatException("Missing class info. Database does not match schema");
				}

				slots[i].layout = clazz;
				slots[i].allocate();
			}

			// Column 1 of row i+1 is the slot's byte length, and exactly that many bytes are
			// loaded before the slot parses them.
			int chunkSize = classIndex.getInt(i + 1, (short)1);
			stream.read(reader, chunkSize);

			beforeSlot(i);

			slots[i].read(reader);
			if (!classTableAvailable && classId == -24) {
				this.store.readClassTable(slots[i]);
				loadSlots(classIndex, i + 1, rowCount, store);
				classTableAvailable = true;
			}
			
			// a string table slot holds end offsets into one shared char array
			if (slots[i].layout.typeCode == -15) {
			    // Example: lengths {3, 5} over the content "abcde" give "abc" and "de". The arrays
			    // are then dropped, and afterSlot is not called for this slot.
			    DataBlock stringSlot = slots[i];
                strings = new ObjectList();
                int[] lengths = (int[])stringSlot.arrays[0];
                char[] content;
			    if ((content = (char[])stringSlot.arrays[1]) != null) {
    			    int pos = 0;
    			    for (int next : lengths) {
    			        strings.add(new String(content, pos, next - pos));
    			        pos = next;
    			    }
			    }
                stringSlot.arrays = null;
			}
			else {
    			afterSlot(i);
			}
		}

		if (hasSubclusters) {
			int indexSlot = indexClassCount;

			// The subcluster info is at row indexClassCount+1. Its row count sets how many child
			// positions exist, all initially null.
			int infoSize = classIndex.getInt(indexSlot + 1, (short)1);
			stream.read(reader, infoSize);
			header.layout = TypeRegistry.subclusterInfoType();
			header.allocate();
			header.read(reader);

			children = new Cluster[header.counts[0]];
		}

		onLoaded();
	}

	// template methods
	void beforeSlot(int index) {
	}

	void afterSlot(int index) throws DataFormatException {
	}

	void onLoaded() {
	}

	/**
	 * Returns an attached child if there is one. Otherwise it builds a new child and reads it when
	 * source is non-null. The new child is not stored in children here; attachChild does that.
	 */
	public final Cluster getChild(short childIndex, InputProvider source) throws DataFormatException {
		Cluster result;
		if ((result = children[childIndex]) != null) {
    		return result;
		}
        
		result = createChild(childIndex);
        
        if (source != null) {
            result.read(store, source);
        }

        return result;
	}

	final int slotType(int childSlot) {
		return header.getInt(childSlot + 1, (short)0);
	}

	final int slotSize(int childSlot) {
		return header.getInt(childSlot + 1, (short)1);
	}

	/**
	 * Linear search for the first child position with a matching type and size; throws
	 * IllegalArgumentException when there is none.
	 */
	final short findChild(int type, int size) {
		for (short i = 0, len = (short)children.length; i < len; i++) {
			if (slotType(i) == type && slotSize(i) == size) {
				return i;
			}
		}
		throw new IllegalArgumentException();
	}

	final Dataset2 getStore() {
		return store;
	}

	final Cluster getParent() {
		return parent;
	}

	/**
	 * For a root, returns 0 when startOffset is 0 and -1 otherwise; for any other node, returns
	 * the size its parent's header records for it.
	 */
	final int getParentSlot() {
		if (parent == null) {
			return startOffset == 0 ? 0 : -1;
		} else {
			return parent.slotSize(index);
		}
	}

	final int getKind() {
		return kind;
	}

	/**
	 * Sums, over every slot and field, the element size of the field's type times that field's
	 * count.
	 */
	final int computeSize() {
		int size = 0;
		for (int slot = 0; slot < slots.length; slot++) {
			DataBlock slotInfo = slots[slot];
			int slotSize = 0;
			for (short row = 0; row < slotInfo.getLength(); row++) {
				AttributeEntry columnInfo = slotInfo.layout.fields[row];
				slotSize += TypeRegistry.sizeOf(TypeRegistry.layoutOf(columnInfo.type)) *
						slotInfo.counts[row];
			}
			size += slotSize;
		}
		return size;
	}

	final Cluster childAt(final short index) {
		return children[index];
	}

	final short getIndex() {
		return index;
	}

	final short childCount() {
		return (short) children.length;
	}

	final DataBlock findSlot(final short clusterId) {
		for (int i = 0; i < slots.length; i++) {
			TypeDescriptor layout;
			if ((layout = slots[i].layout) != null && layout.typeCode == clusterId) {
				return slots[i];
			}
		}
		return null;
	}

	/**
	 * Example: stride 1, startOffset 0, 3 children and childSlot 1 give offset 2 and stride 4, so
	 * the children's keys interleave within the parent's key space.
	 */
	final int[] computeRange(final int childSlot) {
		int stride = this.stride * ((short) children.length + 1);
		int offset = this.stride * (childSlot + 1) + startOffset;
		return new int[]{offset, stride};
	}

	Cluster createChild(short index) {
		Cluster child = new Cluster(store, this, index);
		child.kind = slotType(index);

		// Only a child of the same kind gets the derived offset and stride; any other child keeps
		// 0 and 1.
		if (child.kind == this.kind) {
			// reconstruct key
			int[] range = computeRange(index);
			child.startOffset = range[0];
			child.stride = range[1];
		}

		return child;
	}

	final void clearCache() {
		cache = null;
	}

	/**
	 * Succeeds only when the position is in range and empty and the child has a parent. When
	 * addressCache is given, the grandparent must also be absent or the parent must already have a
	 * cache entry. The child is then registered with addressCache next to this node's entry.
	 */
	final boolean attachChild(final Cluster child, final int childKey, final NodeCache addressCache) {
		if (childKey < children.length && children[childKey] == null &&
				child.parent != null && (child.parent.parent == null ||
				child.parent.cache != null || addressCache == null)) {
			children[childKey] = child;
			if (addressCache != null) {
				child.cache = addressCache.insertNode(child, cache);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears the first position that holds this exact object, and logs when none does.
	 */
	final void detachChild(final Cluster child) {
		for (int i = 0; i < (short) children.length; i++) {
			if (children[i] == child) {
				children[i] = null;
				return;
			}
		}
		LOG.info("removeChild: Cluster child not found");
	}

	/**
	 * startOffset goes in the top 32 bits, kind starts at bit 22 and seq takes the low 22 bits, so
	 * seq must fit in 22 bits. Example: kind 1 and seq 5 give 0x400005, and decodeKey returns 5.
	 */
	final long encodeKey(int seq) {
		return ((long) startOffset << 32) | (((long)kind) << 22) | seq;
	}

	static int decodeKey(final long address) {
		return ((int) address) & 0x003fffff;
	}

	/**
	 * Indexes are 1-based: index 1 is the first string of the string table slot.
	 */
	final String stringAt(int index) {
        return (String)strings.elements[index - 1];
	}
}
