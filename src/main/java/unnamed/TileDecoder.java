package unnamed;

/**
 * Reads the current feature's coordinates from tile slots.
 */
final class TileDecoder extends Projection
{
    public final void transformBufferIn(PointArray points, IntList sizes)
    {
        transformBuffer(points);
        sizes.ensureCapacity(1);
        int size = points.getSize();
        // The whole buffer counts as one part whose size is the point count.
        sizes.data[0] = size;
    }

    public final void transformPoint(int first[], int second[])
    {
        PointArray points = new PointArray();
        transformBuffer(points);
        points.computeBounds(first, second);
    }

    public final void transformBuffer(PointArray points)
    {
        // Points are always two-dimensional.
        points.setDimension(2);
        TypeDescriptor type = currentType();
        short slot = type.accessLevel;
        switch(type.flags)
        {
        default:
            // Kinds other than 7, 8 and 9 throw BadTileException.
            throw new BadTileException();

        case 7: // '\007'
            points.setSize(1);
            // Kind 7 is one point with x in the slot and y in the next slot.
            points.setX(0, coord(slot));
            points.setY(0, coord((short)(slot + 1)));
            break;

        case 8: // '\b'
        case 9: // '\t'
            // Kinds 8 and 9 read count points from parallel x and y arrays, starting at start.
            int start = startOf(slot);
            int count = countOf(slot);
            points.setSize(count);
            int xs[] = (int[])arrayAt(slot);
            int ys[] = (int[])arrayAt((short)(slot + 1));
            for(int index = 0; index < count; index++)
            {
                points.setX(index, xs[index + start]);
                points.setY(index, ys[index + start]);
            }

            break;
        }
    }

    public final void transformInPlace(int point[])
    {
        TypeDescriptor type = currentType();
        short slot = type.accessLevel;
        switch(type.flags)
        {
        default:
            throw new BadTileException();

        case 7: // '\007'
            point[0] = coord(slot);
            point[1] = coord((short)(slot + 1));
            break;

        case 8: // '\b'
        case 9: // '\t'
            // Use the middle point of the sequence.
            int middle = startOf(slot) + countOf(slot) / 2;
            // Example: start 10 and count 5 or 4 both give index 12.
            point[0] = ((int[])arrayAt(slot))[middle];
            point[1] = ((int[])arrayAt((short)(slot + 1)))[middle];
            break;
        }
    }
}
