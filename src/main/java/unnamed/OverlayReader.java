/*
 * Decodes a tagged binary overlay description from a stream into a text and widget layout, a list
 * of action fields, and map layers for markers, lines and polygons, all during construction. Every
 * value starts with a type byte: 2 is a container holding a 16-bit count of tag and value pairs,
 * 3, 4 and 5 are signed 8, 16 and 32-bit big-endian numbers, 6 is a string with a 16-bit length
 * and UTF-8 bytes, and 8 is empty; this lets skipValue step over any unrecognised tag. Content
 * tags go through readTag, which recurses through style blocks, sections and tables on the shared
 * TextStyle, while the shape section builds layers through readShape, applyStyle and
 * applyMarkerOptions. Every byte passes through readByte or readUtf8, so bytesRead gives positions
 * for error messages.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Single-use reader: the constructor consumes the whole stream, after which the public fields hold
 * the result.
 */
public final class OverlayReader extends TagTables {
  
  private final TextStyle style;
  private final InputStream input;
  private final LookupTable source;
  private final boolean compact;
  private final String overlayId;
  /**
   * Starts at -1, so once a byte is read it is the zero-based offset of the last byte consumed.
   */
  private int bytesRead;
  public final Layout layout;
  public final ObjectList features;
  public final ObjectList items;
  /**
   * Stored and handed to Layout and ImageItem; the parser itself never branches on it.
   */
  public final short version;
  public final String folderPath;
  public final String fileName;
  /**
   * True only when the stream contained the shape section, tag 58.
   */
  public final boolean parsed;
  public String name;
  public String description;
  /**
   * Stays 0 unless tag 46 sets it.
   */
  public int minScale;
  public int maxScale;
  /**
   * Collects the shared title (tag 60) and label (tag 69) and is attached to every layer in
   * applyStyle.
   */
  public final LayerInfo defaultStyle;

  public OverlayReader(LookupTable source, TextStyle style, short version, String path, boolean compact, InputStream input) throws IOException {
    this.source = source;
    this.style = style;
    this.input = input;
    this.version = version;
    // Example: path "maps/city/a.ovl" gives folderPath "maps/city" and fileName "a.ovl"; with no
    // slash, lastSlash is -1, folderPath is "" and fileName is the whole path.
    int lastSlash = path.lastIndexOf('/');
    this.folderPath = lastSlash < 0 ? "" : path.substring(0, lastSlash);
    this.fileName = path.substring(lastSlash + 1);
    // Default used when tag 11 is absent.
    this.maxScale = 0xFFFFFF;
    this.layout = new Layout(this.version, this.style);
    this.features = new ObjectList();
    this.defaultStyle = new LayerInfo(this.source);
    this.items = new ObjectList();
    this.compact = compact;
    this.overlayId = App.getGeoDataUrl() + "/" + "Overlay_1";
    this.bytesRead = -1;
    // Consumes the leading byte, bringing bytesRead to 0, before parse reads three more header
    // bytes.
    readByte();
    this.parsed = parse();
  }

