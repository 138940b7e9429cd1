/*
 * Stores decoded records column by column. data holds one primitive array per member of classInfo,
 * and lengths holds how many entries of each array are in use, which can be fewer than the array's
 * capacity. init must run before any other call, because it sizes both arrays from the descriptor;
 * reset empties them for the same descriptor. read appends a block of values to every column
 * through readEncodedInts, which undoes the bit-level encoding and the delta filters.
 * incrementLength, setLength and ensureSize grow columns for callers that build records directly,
 * and getInt, getShort and the setLast methods read or write single entries.
 */
package unnamed;

import java.io.IOException;

/**
 * Column-oriented storage: one primitive array per member of the type descriptor.
 */
final class ClassTable
{
   /**
    * One array per member, allocated lazily: int[], short[], byte[], boolean[] or char[], chosen
    * by the member's alignment group, or null while nothing has been stored.
    */
   Object[] data;
   /**
    * Count of valid entries per column; after incrementLength or ensureSize an array may hold
    * spare capacity beyond this count.
    */
   int[] lengths;
   /**
    * Descriptor that gives the column count and each member's type code.
    */
   TypeDescriptor classInfo;
   
   /**
    * Every column starts null with length 0.
    */
   public final void init(TypeDescriptor info)
   {
      classInfo = info;
      data = new Object[info.memberCount()];
      lengths = new int[info.memberCount()];
   }
   
   /**
    * Discards all stored values but keeps classInfo, so the table can be refilled from scratch.
    */
   public final void reset()
   {
      data = new Object[classInfo.memberCount()];
      lengths = new int[classInfo.memberCount()];
   }
      
