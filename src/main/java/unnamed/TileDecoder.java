/*
 * Projection subclass that reads point geometry through the current type descriptor. Flags 7 mean
 * a single point stored in two int slots; flags 8 and 9 mean a run of points from two parallel int
 * arrays, starting at getStartAt and getSizeAt points long. Any other flags throw
 * BadTileException. transformBufferIn stores the point count as the only entry of the size list,
 * transformPoint reduces the points to bounds, and transformInPlace picks one representative
 * point.
 */
package unnamed;

final class TileDecoder extends Projection
{
    public final void transformBufferIn(PointArray points, IntList sizes)
    {
        transformBuffer(points);
        // The capacity is reserved before data[0] is written.
        sizes.ensureCapacity(1);
        int size = points.getCount();
        sizes.data[0] = size;
    }

    public final void transformPoint(int first[], int second[])
    {
        // Uses a new buffer on every call, so computeBounds sees only this object's points.
        PointArray points = new PointArray();
        transformBuffer(points);
        points.computeBounds(first, second);
    }

    public final void transformBuffer(PointArray points)
    {
        points.setDimension(2);
        TypeDescriptor type = getType();
        short slot = type.accessLevel;
        switch(type.flags)
        {
        default:
            throw new BadTileException();

        case 7: // '\007'
            points.setCount(1);
            points.setX(0, getInt(slot));
            points.setY(0, getInt((short)(slot + 1)));
            break;

        case 8: // '\b'
        case 9: // '\t'
            int start = getStartAt(slot);
            int count = getSizeAt(slot);
            points.setCount(count);
            int xs[] = (int[])getObject(slot);
            int ys[] = (int[])getObject((short)(slot + 1));
            for(int index = 0; index < count; index++)
            {
                // The arrays can hold more than this run, so indexes are offset by start: start 4
                // and count 3 read elements 4 to 6.
                points.setX(index, xs[index + start]);
                points.setY(index, ys[index + start]);
            }

            break;
        }
    }

    public final void transformInPlace(int point[])
    {
        TypeDescriptor type = getType();
        short slot = type.accessLevel;
        switch(type.flags)
        {
        default:
            throw new BadTileException();

        case 7: // '\007'
            point[0] = getInt(slot);
            point[1] = getInt((short)(slot + 1));
            break;

        case 8: // '\b'
        case 9: // '\t'
            // Use the middle point of the sequence.
            int middle = getStartAt(slot) + getSizeAt(slot) / 2;
            // Start 10 with size 5 gives index 12. An even size such as 4 also gives 12, the later
            // of the two central points.
            point[0] = ((int[])getObject(slot))[middle];
            point[1] = ((int[])getObject((short)(slot + 1)))[middle];
            break;
        }
    }
}