  private boolean parse() throws IOException {
    boolean status;

    //header bytes
    readByte();
    readByte();
    readByte();

    // Tag 1, then the container type byte 2 whose count is read next as the number of top-level
    // entries.
    expectTag((byte)1, null);
    expectTag((byte)2, null);

    status = false;
    // Counts come from readShort and are signed, so a count of 0x8000 or more reads as negative
    // and the loop body does not run.
    for (int i = readShort(); i > 0; --i) {
      final byte tag = readByte();
      switch (tag) {
      case 11:
        // Numbers use readNumber, so a byte-encoded 200 would not fit; values above 127 must use
        // the 16 or 32-bit forms.
        maxScale = readNumber();
        break;

      case 44:
        name = readString();
        break;

      case 45:
        description = readString();
        break;

      case 46:
        minScale = readNumber();
        break;

      // Shape section: a container whose entries are either shared defaults or shape containers
      // that each become a layer in items.
      case 58:
        expectTag((byte)2, null);
        for (short n = readShort(); n > 0; --n) {
          switch (readByte()) {
          case 57:
          case 65:
          case 67:
            skipValue();
            break;
          // readShape copies defaultStyle.title and label when it starts, so tags 60 and 69 only
          // affect shapes that come after them.
          case 59: {
            expectTag((byte)2, null);
            SymbolLayer marker = new MapImageRequest(overlayId, source);
            marker.setAnchorV(32);
            SymbolLayer.setIconBase(App.getSymbolsUrl());
            marker.setImageBase(folderPath);
            readShape(marker, "Marker");
            items.add(marker);
            break;
          }
          case 60:
            defaultStyle.title = readString();
            break;
          case 69:
            defaultStyle.label = readString();
            break;
          case 71: {
            expectTag((byte)2, null);
            PathOverlay line = new PathOverlay(overlayId, source);
            readShape(line, "MarkerLine");
            items.add(line);
            break;
          }
          case 72: {
            expectTag((byte)2, null);
            ShapeLayer polygon = new ShapeLayer(overlayId, source);
            readShape(polygon, "MarkerPolygon");
            items.add(polygon);
            break;
          }
          default:
            STTraceLog.warn("Unknown tag");
            skipValue();
            break;
          }
        }

        // With no shape entries, a single marker is still built from the defaults, so items is
        // never empty after this section.
        if (items.size == 0) {
          //create default marker
          SymbolLayer marker = new MapImageRequest(App.getGeoDataUrl() + "/" + "Overlay_1", source);
          marker.setName("Marker");
          marker.setAnchorV(32);
          SymbolLayer.setIconBase(App.getSymbolsUrl());
          marker.setImageBase(folderPath);
          applyStyle(marker, defaultStyle.title, defaultStyle.label, "Marker");
          marker.setImageKey("symbol");
          marker.setValue("category");
          items.add(marker);
        }
        
        // Each built layer is detached from the display handler, last first; the same objects stay
        // in items for the caller.
        for (int j = items.size - 1; j >= 0; --j) {
          App.getInstance().getScreenState().display.getHandler().removeItem((Component)items.items[j]);
        }
        
        status = true;
        break;

      default:
        // Any other top-level tag is layout content; readTag reports false without consuming the
        // value, so it is skipped here.
        if (!readTag(tag)) {
          STTraceLog.warn("Unknown tag");
          skipValue();
        }
        break;
      }
    }
    return status;
  }
  
  /**
   * Add literal text to the layout.
   */
  private void addLiteral(String text) {
    this.layout.addItem(new TextBlock(text, this.style));
  }

  /**
   * Handles the attributes common to every field and returns false, with the value still unread,
   * for any other token so the caller can try its own tags.
   */
  private boolean readAttribute(byte token, Field field) throws IOException {
    boolean status = true;
    switch (token) {
    case 36:
      field.setName(readString());
      break;

    case 37:
      field.setValue(readString());
      break;

    case 38:
      field.script = readString();
      break;

    case 39:
      field.setMenuWidth((short)readNumber());
      break;

    case 51:
      field.setHidden(readNumber() != 0);
      break;

    // Option container: each occurrence adds one option, and parts that are absent reach addItem
    // as null.
    case 55:
      expectTag((byte)2, null);
      String value = null;
      String caption = null;
      String script = null;
      for (int n = readShort(); n > 0; --n) {
        token = readByte();
        if (token == 43) {
          caption = readString();
        } else if (token == 36) {
          value = readString();
        } else if (token == 38) {
          script = readString();
        } else {
          STTraceLog.warn("Unknown tag");
          skipValue();
        }
      }
      field.addItem(value, caption, script);
      break;

    default: {
      status = false;
      break;
    }
    }
    return status;
  }
  
