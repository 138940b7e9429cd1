/*
 * Fills a fixed string array from a UTF-8 text resource, on the calling thread or on a one-thread
 * pool, and holds static helpers for boxes and tile borders. Lines replace array slots by position
 * after trimming, and surplus lines or slots are left alone. The border helpers classify a node by
 * the box side it lies on and number the sides in a fixed cycle. overlapMask uses that numbering
 * to mark the sides passed between two nodes.
 */
package unnamed;

import java.io.IOException;

public class MultiLanguage {        
  public String[] lines;
  
  public MultiLanguage (String[] data) {
    this.lines = data;
  }  

  public final void load (String data, String type, boolean sync) throws IOException {  
    // With sync false this returns at once; lines fill later, and readers may meanwhile see old
    // entries.
    if (sync) { parseLines(data, type); } else {
      ThreadPool pool = new ThreadPool(1, "LanguageLoader");
      pool.submit(new LoaderTask(this, data, type, pool));
    }    
  }  
  
  private void parseLines (String data, String type) throws IOException {    
      // Splits on '\n' only; the trim below removes the '\r' of CRLF lines.
      String[] tokens = StringUtil.split(openResource(data, type)
                                          .readText("UTF-8"),
                                        '\n');
      for (int i = 0; i < lines.length && i < tokens.length; i++) {
        lines[i] = tokens[i].trim();
      }
  }
  
  /**
   * The type argument is ignored here; subclasses can override this to open resources another way.
   */
  protected TextReader openResource (String data, String type) {
    return TextReader.fromUrl(Url.parse(data));
  }

  // Loads the translations on the calling thread.
  static void loadLines (MultiLanguage target, String data, String type) {
    try {
      // Failures are logged, not thrown, so lines may stay partly filled.
      target.parseLines(data, type);
    } catch (IOException ioe) {
      Logger.forName("com.mivalor.locago.MultiLanguageSupport").log("failed to load translations", ioe);
    }
  }
  
  private MultiLanguage() {
  }  
  
  /**
   * Returns true when the boxes overlap on every axis; touching counts as apart. Example: x ranges
   * 0–10 and 10–20 give 10 <= 10, so false.
   */
  public static boolean allInside(int[] min, int[] max, int[] otherMin, int[] otherMax) {
    for (int i = 0; i < min.length; i++) {
      if (max[i] <= otherMin[i] || min[i] >= otherMax[i]) { 
        return false; 
      }
    }

    return true;
  }  
  
  /**
   * Reads the node's x and y and returns the side they lie on: 0 max-y, 1 min-x, 2 min-y, 3 max-x,
   * or -1 for none. A corner takes the first match.
   */
  private static int classifyEdge (int nodePtr, TileNode2 data) {
    int x = data.getFirstData().getInt(nodePtr, (short)1);  
    int y = data.getFirstData().getInt(nodePtr, (short)2);  

    if (y == data.getMaxIndex()[1]) { 
      return 0;
    } else if (x == data.getMinIndex()[0]) { 
      return 1;
    } else if (y == data.getMinIndex()[1]) { 
      return 2;
    } else if (x == data.getMaxIndex()[0]) { 
      return 3;
    }

    return -1;
  }  

  /**
   * Maps a border point to a key that orders the perimeter: min-y side, max-x side, max-y side,
   * min-x side, each offset by 0x20000000. Example: box 0,0 to 10,10 and point 10,4 give
   * 0x20000004; points off the border give Integer.MAX_VALUE.
   */
  public static int distanceToEdge(int x, int y, int[] box1, int[] box2) {
    if (y == box1[1])         { return x - box1[0]; }
    else if (x == box2[0])    { return y + 0x20000000 - box1[1]; }
    else if (y == box2[1])    { return 0x40000000 + box2[0] - x; }
    else if (x == box1[0])    { return 0x60000000 + box2[1] - y; }
    else                      { return Integer.MAX_VALUE; }
  }

  public static byte overlapMask (TileNode2 tile, int nodeA, int nodeB) { 
    // Node pointer 0, or a node off the border, yields an empty mask.
    if (nodeA == 0 || nodeB == 0) {
      return 0;
    }

    int edgeA = classifyEdge(nodeA, tile);
    int edgeB = classifyEdge(nodeB, tile);

    if (edgeA == -1 || edgeB == -1) {
      return 0;
    }

    byte result = 0;

    if (edgeA == edgeB) {
      boolean condition = false;

      // On the same side, returns 15 when A's coordinate along it is greater (sides 0, 1) or
      // smaller (sides 2, 3) than B's; otherwise the loop below sets no bit.
      switch (edgeA) { 
        case 0:
          condition = tile.getFirstData().getInt(nodeA, (short)1)
                  > tile.getFirstData().getInt(nodeB, (short)1);
          break;

        case 1:
          condition = tile.getFirstData().getInt(nodeA, (short)2)
                  > tile.getFirstData().getInt(nodeB, (short)2);
          break;

        case 2:
          condition = tile.getFirstData().getInt(nodeA, (short)1)
                  < tile.getFirstData().getInt(nodeB, (short)1);
          break;

        case 3:
          condition = tile.getFirstData().getInt(nodeA, (short)2)
                  < tile.getFirstData().getInt(nodeB, (short)2);
          break;

        default:
          throw new IllegalArgumentException();
      }

      if (condition) {
        return 15;
      }
    }

    // Sets bits from edgeA's side up to but not including edgeB's side, wrapping: sides 3 to 1
    // give bits 3 and 0, mask 9.
    for (int edge = edgeA; edge != edgeB; edge = (edge + 1) % 4) {
      result |= 1 << (edge % 4);
    }

    return result;
  }
}
