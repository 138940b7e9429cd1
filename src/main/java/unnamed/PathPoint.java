/*
 * Holds a point and a direction vector along a route, with two static helpers. locate measures one
 * section of a route segment, scaling x differences by cosForIndex. It then walks the sub-segments
 * to the requested fraction of that length and interpolates the point. gunzip reads a whole
 * stream, checks the GZIP header and decompresses it in memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PathPoint
{
    public int pointX;
    public int pointY;
    public int dirX;
    public int dirY;
    
    private PathPoint(final int pointX, final int pointY, final int dirX, final int dirY) {
        this.pointX = pointX;
        this.pointY = pointY;
        this.dirX = dirX;
        this.dirY = dirY;
    }
    
    // Finds the point at the given fraction (in 1/10000) of the length of one route section.
    public static PathPoint locate(final Route route, final int n, final int n2, final int n3) {
        // Section n2 spans indices from the end of the previous section (0 for the first) up to
        // array[n2], exclusive.
        final RoutePart segment = route.getSegment(0, n, true);
        final int[] xCoords = segment.getXCoords();
        final int[] yCoords = segment.getYCoords();
        final int[] array = (int[])segment.data.arrays[8];
        int n4 = (n2 == 0) ? 0 : array[n2 - 1];
        final int n5 = array[n2];
        final int[] array2 = yCoords;
        final int[] array3 = xCoords;
        // One factor, taken at the section's first y, scales every x difference.
        final double cosForIndex = cosForIndex(array2[n4], route);
        double n6 = 0.0;
        for (int i = n4 + 1; i < n5; ++i) {
            final double n7 = (array3[i] - array3[i - 1]) * cosForIndex;
            final double n8 = array2[i] - array2[i - 1];
            n6 += Math.sqrt(n7 * n7 + n8 * n8);
        }
        // n3 is in 1/10000 of the section length; e.g. length 500 and n3 2500 give 125.
        final double n9 = n6 * n3 / 10000.0;
        int n10 = 1;
        double n11 = 0.0;
        DownloadedMaps downloadedMaps;
        int n12;
        while (true) {
            n12 = n4 + n10;
            // Past the end, it clamps to the last vertex with ratio 1.0.
            if (n12 >= n5) {
                downloadedMaps = new DownloadedMaps(n5 - 1, 1.0);
                break;
            }
            final double n13 = (array3[n12] - array3[n12 - 1]) * cosForIndex;
            final double n14 = array2[n12] - array2[n12 - 1];
            final double sqrt = Math.sqrt(n13 * n13 + n14 * n14);
            final double n15 = n11 + sqrt;
            // This is the sub-segment containing the target; the ratio is how far into it the
            // target lies.
            if (n9 >= n11 && n9 < n15) {
                downloadedMaps = new DownloadedMaps(n12, (n9 - n11) / sqrt);
                break;
            }
            n11 = n15;
            ++n10;
        }
        final DownloadedMaps downloadedMaps2 = downloadedMaps;
        // count holds the end vertex, and the start vertex is the one before it. e.g. (0,0) to
        // (10,0) with ratio 0.3 gives point (3,0) and direction (10,0), which is not normalized.
        n4 = downloadedMaps.count - 1;
        final int n16 = array3[downloadedMaps2.count] - xCoords[n4];
        final int n17 = yCoords[downloadedMaps2.count] - yCoords[n4];
        return new PathPoint((int)(xCoords[n4] + n16 * downloadedMaps2.ratio), (int)(yCoords[n4] + n17 * downloadedMaps2.ratio), n16, n17);
    }
    
    public static double cosForIndex(final int n, final Route route) {
        // The product is in degrees and is converted to radians.
        return Math.cos(route.getDistance() * n * 3.141592653589793 / 180.0);
    }
    
    private PathPoint() {
    }
    
    public static InputStream gunzip(final InputStream inputStream) throws IOException {
        try {
            final byte[] all = StreamUtil.readAll(inputStream);
            int n = 0;
            checkHeader: {
                // Checks the first three bytes against the GZIP header that the decompressor
                // expects.
                if (all.length >= 3) {
                    if (all[0] == 31 && all[1] == -117) {
                        if (all[2] == 8) {
                            n = 1;
                            break checkHeader;
                        }
                    }
                }
                n = 0;
            }
            if (n == 0) {
                throw new IOException("Not in GZIP format");
            }
            // Decompresses the whole buffer; an IllegalArgumentException from it is turned into an
            // IOException below.
            return new ByteArrayInputStream(new GzipCodec().decompress(all, null));
        }
        catch (IllegalArgumentException ex) {
            throw new IOException(ex.getMessage());
        }
        finally {
            // Closes the input stream whether decoding succeeds or fails.
            inputStream.close();
        }
    }
}