   /**
    * Appends one block to every column in member order, so the stream must hold one encoded column
    * per member in that order. Each column's new values are placed at its current length, and the
    * array is grown to that length plus the new count.
    */
   public final void read(BitReader2 reader)
   {
      ColumnDesc temp;
      int[] values;

      int readSize = 0;
      int offset = 0;
      short i;

      // The leading value is consumed to advance the reader but is not used.
      reader.readUnsignedExpGolomb(1);
         
      // Read each member
      for(i=0;i < data.length;i++)
      {
         temp = classInfo.getMember(i);
         readSize = 0;
         
         // Columns are decoded by alignment group, not by raw type code. The max width passed to
         // readEncodedInts only matters in the compressed mode, where it sets the number of bytes
         // per value.
         switch(TypeDescriptor.alignOf(temp.typeCode))
         {
            case 0:
            case 1:
            case 11:
               if((values = readEncodedInts(reader, 32)) == null)
               {
                  readSize = 0;
                  break;
               }
               
               readSize = values.length;
               // Existing entries stay in place and new ones follow them, because resizeArray
               // keeps the old contents when it grows the array.
               offset = lengths[i];
               if(data[i] == null)
                  data[i] = new int[readSize];
               else
                  data[i] = resizeArray(data[i], readSize+offset);
                  
               System.arraycopy(values, 0, (int[])data[i], offset, readSize);

               break;
            case 2:
            case 3:
               if((values = readEncodedInts(reader, 16)) == null)
               {
                  readSize = 0;
                  break;
               }
               
               readSize = values.length;
               offset = lengths[i];
               if(data[i] == null)
                  data[i] = new short[readSize];
               else
                  data[i] = resizeArray(data[i], readSize+offset);
                  
               // Values are narrowed by a cast, so a decoded int outside the short range keeps
               // only its low 16 bits.
               for(int j=0;j < readSize;j++)
                  ((short[])data[i])[j+offset] = (short)values[j];
                  
               break;
            case 4:
            case 5:
            case 7:
               if((values = readEncodedInts(reader, 8)) == null)
               {
                  readSize = 0;
                  break;
               }
               
               readSize = values.length;
               offset = lengths[i];
               if(data[i] == null)
                  data[i] = new byte[readSize];
               else
                  data[i] = resizeArray(data[i], readSize+offset);
                  
               for(int j=0;j < readSize;j++)
                  ((byte[])data[i])[j+offset] = (byte)values[j];
                  
               break;
            case 6:
               if((values = readEncodedInts(reader, 8)) == null)
               {
                  readSize = 0;
                  break;
               }
               
               readSize = values.length;
               offset = lengths[i];
               if(data[i] == null)
                  data[i] = new boolean[readSize];
               else
                  data[i] = resizeArray(data[i], readSize+offset);
                  
               // Any nonzero value becomes true.
               for(int j=0;j < readSize;j++)
                  ((boolean[])data[i])[j+offset] = values[j] == 0 ? false : true;

               break;
            case 8:
               if((values = readEncodedInts(reader, 16)) == null)
               {
                  readSize = 0;
                  break;
               }
               
               readSize = values.length;
               offset = lengths[i];
               if(data[i] == null)
                  data[i] = new char[readSize];
               else
                  data[i] = resizeArray(data[i], readSize+offset);
                  
               for(int j=0;j < readSize;j++)
                  ((char[])data[i])[j+offset] = (char)values[j];

               break;
            case 9:
               // Values are read but not stored
               readEncodedInts(reader, 32);
               break;
            case 10:
               int stringCount;
               
               // Only encoding mode 4 is supported; its content is skipped
               if((stringCount = reader.readUnsignedExpGolomb(8)) == 0)
                  break;
               
               // The header after the count gives the encoding mode. In mode 4 each string takes
               // 64 bits, read as eight 8-bit reads and dropped, so a stringCount of 3 skips 192
               // bits. Nothing is stored, and readSize stays 0.
               switch(new BitHeader(reader).getMode())
               {
                  case 4:
                     for(int k=0; k < stringCount; k++)
                        for(int p = 0; p < 8; p++)
                           reader.readBits(8);
                     break;
                  default:
                     throw new Error("Unsupported encoding");
               }
               break;
            default:
               throw new Error("Unknown primitive type found when reading data.");
         }
         
         // Downsampled columns hold values relative to the last value of the previous block
         if(lengths[i] > 0 && classInfo.getMember(i).typeCode == 13)
         {
            // Example: a column that ends in 100, receiving new values 0, 5, 7, becomes 100, 105,
            // 107. The check uses lengths[i] before it is increased, so the first block, read at
            // length 0, is left as decoded.
            int d, offst = lengths[i];		//starting location of downsampled array
            int end = offst + readSize;	//end location of downsampled array
            if(offst > 0)
               for (d=offst;d<end;d++)
               {
                  ((int[])data[i])[d] += ((int[])data[i])[offst-1];
               }
         }
         
         // A column that is still null received nothing, so its length is set to readSize, which
         // is 0, instead of being added to.
         if(data[i] != null)
            lengths[i] += readSize;
         else
            lengths[i] = readSize;
      }      
   }   

   /**
    * Counts columns, not records; returns 0 before init.
    */
   public final int size()
   {
      if(data == null)
         return 0;
      else   
         return data.length;
   }
   
   /**
    * Record indexes are 1-based here and in getInt and getShort, so index-1 gives the array
    * position; index 1 reads element 0.
    */
   public final ValueCursor createCursor(int index, int column, ColumnDesc columDesc)
   {
      return new ValueCursor(this, columDesc, (short)column, index-1, (short)1);
   }

   /**
    * Throws ClassCastException if the column is not an int column.
    */
   final int getInt(int index, short columnIndex)
   {
      return ((int[])data[columnIndex])[index-1];
   }
   
   final short getShort(int index, short columnIndex)
   {
      return ((short[])data[columnIndex])[index-1];
   }

