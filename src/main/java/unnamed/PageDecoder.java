/*
 * Decodes a tagged binary page description from the given stream into a laid-out page. The result
 * is a LineLayout of text and form elements, a list of shape layers, page-level properties, and
 * map layers registered with the current MapLayer. Each record is a short field count followed by
 * fields; each field is a tag byte and its value, and nested records are introduced by expectTag
 * 2. The constructor does all parsing, then reports the table and layers through a "page build
 * event". readTag is the shared dispatcher for content tags and recurses through parseChildren and
 * style blocks. Any tag no branch handles is logged and passed over with skipValue.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PageDecoder extends ElementTable {

   /**
    * Shared by every node and by the table; style blocks push onto it and truncate back to their
    * starting depth, so content parsed in between picks up those properties.
    */
   private final StyleStack styles;
   /**
    * Active paragraph, to which content is added.
    */
   public final LineLayout table;

   /**
    * Receives RouteOverlay shapes from tag 64; these go here, not into the table.
    */
   public final ObjectList layers;
   public final int pageWidth;
   /**
    * Used to resolve relative hrefs and as the fallback sourcePath for map layers.
    */
   public final String basePath;

   /**
    * Fixed at construction from the geodata URL; used as the source for each parsed map layer.
    */
   private final String overlayPath;

   /**
    * Communication interface to application.
    */
   public final PageEventHandler context;

   private final GeoResources resources;
   public final String title;

   private final TaggedDataReader reader;

   public String label;
   public String tooltip;
   public int zoomLevel;
   /**
    * Stays 0xFFFFFF unless the top-level record carries tag 11.
    */
   public int backgroundColor;

   /**
    * Parsing happens entirely in the constructor, so IOException from the stream surfaces here,
    * and the page build event fires only when parsing finishes without throwing.
    */
   public PageDecoder(final PageEventHandler context, final GeoResources resources, final int viewportWidth, final String resolvedPath, final InputStream layoutData, final String title) throws IOException {
      this.context = context;
      this.title = title;
      this.resources = resources;
      styles = new StyleStack();
      reader = new TaggedDataReader(layoutData);
      pageWidth = viewportWidth;
      backgroundColor = 0xFFFFFF;
      basePath = resolvedPath;
      table = new LineLayout(viewportWidth, styles);
      layers = new ObjectList();
      overlayPath = AppScriptHandler.getGeodataUrl() + '/' + "Overlay_2";

      parseRecords();

      // Handed to the event in a fixed order: table first, then layers.
      final Object[] map = {table, layers};
      this.context.event("page build event", null, null, map);
   }

   /**
    * Reads the top-level record. Page properties and the map section (tag 58) are handled here;
    * everything else goes to readTag.
    */
   private void parseRecords() throws IOException {
      final short fieldCount = reader.readShort();
      for (int i = 0; i < fieldCount; ++ i) {
         final byte tag = reader.readByte();

         switch (tag) {
            case 44:
               label = reader.readString();
               break;
            case 45:
               tooltip = reader.readString();
               break;
            case 46:
               zoomLevel = reader.readNumber();
               break;
            case 11:
               backgroundColor = reader.readNumber();
               break;
            case 58: {
               reader.expectTag((byte) 2, null);
               // builds map layers from the nested geometry definitions

               final MapLayer layer = context.getMode();
               // The current mode layer is disposed before the map section is read, and then
               // filled again by addPlacedElement.
               layer.dispose();

               ObjectList elements = new ObjectList();

               final short elementCount = reader.readShort();
               for (int j = 0; j < elementCount; ++ j) {
                  final byte element = reader.readByte();

                  switch (element) {
                     case 57:
                     case 65:
                     case 67:
                        // ignored
                        reader.skipValue();
                        break;

                     case 59: {
                        reader.expectTag((byte) 2, null);
                        // parse the geometry details

                        final String parent = MapLayerController.parentPath(basePath);

                        // ServerImageSource is assignable to SymbolLayer2, so the cast on the next
                        // lines back to ServerImageSource always holds.
                        final SymbolLayer2 symbolLayer = new ServerImageSource(overlayPath, resources);
                        symbolLayer.setVAlign(32);
                        SymbolLayer2.setIconBasePath(AppScriptHandler.getSymbolsUrl());
                        symbolLayer.setBasePath(parent);

                        final ServerImageSource cluster = (ServerImageSource)symbolLayer;
                        // readGeometry must run first: it registers the dataset through
                        // addPlacedElement, which applyLayers then queries, and it also returns
                        // the class triplets.
                        applyLayers(cluster, readGeometry(cluster, "Marker"));
                        elements.add(cluster);
                        break;
                     }

                     case 71: {
                        reader.expectTag((byte) 2, null);
                        // parse the geometry details
                        final LineStyleLayer lineLayer = new LineStyleLayer(overlayPath, resources);
                        applyLayers(lineLayer, readGeometry(lineLayer, "MarkerLine"));
                        elements.add(lineLayer);
                        break;
                     }

                     case 72: {
                        reader.expectTag((byte) 2, null);
                        // parse the geometry details
                        final ColorStyle polygonStyleLayer = new ColorStyle(overlayPath, resources);
                        applyLayers(polygonStyleLayer, readGeometry(polygonStyleLayer, "MarkerPolygon"));
                        elements.add(polygonStyleLayer);
                        break;
                     }

                     case 60:
                        // Title and subtitle are read by readGeometry as its default names, so
                        // they only affect geometry elements that come after them in the stream.
                        layer.setTitle3(reader.readString());
                        break;
                     case 69:
                        layer.setSubtitle(reader.readString());
                        break;

                     default:
                        DebugCanvas.logWarning("Unknown tag: " + element);
                        reader.skipValue();
                  }
               }

               // With no geometry element, one marker layer is built. addPlacedElement gets the
               // title as its geometry value and the subtitle as its image name.
               if (elements.size == 0) {
                  // create a default marker layer if no geometry elements were found
                  final SymbolLayer2 symbolLayer = new ServerImageSource(AppScriptHandler.getGeodataUrl() + '/' + "Overlay_2", resources);
                  symbolLayer.setClassName("Marker");
                  symbolLayer.setVAlign(32);
                  SymbolLayer2.setIconBasePath(AppScriptHandler.getSymbolsUrl());
                  symbolLayer.setBasePath(MapLayerController.parentPath(basePath));
                  addPlacedElement(symbolLayer, layer.getTitle(), layer.getSubtitle(), "Marker");
                  symbolLayer.setImageAttribute("symbol");
                  symbolLayer.setSymbolAttribute("category");
                  elements.add(symbolLayer);
               }

               // report the layers in reverse order
               for (int j = elements.size - 1; 0 <= j; -- j) {
                  // Layers are reported from the last parsed to the first.
                  context.event("idoc layer found", null, null, elements.elements[j]);
               }
               break;
            }
            default:
               // Content tags are allowed at top level too; only tags readTag also rejects are
               // skipped.
               if (!readTag(tag)) {
                  DebugCanvas.logWarning("Unknown tag: " + tag);
                  reader.skipValue();
               }
         }
      }
   }

   private void addText(final String txt) {
      table.append(new TextBlock(txt, styles));
   }

   /**
    * Returns false without reading anything when the tag is not a shared attribute, so the caller
    * can try its own tags. Tag 51 sets read-only either way, but tag 52 only ever sets hidden to
    * true; a zero leaves it unchanged.
    */
   private boolean readAttribute(final byte tag, final UiNode node) throws IOException {
      boolean done = true;

      switch (tag) {
         case 51:
            node.setReadOnly(reader.readNumber() != 0);
            break;
         case 52:
            if (reader.readNumber() != 0) {
               node.setHidden(true);
            }
            break;
         case 39:
            node.setWidth(reader.readNumber());
            break;
         case 38:
            node.setTitle2(reader.readString());
            break;
         case 37:
            node.setName(reader.readString());
            break;
         case 36:
            node.setValue(reader.readString());
            break;
         case 55:
            // create new item
            // An item is a nested record. Inside it, 43 and 44 both set the name, 36 is the title
            // and 38 the value, unlike the node-level meanings above.
            reader.expectTag((byte) 2, null);

            String name2 = null;
            String value = null;
            String title2 = null;
            String link = null;

            // If both 43 and 44 occur, the later one wins. Missing fields are passed to addChild
            // as null, and the link is resolved against basePath.
            final short elementCount = reader.readShort();
            for (int j = 0; j < elementCount; ++ j) {
               final byte element2 = reader.readByte();
               if (element2 == 43) {
                  name2 = reader.readString();
               } else if (element2  == 44) {
                  name2 = reader.readString();
               } else if (element2  == 36) {
                  title2 = reader.readString();
               } else if (element2  == 38) {
                  value = reader.readString();
               } else if (element2  == 45) {
                  final String href = reader.readString();
                  link = MapLayerController.resolveUrl(basePath, href);
               } else {
                  DebugCanvas.logWarning("Unknown tag: " + element2);
                  reader.skipValue();
               }
            }

            node.addChild(title2, name2, value, link);
            break;
         default:
            done = false;
      }

      return done;
   }

   /**
    * Adds text input, button or checkbox element to current table.
    */
   private void readCommonElement(final UiNode node) throws IOException {
      // Tag 43 is the checkbox value or the button text, and tag 49 is the link flag for buttons
      // only. For a text input both tags count as unknown.
      final boolean addText = node instanceof ButtonPart;
      final boolean isCheckbox = node instanceof CheckBoxPart;
      final short fieldCount = reader.readShort();
      for (int i = 0; i < fieldCount; ++ i) {
         final byte tag = reader.readByte();

         if (!readAttribute(tag, node)) {
            if (tag == 43 && (addText || isCheckbox)) {
               if (isCheckbox) {
                  ((CheckBoxPart)node).value = reader.readString();
               }

               if (addText) {
                  ((ButtonPart)node).text = reader.readString();
               }
            } else if (tag == 49 && addText) {
               ((ButtonPart)node).isLink = reader.readNumber() != 0;
            } else {
               DebugCanvas.logWarning("Unknown tag: " + tag);
               reader.skipValue();
            }
         }
      }

      // initialize the node
      if (!node.isEmpty()) {
         // Fields named "email" or "phoneno" (any case) are prefilled from Session, and only when
         // isEmpty returns false.
         if (node.getName().equalsIgnoreCase("email")) {
            node.setValue(Session.getEmail());
         }

         if (node.getName().equalsIgnoreCase("phoneno")) {
            node.setValue(Session.getPhoneNo());
         }

      }

      // onInit runs before append, so the node is initialised before it is placed in the layout.
      node.onInit(styles);
      table.append(node);
   }

   /**
    * Element for user to modify feature character data attributes.
    */
   private void readFeatureElement(final EditableFieldItem node) throws IOException {
      // Like readCommonElement, but with feature-specific tags: 44 label, 45 icon href resolved
      // against basePath, 43 hint. Tag 49 is consumed only to keep the stream aligned.
      final short fieldCount = reader.readShort();
      for (int i = 0; i < fieldCount; ++ i) {
         final byte tag = reader.readByte();

         if (!readAttribute(tag, node)) {
            if (tag == 44) {
               node.setLabel(reader.readString());
            } else if (tag == 45) {
               final String href = reader.readString();
               node.setIconPath(MapLayerController.resolveUrl(basePath, href));
            } else if (tag == 49) {
               // value is read but not used
               reader.readNumber();
            } else if (tag == 43) {
               node.setHint(reader.readString());
            } else {
               DebugCanvas.logWarning("Unknown tag: " + tag);
               reader.skipValue();
            }
         }
      }

      // initialize the node
      if (!node.isEmpty()) {
         if (node.getName().equalsIgnoreCase("email")) {
            node.setValue(Session.getEmail());
         }

         if (node.getName().equalsIgnoreCase("phoneno")) {
            node.setValue(Session.getPhoneNo());
         }
      }

      node.onInit(styles);
      table.append(node);

      // each feature record takes entire line on its own
      table.endLine();
   }

   /**
    * Parses image element parameters and adds image to current table.
    */
   private void parseLabel() throws IOException {
      reader.expectTag((byte) 2, null);

      final ImageItem node = new ImageItem(context, pageWidth, table, styles, false);

      // Stays empty when tag 41 is absent, so the source then resolves an empty href against
      // basePath.
      String url = "";

      final short fieldCount = reader.readShort();
      for (int i = 0; i < fieldCount; ++ i) {
         final byte tag = reader.readByte();

         if (!readAttribute(tag, node)) {
            if (tag == 41) {
               url = reader.readString();
            } else if (tag == 40) {
               node.setHeight(reader.readNumber());
            } else {
               DebugCanvas.logWarning("Unknown tag: " + tag);
               reader.skipValue();
            }
         }
      }

      // complete initialization
      node.onInit(styles);
      table.append(node);

      // The source is set after onInit and after the node joins the table.
      node.setSource(MapLayerController.resolveUrl(basePath, url));
   }

   /**
    * Parses shape definition, adds it to the layers.
    */
   private void parseShape() throws IOException {
      reader.expectTag((byte) 2, null);

      // Only the shared attributes apply; the node goes to layers instead of the table.
      final UiNode node = new RouteOverlay(context, styles);

      final short fieldCount = reader.readShort();
      for (int i = 0; i < fieldCount; ++ i) {
         final byte tag = reader.readByte();

         if (!readAttribute(tag, node)) {
            DebugCanvas.logWarning("Unknown tag: " + tag);
            reader.skipValue();
         }
      }

      // initialize the node
      node.onInit(styles);
      layers.add(node);
   }

   /**
    * Adds block contents to current paragraph.
    */
   private void parseChildren() throws IOException {
      // Reads one nested record and feeds each tag to readTag, which may recurse back here for
      // nested blocks.
      final short fieldCount = reader.readShort();
      for (int i = 0; i < fieldCount; ++ i) {
         final byte tag = reader.readByte();
         if (!readTag(tag)) {
            DebugCanvas.logWarning("Unknown tag: " + tag);
            reader.skipValue();
         }
      }
   }

   /**
    * Content of a plain block, after which the current line is always closed.
    */
   private void parseBlock() throws IOException {
      reader.expectTag((byte) 2, null);

      // process nested tree
      parseChildren();

      // each block is on its own line
      table.endLine();
   }

   /**
    * Unlike parseBlock, the line stays open and ScreenItem.EMPTY is appended after the content.
    */
   private void parseStyledBlock() throws IOException {
      reader.expectTag((byte) 2, null);

      // process nested tree
      parseChildren();

      table.append(ScreenItem.EMPTY);
   }

   /**
    * Parses scale bar definition, adds element to current table.
    */
   private void readScaleBar(final FontLabel node) throws IOException {
      // Accepts only tag 44 as the text; shared attributes are not read here.
      final short fieldCount = reader.readShort();
      for (int i = 0; i < fieldCount; ++ i) {
         final byte tag = reader.readByte();

         if (tag == 44) {
            node.text = reader.readString();
         } else {
            DebugCanvas.logWarning("Unknown tag: " + tag);
            reader.skipValue();
         }
      }

      // add as line item
      table.append(node);
      // The scale bar always ends its line.
      table.endLine();
   }

   /**
    * @return true if tag recognized
    */
   private boolean readTag(final byte tag) throws IOException {
      switch (tag) {
         case 42:
            reader.expectTag((byte) 2, null);
            readCommonElement(new CheckBoxPart(context, styles));
            return true;
         case 47:
            reader.expectTag((byte) 2, null);
            readCommonElement(new ButtonPart(context, styles));
            return true;
         case 79:
            reader.expectTag((byte) 2, null);
            readScaleBar(new FontLabel(styles, pageWidth));
            return true;
         case 35:
            reader.expectTag((byte) 2, null);
            readCommonElement(new TextInputItem(context, styles, Session.getSavedValue()));
           return true;
         case 78:
            reader.expectTag((byte) 2, null);
            readFeatureElement(new EditableFieldItem(context, styles));
            return true;
         case 32: {
            reader.expectTag((byte) 2, null);
            // Depth at block start; the final truncate restores it, so the properties pushed here
            // apply only to content inside this block.
            final int styleCount = styles.depth();
            String styleName = "";

            final short fieldCount = reader.readShort();
            for (int i = 0; i < fieldCount; ++ i) {
               final byte tag2 = reader.readByte();

               boolean success = true;

               switch (tag2) {
                  case 50:
                     styleName = reader.readString();
                     // Jumps to the next field; the name is only used after the loop.
                     continue;
                  case 34:
                     // Tag 34 brings back a style saved earlier under the given name.
                     styles.restore(reader.readString());
                     break;
                  case 10:
                     styles.push(10, new Integer(reader.readNumber()));
                     break;
                  case 12:
                     styles.push(12, new Integer(reader.readNumber()));
                     break;
                  case 13:
                     styles.push(13, new Integer(reader.readNumber()));
                     break;
                  case 14:
                     styles.push(14, reader.readString());
                     break;
                  case 15:
                     styles.push(15, new Integer(reader.readNumber()));
                     break;
                  case 16:
                     styles.push(16, new Integer(reader.readNumber()));
                     break;
                  default:
                     success = false;
               }

               // A tag that is not a style property is tried as content, so styled text can sit in
               // the same record as its style.
               if (!success && !readTag(tag2)) {
                  DebugCanvas.logWarning("Unknown tag: " + tag2);
                  reader.skipValue();
               }
            }

            if (styleName.length() > 0) {
               // A named block passes its name and the starting depth to saveFrom, for later use
               // by tag 34.
               styles.saveFrom(styleName, styleCount);
            }

            // remove properties stored on the stack during this block
            styles.truncate(styleCount);
            return true;
         }
         case 33:
            parseLabel();
            return true;
         case 54: {
            reader.expectTag((byte) 2, null);
            // rebuildFrom is -1 when no table is open. A table inside a table is rejected.
            if (table.rebuildFrom != -1) {
               throw new IllegalStateException("Nested tables not allowed");
            }

            // A new line is forced only when the last line already holds content, so no empty line
            // is added.
            if (0 < table.lineCount && table.lineWidth(table.lineCount - 1) > 0) {
               // ensure table always starts on new line
               table.endLine();
            }

            // remember the line after which the table starts
            table.rebuildFrom = table.lineCount - 1;

            final int styleCount = styles.depth();
            // Tags 15 and 16 are the values readGeometry looks up in HORIZONTAL_ALIGNS and
            // VERTICAL_ALIGNS; table content starts from index 0 of both.
            styles.push(15, new Integer(0));
            styles.push(16, new Integer(0));
            parseChildren();

            // The truncate comes first, so justifyLines gets the horizontal align of the enclosing
            // style rather than the reset one.
            styles.truncate(styleCount);
            table.justifyLines(styles.getHorizontalAlign());

            return true;
         }
         case 31:
            // break line
            table.endLine();
            // The break field is followed by a tag-8 marker, which must be consumed here.
            reader.expectTag((byte) 8, null);
            return true;
         case 48:
            // add linefeed
            addText(" ");
            reader.expectTag((byte) 8, null);
            return true;
         case 75:
            parseBlock();
            return true;
         case 76:
            parseStyledBlock();
            return true;
         case 30:
            // add text segment to current line
            addText(reader.readString());
            return true;
         case 64:
            parseShape();
            return true;

         default:
            // An unknown tag is left unread so the caller can log it and call skipValue.
            return false;
      }
   }


   /**
    * With an image name, geometryValue becomes the image path resolved against basePath, and the
    * geometry becomes "i:" plus the image name. The cache key is then the mode's hashCode plus
    * imagePath. Without one, the key is the safe layer name, prefixed with the mode's hashCode
    * when geometryValue already starts with "i:". For example, geometryValue "a" and imageName "b"
    * give imagePath resolved from "a" and geometry "i:b".
    */
   private void addPlacedElement(final GeoLayerBase geographyBean, final String geometryValue, final String imageName, final String geometryType) {
      try {
         String imagePath = null;

         String geometry = geometryValue;
         if (null != imageName) {
            imagePath = MapLayerController.resolveUrl(basePath, geometry);

            geometry = "i:" + imageName;
         }

         final MapLayer mode = context.getMode();
         final String path = MapLayerController.resolveUrl(basePath, geometry);
         final String layerName = KeyedStreamSource.toSafeName(path);
         String cacheKey = layerName;
         if (null == imagePath) {
            if (geometry.startsWith("i:")) {
               cacheKey = mode.hashCode() + layerName;
            }
         } else {
            cacheKey = mode.hashCode() + imagePath;
         }

         geographyBean.setDataset(layerName, cacheKey);

         // The filter is looked up on the dataset set just above, using geometryType as the name.
         geographyBean.setFilter(geographyBean.getDataset().findFilter(geometryType));

         // New layers start hidden; readGeometry's tag 63 is applied earlier, before this call.
         geographyBean.hide();

         mode.addNamedItem(geographyBean, imagePath);

      } catch (DataFormatException e) {
         // Keeps only the message and drops the original exception.
         throw new RuntimeException(e.getMessage());
      }
   }

   private ObjectList readGeometry(final GeoLayerBase geographyBean, final String symbolName) throws IOException {
      ObjectList classList = new ObjectList();

      geographyBean.setClassName(symbolName);

      final MapLayer layer = context.getMode();
      // Defaults come from the mode's current title and subtitle; tags 60 and 69 override them for
      // this layer only.
      final String[] names = new String[]{layer.getTitle(), layer.getSubtitle()};

      boolean success;
      final short fieldCount = reader.readShort();
      for (int i = 0; i < fieldCount; ++ i) {
         final byte tag = reader.readByte();

         success = true;

         switch (tag) {
            case 50:
               geographyBean.sourcePath = reader.readString();
               break;

            case 66:
            case 73:
            case 74: {
               // each value class takes three slots: key, style value, width
               reader.expectTag((byte) 2, null);

               final int index = classList.size;
               // Reserves three slots per class, null until filled: slot 0 is the key string, slot
               // 1 is a color Integer (tag 10) or an image String (tag 68), slot 2 is the width.
               // If both 10 and 68 occur, the later one overwrites slot 1.
               classList.setSize(classList.size + 3);

               final short nodeExpression = reader.readShort();
               for (int j = 0; j < nodeExpression; ++ j) {
                  final byte node = reader.readByte();

                  switch (node) {
                     case 36: {
                        final String value = reader.readString();
                        classList.elements[index +0] = value;
                        break;
                     }
                     case 10: {
                        final Integer value = new Integer(reader.readNumber());
                        classList.elements[index +1] = value;
                        break;
                     }
                     case 39: {
                        final Integer value = new Integer(reader.readNumber());
                        classList.elements[index +2] = value;
                        break;
                     }
                     case 68: {
                        final String value = reader.readString();
                        classList.elements[index +1] = value;
                        break;
                     }

                     default:
                        DebugCanvas.logWarning("Unknown tag: " + node);
                        reader.skipValue();
                  }
               }
               break;
            }
            case 61:
               geographyBean.minScale = reader.readNumber();
               break;
            case 62:
               geographyBean.maxScale = reader.readNumber();
               break;
            case 63:
               geographyBean.setVisible(reader.readNumber() != 0);
               break;
            case 70:
               geographyBean.pickable = reader.readNumber() != 0;
               break;

            default:
               success = false;
         }

         // Tags the shared switch did not handle are tried as names, then as properties of the
         // concrete layer type; anything left is logged and skipped.
         if (!success) {
            if (tag == 60) {
               names[0] = reader.readString();
            } else if (tag == 69) {
               names[1] = reader.readString();
            } else if (geographyBean instanceof SymbolLayer2) {
               final SymbolLayer2 symbolLayer = (SymbolLayer2)geographyBean;

               boolean success2 = true;

               switch (tag) {
                  case 68:
                     symbolLayer.loadImage(reader.readString());
                     break;
                  case 15:
                     // The number is used as an index into StyleStack's alignment arrays.
                     symbolLayer.setHAlign(StyleStack.HORIZONTAL_ALIGNS[reader.readNumber()]);
                      break;
                  case 16:
                     symbolLayer.setVAlign(StyleStack.VERTICAL_ALIGNS[reader.readNumber()]);
                     break;
                  default:
                     success2 = false;
               }

               if (!success2 ) {
                  DebugCanvas.logWarning("Unknown tag: " + tag);
                  reader.skipValue();
               }
            } else if (geographyBean instanceof LineStyleLayer) {
               final LineStyleLayer lineLayer = (LineStyleLayer)geographyBean;

               boolean success2 = true;

               switch (tag) {
                  case 10:
                     lineLayer.color = reader.readNumber();
                     break;
                  case 39:
                     lineLayer.width = reader.readNumber();
                     break;
                  default:
                     success2 = false;
               }

               if (!success2 ) {
                  DebugCanvas.logWarning("Unknown tag: " + tag);
                  reader.skipValue();
               }
            } else if (geographyBean instanceof ColorStyle) {
               final ColorStyle polygonStyleLayer = (ColorStyle)geographyBean;

               boolean success2 = true;

               switch (tag) {
                  case 10:
                     polygonStyleLayer.color = reader.readNumber();
                     break;

                  default:
                     success2 = false;
               }

               if (!success2) {
                  DebugCanvas.logWarning("Unknown tag: " + tag);
                  reader.skipValue();
               }
            }
         }
      }

      // register the layer with the current map mode
      addPlacedElement(geographyBean, names[0], names[1], symbolName);

      return classList;
   }

   /**
    * Turns the triplets from readGeometry into per-key styling. Every key slot must hold a decimal
    * string, because it goes through Integer.parseInt.
    */
   private void applyLayers(final GeoLayerBase layer, final ObjectList classList) {
      if (layer instanceof SymbolLayer2) {
         final SymbolLayer2 symbolLayer = (SymbolLayer2)layer;

         String imageAttribute = "symbol";
         try {
            // Use "symbol" as the image attribute if the Marker class has that field, otherwise fall
            // back to "category".
            final TypeDescriptor geography = symbolLayer.getDataset().getClassByName("Marker");
            geography.indexOfField(imageAttribute);
         } catch (IllegalArgumentException e) {
            imageAttribute = "category";
         } catch (DataFormatException e) {
            throw new RuntimeException(e.getMessage());
         }

         symbolLayer.setImageAttribute(imageAttribute);
         symbolLayer.setSymbolAttribute("category");

         for (int i = 0; i < classList.size; i += 3) {
            final int key = Integer.parseInt((String)classList.elements[i +0]);
            // Slot 1 is cast to String, so symbol classes must have set it with tag 68.
            symbolLayer.loadImageAt(key, (String)classList.elements[i +1]);
         }
      } else if (layer instanceof LineStyleLayer) {
         final LineStyleLayer lineLayer = (LineStyleLayer)layer;
         lineLayer.setStyle("category");

         for (int i = 0; i < classList.size; i += 3) {
            // Width and color fall back to the layer-wide values when a class omits them. For
            // example, a class with only key "3" and color 5 gets key 3, color 5 and the layer
            // width.
            int width = lineLayer.width;
            if (classList.elements[i +2] != null) {
               width = ((Integer)classList.elements[i +2]).intValue();
            }

            int color = lineLayer.color;
            if (classList.elements[i +1] != null) {
               color = ((Integer)classList.elements[i +1]).intValue();
            }

            lineLayer.colorProperty.put(Integer.parseInt((String)classList.elements[i +0]), color);
            lineLayer.widthProperty.put(Integer.parseInt((String)classList.elements[i +0]), width);
         }
      } else if (layer instanceof ColorStyle) {
         final ColorStyle polygonStyleLayer = (ColorStyle)layer;
         polygonStyleLayer.setKey("category");

         for (int i = 0; i < classList.size; i += 3) {
            final int key = Integer.parseInt((String)classList.elements[i +0]);
            // Slot 1 is cast to Integer without a null check, so every polygon class needs a
            // tag-10 color.
            final int color = ((Integer)classList.elements[i +1]).intValue();
            polygonStyleLayer.colorMap.put(key, color);
         }
      }

      // fall back to the page path when no source is given
      if (null == layer.sourcePath || layer.sourcePath.trim().equals("")) {
         layer.sourcePath = basePath;
      }
   }
}