  /**
   * Read the attributes of a field and add it to the layout, or to the
   * feature list for action fields.
   */
  private void readFeature(Field item) throws IOException {
    // The item's class decides which extra tokens are accepted besides the common attributes.
    boolean isLink = (item instanceof LinkTextItem);
    boolean isCheckBox = (item instanceof CheckBox);
    for (int n = readShort(); n > 0; --n) {
      final byte token = readByte();
      if (!readAttribute(token, item)) {
        // Token 43 is the checkbox key or the link text, depending on the class.
        if ((token == 43) && (isLink || isCheckBox)) {
          if (isCheckBox) {
            ((CheckBox)item).key = readString();
          }
          if (isLink) {
            ((LinkTextItem)item).text = readString();
          }
        } else if ((token == 49) && isLink) {
          ((LinkTextItem)item).linkMode = readNumber() != 0;
        } else {
          STTraceLog.warn("Unknown tag");
          skipValue();
        }
      }
    }

    // Measured only after every attribute is applied, so the size reflects the final name, value
    // and text.
    item.measure(this.style);
    if (item instanceof ActionField) {
      this.features.add(item);
    } else {
      this.layout.addItem(item);
    }
  }
  
  /**
   * Reads an image item; it is measured and added to the layout before loading starts, from the
   * path resolved against the overlay folder.
   */
  private void readPlacemark() throws IOException {
    expectTag((byte)2, null);
    String path = "";
    ImageItem image = new ImageItem(version, layout, style);
    for (int n = readShort(); n > 0; --n) {
      final byte token = readByte();
      if (!readAttribute(token, image)) {
        switch (token) {
        case 40: {
          image.setWidth((short)readNumber());
          break;
        }
        case 41: {
          path = readString();
          break;
        }
        default: {
          STTraceLog.warn("Unknown tag");
          skipValue();
          break;
        }
        }
      }
    }
    image.measure(style);
    layout.addItem(image);
    image.loadImage(resolvePath(path));
  }
  
  /**
   * Paths holding "://" or starting with "i:" are kept; others become relative to folderPath, for
   * example "pin.png" with folderPath "maps" gives "maps/pin.png", and with an empty folderPath
   * gives "/pin.png".
   */
  private String resolvePath(String path) {
    if ((path.indexOf("://") == -1) && !path.startsWith("i:")) {
      path = folderPath + '/' + path;
    }
    return path;
  }
  
  /**
   * Reads the count and entries of a container whose type byte the caller has already consumed.
   */
  private void readSection() throws IOException {
    for (int n = readShort(); n > 0; --n) {
      if (!readTag(readByte())) {
        STTraceLog.warn("Unknown tag");
        skipValue();
      }
    }
  }
  