   /**
    * Decodes one encoded run of integers in this order: an exp-Golomb count, where 0 returns null
    * so callers store nothing; a BitHeader with a mode, a parameter v and two filter flags; count
    * values in that mode; then up to two delta passes. max is the value width in bits and is used
    * by mode 5 only.
    */
   private static int[] readEncodedInts(BitReader2 reader, int max)
   {
      BitHeader header;
      int[] ints;
      byte v;
      int count, i;

      if((count = reader.readUnsignedExpGolomb(8)) == 0)
         return null;
      // Negative counts are rejected before the array is allocated.
      if(count < 0)
         throw new Error("Invalid value count in encoding");
      
      ints = new int[count];
      
      header = new BitHeader(reader);
      // v sets the payload width in modes 0 to 3, either directly or as a base.
      v = header.getFirstValue();
      switch(header.getMode())
      {
         case 0: // Exp-golomb
            int temp, zeros, bits, shifted;
            for(i=0;i<count;i++)
            {
               // Each code is a run of 1 bits, counted in zeros, then a 0 terminator, then a
               // payload of v+zeros-1 bits, or v bits when the run is empty. The code is decoded
               // from one 32-bit word and then passed with skipBits, which consumes zeros+1+bits
               // bits.
               temp = reader.bitBuffer.readWord();
               for(zeros=0;zeros < 32 && ((0x80000000 >>> zeros) & temp) != 0;zeros++);
               if(zeros == 32)
                  throw new Error("Invalid code in encoding");
               if(zeros != 0)
               {
                  bits = v + zeros - 1;
                  shifted = temp << zeros;
                  // Shifting out the run leaves the terminator at bit 31. It is replaced by the
                  // inverse of the first payload bit, and the arithmetic shift keeps bits+1 bits,
                  // so a payload starting with 1 is positive and one starting with 0 is negative.
                  // Example: v=2 with one leading 1 and payload 10 gives 010 = 2; payload 01 gives
                  // 101 = -3.
                  ints[i] = (shifted | ((0x40000000 & ~shifted) << 1)) >> (32 - bits - 1);
               }
               else
               {
                  bits = v;
                  // With no run, the terminator is dropped and the next v bits are sign-extended
                  // as a two's-complement value.
                  ints[i] = (temp << 1) >> (32 - v);
               }
               reader.bitBuffer.skipBits(zeros + 1 + bits);
            }   

            break;
         case 1:
            // Each value is an unsigned exp-Golomb code with parameter v.
            for(i=0;i<count;i++)
               ints[i] = reader.readUnsignedExpGolomb(v);
            
            break;
         case 2: // Fixed
            for(i=0;i<count;i++)
            {
               // Reads fixed v-bit fields, sign-extended by the arithmetic shift; with v=4 the
               // bits 1110 give -2.
               ints[i] = reader.bitBuffer.readWord() >> 32-v;
               reader.bitBuffer.skipBits(v);
            }

            break;
         case 3:
            // Reads fixed v-bit fields through readBits instead of peeking at a word.
            for(i=0;i<count;i++)
               ints[i] = reader.readBits(v);

            break;
         case 5: // Compressed byte block
            int dataLength;
            
            // The block length is given in bytes, while the block itself fills whole 32-bit words
            // starting at wordIndex.
            dataLength       = reader.readUnsignedExpGolomb(3);
            
            if(dataLength < 0)
               throw new Error("Invalid block length in encoding");
            
            // Byte data starts at a word position, so the bit position is advanced first when it
            // lies inside a word.
            if(reader.bitBuffer.bitOffset != 0 && reader.bitBuffer.bitOffset != 32)
               reader.bitBuffer.skipBits(reader.bitBuffer.bitOffset);

            // The long arithmetic keeps the rounded-up word count from overflowing; for example, 5
            // bytes need (5+3)/4 = 2 words.
            if(reader.bitBuffer.wordIndex < 0
               || reader.bitBuffer.wordIndex + ((long)dataLength + 3) / 4 > reader.bitBuffer.words.length)
               throw new Error("Block length exceeds input in encoding");

            byte[] data      = new byte[dataLength];

            for(int k=0; k<dataLength; k++)
            {
               // Bytes are taken low byte first from each word, so the word 0x44332211 yields
               // 0x11, 0x22, 0x33, 0x44.
               switch(k%4)
               {
                 case 0:
                     data[k]= (byte)reader.bitBuffer.words[reader.bitBuffer.wordIndex + (k/4)];
                     break;
                 case 1:
                     data[k]= (byte)(reader.bitBuffer.words[reader.bitBuffer.wordIndex + (k/4)] >>> 8);
                     break;
                 case 2:
                     data[k]= (byte)(reader.bitBuffer.words[reader.bitBuffer.wordIndex + (k/4)] >>> 16);
                     break;
                 case 3:
                     data[k]= (byte)(reader.bitBuffer.words[reader.bitBuffer.wordIndex + (k/4)] >> 24);
                     break;
               }
            }
                
            // The reader then continues after the last word of the block, skipping any padding
            // bytes left in it.
            reader.bitBuffer.wordIndex+=((dataLength+3)/4);

            // The decoded output must hold count values of max/8 bytes each; the long product
            // rejects sizes that overflow int.
            if((long)count * (max/8) > Integer.MAX_VALUE)
               throw new Error("Invalid value count in encoding");

            byte[] decodedBytes = new byte[count*(max/8)];
            try
            {
               // The decoder's result replaces decodedBytes and has its length checked below.
               decodedBytes = new ByteDecoder().decode(data, decodedBytes);
            }
            catch(IOException e)
            {
               // A block that cannot be decoded is reported as an error.
               throw new Error("Invalid compressed block in encoding");
            }
            
            // Assemble little-endian values of max/8 bytes each
            int width = max/8;
            if(decodedBytes == null || decodedBytes.length < count*width)
               throw new Error("Decoded block too short in encoding");
            for(int j=0;j<count;j++)
            {
               // Example with width 2: bytes 0x34, 0x12 give 0x1234. For widths 1 and 2 the masks
               // keep values non-negative; only a 4-byte value can carry a sign, which comes from
               // its top byte.
               ints[j] = decodedBytes[j*width] & 0xff;
               if(width > 1)
               {
                  ints[j] |= decodedBytes[j*width+1] << 8 & 0xff00;
                  if(width > 2)
                  {
                     ints[j] |= decodedBytes[j*width+2] << 16 & 0xff0000;
                     ints[j] |= decodedBytes[j*width+3] << 24 & ~0xffffff;
                  }
               }
            }
            break;
         default:
            throw new Error("Unsupported encoding");
      }
      
      // The two filter flags are independent, and each value of 1 applies one prefix-sum pass.
      // With both set, 1, 1, 1 becomes 1, 2, 3 and then 1, 3, 6.
      switch(header.getSubtype())
      {
         case 0: 
            break;
         case 1:
            deltaDecode(ints);
            break;
         default:
            throw new Error("Unsupported filter0 in encoding");
      }

      switch(header.getExtra())
      {
         case 0:
            break;
         case 1:
            deltaDecode(ints);
            break;
         default:
            throw new Error("Unsupported filter1 in encoding");
      }

      return ints;
   }   

