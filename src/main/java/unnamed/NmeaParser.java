package unnamed;

/**
 * Parser class for generating standard GPS info fields
 */
public final class NmeaParser {

    /**
     * The current latitude
     */
    public int latitude;

    /**
     * The current longitude
     */
    public int longitude;

    /**
     * The current course
     */
    public int course;

    /**
     * The current altitude
     */
    public int altitude;

    /**
     * Route the parser has been connected to. Might be null if parser has been constructed another way.
     */
    Route sink;

    /**
     * The index of the first quality information field.
     */
    int fixIndex;

    /**
     * The index of the first satellite information field.
     */
    int satIndex;

    /**
     * The index of the first HDOP precision estimation field.
     */
    int hdopIndex;


    /**
     * Creates a new GPS coordinate parser.
     *
     * @param sink the recording route
     */
    public NmeaParser(Route sink) {
        // store pointer to the reciever
        this.sink = sink;

        // clear all sentence indices
        fixIndex = -1;
        // -1 marks an index as unknown; the no-argument constructor leaves all three at 0.
        satIndex = -1;
        hdopIndex = -1;
    }

    /**
     * Creates a new generic parser.
     */
    public NmeaParser() {
        // nothing to do
    }

    /**
     * Process a sentence for getting information out of its arguments. The method is for both filling coordinates as
     * well as checking the validity of the current NMEA0183 setting.
     *
     * @param sentence the sentence string
     * @return true if the sentence could be received and understood
     */
    public static boolean parseSentence(String sentence) {
        // try parsing if it is $GPRMC
        if (sentence.startsWith("$GPRMC")) {
            // A sentence with too few fields raises IndexOutOfBoundsException, caught below, so it
            // is dropped without a fix update.
            try {
                // fragment the line into its comma delimited fields
                String fields[] = StringUtil.split(sentence, ',');

                // distil information out of the NMEA fragments
                String validityInfo = fields[2];
                // In RMC, field 2 is the status (A = valid), 3/4 latitude and hemisphere, 5/6
                // longitude and hemisphere, 7 speed in knots, 8 course.
                String latitudeDegree = fields[3];
                String latitudeSwitch = fields[4];
                String longitudeDegree = fields[5];
                String longitudeSwitch = fields[6];
                String speedMiles = fields[7];
                String courseText = fields[8];

                // declare all fields we want to parse or want to give default values
                double latitudeDouble = 0;
                double longitudeDouble = 0;
                double courseDouble = 0;
                // -2 marks an empty speed field and -1 an unreadable one.
                double speedDouble = -2;

                // if we have none empty values we try to parse the coordinates
                if (longitudeDegree.length() > 0 && latitudeDegree.length() > 0) {
                    // analyse the longitude
                    longitudeDouble = parseCoordinate(longitudeDegree, true);
                    // Anything other than "E", including an empty field, gives a negative (west)
                    // value.
                    if (!longitudeSwitch.equals("E")) longitudeDouble = -longitudeDouble;

                    // analyse the latitude
                    latitudeDouble = parseCoordinate(latitudeDegree, false);
                    if (!latitudeSwitch.equals("N")) latitudeDouble = -latitudeDouble;
                }

                // we now have a course?
                if (courseText.length() > 0) {
                    try {
                        courseDouble = Double.parseDouble(courseText);
                    } catch (Exception exc) {
                        // An unparsable course is reported as 180.
                        courseDouble = 180;
                    }
                }

                // we have a speed
                if (speedMiles.length() > 0) {
                    // Truncated to whole km/h: 10 knots gives 18.52, stored as 18.
                    try {
                        // convert knots to km/h
                        speedDouble = (int) (Double.parseDouble(speedMiles) * 1.852);
                    } catch (Exception exc) {
                        // mark the speed as unreadable
                        speedDouble = -1;
                    }
                }

                // store the values if a valid point was found
                if (validityInfo.equals("A")) {
                    // create a GPS location
                    GpsFix location = new GpsFix(longitudeDouble, latitudeDouble, (int) courseDouble, (float) speedDouble, System.currentTimeMillis());

                    // hand over to the GPS singleton
                    GpsProvider.getInstance().onFix(location);
                }
            } catch (IndexOutOfBoundsException exc) {
                // this happen in corrupt packets
            } catch (NumberFormatException exc) {
                // this happen in corrupt packets
            }
        } else if (sentence.startsWith("$GPGSA") || sentence.startsWith("$GPGGA") || sentence.startsWith("$GPGSV") || sentence.startsWith("$GPVTG")) {
            // nothing yet
        } else {
            // test other known strings for being a NMEA0183 sentence
            try {
                // Unknown headers of six or more characters return false here; shorter strings
                // throw and fall through to the $GP test.
                sentence.substring(0, 6);

                // reject all unknown sentence types
                return false;
            } catch (IndexOutOfBoundsException exc) {
                // this might happen in corrupt packets
            }

        }

        // check if any $GP sentence has been found and return success
        return sentence.indexOf("$GP") >= 0;
    }

    /**
     * Converts a packed character field into a double position value.
     */
    private static double parseCoordinate(String packed, boolean longitude) {
        // how much of the string belongs to the degree, the rest is counted in minutes
        int degree;
        double minutes;
        // Latitude is packed as ddmm.mmmm and longitude as dddmm.mmmm. Example: "4807.038" gives
        // 48 + 7.038 / 60 = 48.1173.
        if (longitude) {
            degree = Integer.parseInt(packed.substring(0, 3));

            minutes = Double.parseDouble(packed.substring(3));
        } else {
            degree = Integer.parseInt(packed.substring(0, 2));

            minutes = Double.parseDouble(packed.substring(2));
        }

        // add the degree and minutes together
        return degree + minutes / 60;
    }

}