  /**
   * Returns false, without reading a value, for tags that are not layout content, so callers
   * decide how to skip them.
   */
  private boolean readTag(byte token) throws IOException {
    boolean status =true;
    
    switch (token) {
    case 30: {
      addLiteral(readString());
      break;
    }
    case 31: {
      // A row break carries an empty value (type 8), which must still be consumed.
      layout.endRow();
      expectTag((byte)8, null);
      break;
    }
    case 32: {
      expectTag((byte)2, null);
      // Saves the style stack depth so every push made inside this block is undone by truncate
      // below.
      int depth = style.getDepth();
      String fontScript = "";
      for (int n = readShort(); n > 0; --n) {
        byte t;
        // Tag 50 is collected and handled after the loop, once the whole block has been read.
        if ((t = readByte()) == 50) {
          fontScript = readString();
          continue;
        }
        boolean styleUpdated = true;
        switch (t) {
        case 10: {
          style.push((short)10, new Integer(readNumber()));
          break;
        }
        case 12: {
          style.push((short)12, new Short((short)readNumber()));
          break;
        }
        case 13: {
          style.push((short)13, new Short((short)readNumber()));
          break;
        }
        case 14: {
          style.push((short)14, readString());
          break;
        }
        case 15: {
          style.push((short)15, new Short((short)readNumber()));
          break;
        }
        case 16: {
          style.push((short)16, new Short((short)readNumber()));
          break;
        }
        case 34: {
          style.applyClass(readString());
          break;
        }
        default: {
          styleUpdated = false;
        }
        }
        // Tags that are not style settings are nested content, read recursively under the styles
        // pushed so far.
        if (!styleUpdated && !readTag(t)) {
          STTraceLog.warn("Unknown tag");
          skipValue();
        }
      }
      // An empty font script means nothing is saved.
      if (fontScript.length() > 0) {
        style.save(fontScript, depth);
      }
      style.truncate(depth);
      break;
    }
    case 33: {
      readPlacemark();
      break;
    }
    case 35: {
      expectTag((byte)2, null); //input field container
      InputField field = new InputField(style, compact);
      readFeature(field);
      break;
    }
    case 42: {
      expectTag((byte)2, null);
      readFeature(new CheckBox(style));
      break;
    }
    case 47: {
      expectTag((byte)2, null); //link field container
      LinkTextItem link = new LinkTextItem(style);
      readFeature(link);
      break;
    }
    case 48: {
      addLiteral(" ");
      expectTag((byte)8, null);
      break;
    }
    case 54: {
      expectTag((byte)2, null); //table container
      // pendingRow is -1 outside a table, so a table inside a table fails here.
      if (layout.pendingRow != -1) {
        throw sneakyThrow(new Exception("Nested tables not allowed"));
      }
      // A non-empty current row is closed first, so the table starts on a fresh row.
      if ((layout.rowCount > 0) && (layout.getRowSize(layout.rowCount - 1) > 0)) {
        layout.endRow();
      }
      // Marks the last row before the table's content; layout.layout below uses the table's rows.
      layout.pendingRow = (short)(layout.rowCount - 1);
      int depth = style.getDepth();
      // Style values 15 and 16 are forced to zero for the table content and restored by the
      // truncate.
      style.push((short)15, new Short((short)0));
      style.push((short)16, new Short((short)0));
      readSection();
      style.truncate(depth);
      layout.layout((short)(style.getAlignX()));
      break;
    }
    case 64: {
      expectTag((byte)2, null);
      readFeature(new ActionField(style));
      break;
    }
    // Section whose content is followed by a row break.
    case 75:
    expectTag((byte)2, null);
    readSection();
    layout.endRow();
    break;
    case 76: {
      expectTag((byte)2, null); //row content container
      readSection();
      // A Widget.EMPTY item follows each row-content section.
      layout.addItem(Widget.EMPTY);
      break;
    }
    default: {
      status = false;
    }
    }
    return status;
  }
  
  /**
   * Set the layer's data set and style from the given paths.
   */
  private void applyStyle(MapLayer layer, String caption, String iconUrl, String category) {
    String title = null;
    
    // With an icon, the caption resolved against the folder becomes the title and the data set
    // name turns into the "i:" icon path, which resolvePath leaves unchanged.
    if (iconUrl != null) {
      title = resolvePath(caption);
      caption = "i:" + iconUrl;
    }

    String resolved = Scroller.sanitizeName(resolvePath(caption));
    // Key choice: with a title, the hash of defaultStyle joined to the title; without one, an "i:"
    // name is prefixed with that hash, and a plain file name is used alone.
    layer.setDataset(resolved, (title == null) ?
      (caption.startsWith("i:") ?
        (defaultStyle.hashCode() + resolved) :
        resolved) : (defaultStyle.hashCode() + title));

    layer.setFilter(layer.getData().findStyle(category));
    layer.disable2();
    
    this.defaultStyle.attach(layer, title);
  }