   /**
    * Computes a prefix sum in place, so each entry becomes the running total; 5, 2, -1 becomes 5,
    * 7, 6. Sums wrap on int overflow, and arrays of length 0 or 1 are left unchanged.
    */
   private static void deltaDecode(int[] ints)
   {
      int i;
      
      for(i=1;i<ints.length;i++)
         ints[i] += ints[i-1];
   }   
   
   /**
    * Returns the length of a primitive array, or prints a message and returns -1 for anything
    * else, including null.
    */
   private static int getArrayLength(Object data)
   {
      int length = -1;

      if(data instanceof int[])
         length = ((int[])data).length;
      else if (data instanceof char[])
         length = ((char[])data).length;
      else if (data instanceof boolean[])
         length = ((boolean[])data).length;
      else if (data instanceof short[])
         length = ((short[])data).length;
      else if (data instanceof byte[])
         length = ((byte[])data).length;
      else if (data instanceof long[])
         length = ((long[])data).length;
      else
         System.out.println("Error determining primitive type in ClassTable.getArrayLength()");
         
      return length;
   }
   
   /**
    * Makes the column's capacity at least size. A null column is allocated for its alignment
    * group, with group 13 stored as int, and a group not listed leaves it null. An existing array
    * grows only when size exceeds both lengths[column] and its current capacity.
    */
   final void ensureSize(int column, int size)
   {
     if (data[column] == null)
     {
         switch(TypeDescriptor.alignOf(classInfo.getMember((short)column).typeCode))
         {
            case 13:
            case 0:
            case 1:
            case 11:
               data[column] = new int[size];
               break;
            case 2:
            case 3:
               data[column] = new short[size];
               break;
            case 4:
            case 5:
            case 7:
               data[column] = new byte[size];
               break;
            case 6:
               data[column] = new boolean[size];
               break;
            case 8:
               data[column] = new char[size];
         }
         
         // A freshly allocated array already has the requested size, so no copy is needed.
         return;
     }
     
    // Make sure the preallocated area is really there
    if(size > lengths[column])
    if(size > getArrayLength(data[column]))
      data[column] = resizeArray(data[column], size);
   }      
   