  /**
   * Applies the triples collected by readShape; each first slot must be a numeric string, since
   * Integer.parseInt rejects null or text with NumberFormatException.
   */
  private static void applyMarkerOptions(MapLayer layer, ObjectList entries) {
    if (layer instanceof SymbolLayer) {
      String keyColumn = "symbol";
      SymbolLayer marker = (SymbolLayer)layer;
      // Key column "symbol" is used when the Marker style accepts it; an IllegalArgumentException
      // falls back to "category".
      try {
        marker.getData().find("Marker").setKeyColumn(keyColumn);
      } catch (IllegalArgumentException e) {
        keyColumn = "category";
      }
      marker.setImageKey(keyColumn);
      marker.setValue("category");
      for (int n = 0; n < entries.size; n += 3) {
        marker.setSymbolImage(Integer.parseInt((String)entries.items[n]), (String)entries.items[n + 1]);
      }
    } else if (layer instanceof PathOverlay) {
      PathOverlay path = (PathOverlay)layer;
      path.setText("category");
      for (int n = 0; n < entries.size; n += 3) {
        // Slots left null by the stream take the line's own style and color.
        int lineStyle = entries.items[n + 2] == null ? path.style : ((Integer)entries.items[n + 2]).intValue();
        int lineColor = entries.items[n + 1] == null ? path.color : ((Integer)entries.items[n + 1]).intValue();
        path.setSegment(Integer.parseInt((String)entries.items[n]), lineStyle, lineColor);
      }
    } else if (layer instanceof ShapeLayer) {
      ShapeLayer area = (ShapeLayer)layer;
      area.setColorFor("category");
      for (int n = 0; n < entries.size; n += 3) {
        // Only an Integer color is used; a string from tag 68 or an empty slot falls back to the
        // area color.
        int areaColor = (entries.items[n + 1] instanceof Integer) ? ((Integer)entries.items[n + 1]).intValue() : area.color;
        area.pickOne(Integer.parseInt((String)entries.items[n]), areaColor);
      }
    }
  }
  
  /**
   * Reads one shape's attributes into the layer, then applies style and per-category options, in
   * that order, because applyStyle sets the data set before applyMarkerOptions reads
   * layer.getData().
   */
  private void readShape(MapLayer layer, String category) throws IOException {
    ObjectList entries = new ObjectList();
    layer.setName(category);
    // Starts from the shared defaults, which tags 60 and 69 can override for this shape only.
    String[] titles = { defaultStyle.title, defaultStyle.label };
    for (int n = readShort(); n > 0; --n) {
      final byte attr = readByte();
      if (attr == 50) {
        layer.name = readString();
      } else if (attr == 61) {
        layer.priority = readNumber();
      } else if (attr == 62) {
        layer.maxWidth = readNumber();
      } else if (attr == 63) {
        layer.visible = (readNumber() != 0);
      } else if ((attr == 66) || (attr == 73) || (attr == 74)) {
        // Each entry container appends three null slots: key (tag 36), color or image (tag 10 or
        // 68) and line style (tag 39); a later tag 10 or 68 overwrites the middle slot.
        expectTag((byte)2, null);
        //entries are stored as triples of consecutive slots
        int offset = entries.size;
        entries.resize(entries.size + 3, false);
        for (int i = readShort(); i > 0; --i) {
          switch (readByte()) {
          case 10: {
            entries.items[offset + 1] = new Integer(readNumber());
            break;
          }
          case 36: {
            entries.items[offset] = readString();
            break;
          }
          case 39: {
            entries.items[offset + 2] = new Integer(readNumber());
            break;
          }
          case 68: {
            entries.items[offset + 1] = readString();
            break;
          }
          default: {
            STTraceLog.warn("Unknown tag");
            skipValue();
            break;
          }
          }
        }
      } else if (attr == 70) {
        layer.focusable = (readNumber() != 0);
      } else if (attr == 60) {
        titles[0] = readString();
      } else if (attr == 69) {
        titles[1] = readString();
      } else if (layer instanceof SymbolLayer) {
        SymbolLayer marker = (SymbolLayer)layer;
        if (attr == 68) {
          marker.setDefaultImage(readString());
        } else if (attr == 15) {
          // Both indexes are range-checked by readIndex before indexing the tables.
          marker.setIconBase(TextStyle.ALIGNMENT_FLAGS[readIndex(TextStyle.ALIGNMENT_FLAGS.length)]);
        } else if (attr == 16) {
          marker.setImageBase(TextStyle.ALIGNMENT_MASKS[readIndex(TextStyle.ALIGNMENT_MASKS.length)]);
        } else {
          STTraceLog.warn("Unknown tag");
          skipValue();
        }
      } else if (layer instanceof PathOverlay) {
        PathOverlay path = (PathOverlay)layer;
        if (attr == 10) {
          path.color = readNumber();
        } else if (attr == 39) {
          path.style = readNumber();
        } else {
          STTraceLog.warn("Unknown tag");
          skipValue();
        }
      } else if (layer instanceof ShapeLayer) {
        ShapeLayer area = (ShapeLayer)layer;
        if (attr == 10) {
          area.color = readNumber();
        } else {
          STTraceLog.warn("Unknown tag");
          skipValue();
        }
      }
    }
    applyStyle(layer, titles[0], titles[1], category);

    applyMarkerOptions(layer, entries);
  }
  
  //Binary I/O
  
  private byte readByte() throws IOException {
    int result;
    // A negative read() result is end of stream, which becomes EOFException.
    if ((result = input.read()) < 0) {
      throw new EOFException();
    }
    ++this.bytesRead;
    return (byte)result;
  }
  
  private void expectTag(byte tag, String err) throws IOException {
    byte actualTag = readByte();
    // The message is built before the check, so it reports the offset of the tag byte just read; a
    // non-null err replaces it.
    String msg = "Unexpected tag at position " + this.bytesRead + ". Expected " + tag + ", got " + actualTag;
    if (actualTag != tag) {
      throw sneakyThrow(new Exception((err != null) ? err : msg));
    }
  }
  
  /**
   * The length is an unsigned 16-bit value, 0 to 65535; the loop repeats read() because one call
   * may return fewer bytes than asked.
   */
  private String readUtf8() throws IOException {
    int cb = ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);

    byte[] utf8 = new byte[cb];
    for (int offset = 0; offset != cb;) {
      int count = input.read(utf8, offset, cb - offset);
      if (count < 0) {
        throw new EOFException();
      }
      offset += count;
      this.bytesRead += count;
    }
    return new String(utf8, "UTF-8");
  }

  /**
   * Accepts 0 to length - 1; for a table of 4 entries, 4 throws.
   */
  private int readIndex(int length) throws IOException {
    int index = readNumber();
    if ((index < 0) || (index >= length)) {
      throw sneakyThrow(new Exception("Index out of range at position " + this.bytesRead));
    }
    return index;
  }

  /**
   * Strings must carry type byte 6; anything else fails with the given message.
   */
  private String readString() throws IOException {
    expectTag((byte)6, "Value is not a string!");

    return readUtf8();
  }
  
  /**
   * Signed big-endian: the first byte is sign-extended, so 0xFF 0xFE gives -2 and 0x00 0xFF gives
   * 255.
   */
  private short readShort() throws IOException {
    return (short) ((readByte() << 8) | (readByte() & 0xFF));
  }
  
  /**
   * Signed big-endian 32-bit: 0xFF 0xFF 0xFF 0xFE gives -2.
   */
  private int readInt() throws IOException {
    int value = readByte();
    value = (value << 8) | (readByte() & 0xFF);
    value = (value << 8) | (readByte() & 0xFF);
    return (value << 8) | (readByte() & 0xFF);
  }
  
  /**
   * The type byte picks the width; all three forms are signed, so type 3 covers only -128 to 127.
   */
  private int readNumber() throws IOException {
    switch (readByte()) {
    case 3:
      return readByte();
    case 4:
      return readShort();
    case 5:
      return readInt();
    default:
      throw sneakyThrow(new Exception("Not a number!"));
    }
  }
  
  /**
   * Consumes one value of any type, recursing through containers, whose entries each hold a tag
   * byte and a nested value.
   */
  private void skipValue() throws IOException {
    switch (readByte()) {
    case 2:
      for (int n = readShort(); n > 0; --n) {
        readByte(); //tag
        skipValue();
      }
      break;
    case 3:
      readByte();
      break;
    case 4:
      readShort();
      break;
    case 5:
      readInt();
      break;
    case 6:
      readUtf8();
      break;
    // Type 8 carries no payload.
    case 8:
      break;
    default:
      throw sneakyThrow(new Exception("Unknown tag"));
    }
  }

  /**
   * Throws the given Throwable unchecked, so checked exceptions need no throws clause; it never
   * returns, and the RuntimeException return type lets callers write "throw sneakyThrow(...)" so
   * the compiler sees the flow end.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