   /**
    * Sets the record count, growing capacity first if needed. Entries between the old and new
    * count keep whatever the array held, which is zero in newly allocated space.
    */
   final void setLength(int column, int size)
   {
      if((data[column] == null) || (getArrayLength(data[column])<size))
         ensureSize(column, size);
      
      lengths[column] = size;
   }

   /**
    * Returns a new array of the same type (int, short, byte, char or boolean) with the first
    * min(old, new) entries copied, so shrinking truncates.
    */
   final static Object resizeArray(Object oldArray, int newSize)
   {
      int oldSize = 0;
      Object newArray = null;
      
      if (oldArray instanceof int[])
      {
         oldSize = ((int[])oldArray).length;
         newArray = new int[newSize];
      }
      else if (oldArray instanceof short[])
      {
         oldSize = ((short[])oldArray).length;
         newArray = new short[newSize];
      }
      else if (oldArray instanceof byte[])
      {
         oldSize = ((byte[])oldArray).length;
         newArray = new byte[newSize];
      }
      else if (oldArray instanceof char[])
      {
         oldSize = ((char[])oldArray).length;
         newArray = new char[newSize];
      }
      else if (oldArray instanceof boolean[])
      {
         oldSize = ((boolean[])oldArray).length;
         newArray = new boolean[newSize];
      }

      if (oldSize > newSize)
         oldSize = newSize;

      System.arraycopy(oldArray,0,newArray,0,oldSize);
      return newArray;
   }
   
   /**
    * Adds one record to the column. When capacity runs out it grows to newSize*3/2+4; for example,
    * count 10 with capacity 10 gives newSize 11 and capacity 20, so the following calls need no
    * copy.
    */
   final void incrementLength(int index)
   {
      int newSize;

      newSize = lengths[index]+1;

      if ((data[index] == null) || getArrayLength(data[index])<newSize)
      { // Ensure space in buffers for this record
         
         // Let it grow by half the size to minimize costly reallocations
         ensureSize(index, newSize*3/2+4);
      }

      lengths[index] = newSize;
   }
      
   /**
    * Appends one record to every column. Columns of type code 13 repeat their last value, or 0
    * when empty; other columns keep whatever the array already holds at the new slot.
    */
   final void fillDefaults()
   {
      int length, j, k;
      
      for(int i=0;i<size();i++)
      {
         length = lengths[i];
      
         incrementLength(i);
     
         // After a type 13 column, the loop skips as many following columns as
         // getMember(i+1).linked.count() reports, so those columns are not extended in this pass.
         if (classInfo.getMember((short)i).typeCode == 13)
         {         
            int defVal = (length == 0) ? 0 : ((int[])data[i])[length-1];

            int[] myInt = (int[])data[i];
            k = lengths[i];
            for (j = length; j < k; j++)
               myInt[j]= defVal;
            
            // Skip the columns counted by the next member
            i += classInfo.getMember((short)(i+1)).linked.count();
         }
      }
   }
        
   /**
    * Overwrites the most recent record of an int column. It needs a length of at least 1, so
    * incrementLength or setLength must come first.
    */
   final void setLastInt(int columnIndex, int value)
   {
      ((int[])data[columnIndex])[lengths[columnIndex]-1] = value;
   }
   
   /**
    * Works like setLastInt, but for a boolean column.
    */
   final void setLastBool(int columnIndex, boolean value)
   {
      ((boolean[])data[columnIndex])[lengths[columnIndex]-1] = value;
   }
}
