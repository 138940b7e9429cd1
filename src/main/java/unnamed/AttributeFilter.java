package unnamed;

/**
 * A wrapper filter that only lets through features whose given attribute
 * compares against the given value or values.
 */
public final class AttributeFilter extends WrapperNode {
    // attribute types: 0 byte, 2 short, 3 enumeration, 4 int, 6 boolean,
    // 8 string, 9 float, 10 double
    private int attrType;
    private short attrIndex = Short.MAX_VALUE;
    private int intValue;
    private double doubleValue;
    private String upperValue;
    private int[] intValues;
    private double[] doubleValues;
    private String[] stringValues;
    // operators: 0 equal, 1 not equal, 2 less, 3 less or equal, 4 greater,
    // 5 greater or equal, 6 like, 7 in list, 8 not in list
    private final int operator;
    private final boolean multiValued;
    private final String attrName;

    public AttributeFilter(BaseCursor step, String attrName, int operator, String value) throws DataFormatException {
        super(step);
        if (isScalarOperator(operator)) {
            this.multiValued = true;
            this.attrName = attrName;
            this.upperValue = value.toUpperCase();
            this.operator = operator;
            resolve();
        } else {
            throw new IllegalArgumentException("Provided operator requires multiple values!");
        }
    }

    public AttributeFilter(BaseCursor step, String attrName, int operator, String[] values)
            throws DataFormatException {
        super(step);
        if (!isScalarOperator(operator)) {
            this.multiValued = true;
            this.attrName = attrName;
            this.operator = operator;
            this.stringValues = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                stringValues[i] = values[i].toUpperCase();
            }
            resolve();
        } else {
            throw new IllegalArgumentException("Provided operator requires single value!");
        }
    }

    public final void unwrapAndClose() throws DataFormatException {
        super.unwrapAndClose();
        resolve();
    }

    private void resolve() throws DataFormatException {
        if (getInnermost() != null) {
            attrIndex = getKey().indexOfField(attrName);
            TypeDescriptor desc = getKey().getFieldType(attrIndex);

            if (desc.isString()) {
                this.attrType = 8;
            } else if (desc.hasAttributes()) {
                this.attrType = 3;
            } else if (desc.isVoid()) {
                this.attrType = desc.getSize();
            } else {
                throw new DataFormatException("Unsupported attribute type in AttributeFilter");
            }

            // let's check multi-valued stuff
            if (multiValued) {
                boolean scalar = isScalarOperator(this.operator);
                String[] strValList = scalar ? new String[]{this.upperValue} : this.stringValues;
                int[] valueIdx = new int[strValList.length];
                double[] dblValues = new double[strValList.length];
                for (int i = 0; i < strValList.length; i++) {
                    // if type is enumeration, let's scan for Constant
                    int cIndex = -1;
                    double cDoubleValue = 0;
                    TypeDescriptor enumType = getKey().getFieldType(attrIndex);
                    if (enumType.hasAttributes()) {
                        // scan attribute list for matching name
                        for (int j = 0; j < enumType.attributes.size; j++) {
                            if (strValList[i].equalsIgnoreCase(enumType.getAttribute((short) j))) {
                                cIndex = j;
                                break;
                            }
                        }
                        if (cIndex < 0) {
                            throw new DataFormatException("Unknown enumeration string in AttributeFilter " + strValList[i]);
                        }
                    } else {
                        // else take it as any numeric type
                        try {
                            if (attrType == 10 || attrType == 9) {
                                cDoubleValue = Double.parseDouble(strValList[i]);
                            } else if (attrType == 4 || attrType == 2 || attrType == 0 ||
                                    (attrType == 6 && !strValList[i].equalsIgnoreCase("true")
                                            && !strValList[i].equalsIgnoreCase("false"))) {
                                cIndex = Integer.parseInt(strValList[i]);
                            }
                        } catch (NumberFormatException ex) {
                            throw new DataFormatException("AttributeFilter with numeric attribute " +
                                    "contains non-numeric value: " + strValList[i]);
                        }
                        if (attrType == 6 && strValList[i].equalsIgnoreCase("true")) {
                            cIndex = 1;
                        } else if (attrType == 6 && strValList[i].equalsIgnoreCase("false")) {
                            cIndex = 0;
                        }
                    }
                    valueIdx[i] = cIndex;
                    dblValues[i] = cDoubleValue;
                }
                if (scalar) {
                    this.intValue = valueIdx[0];
                    this.doubleValue = dblValues[0];
                } else {
                    this.intValues = valueIdx;
                    this.doubleValues = dblValues;
                }
            }
        }
    }

    public static boolean isScalarOperator(int operator) {
        // 7 and 8 test membership in a list of values
        return !(operator == 7 || operator == 8);
    }

    public final boolean moveTo(Projection out) throws DataFormatException {
        BaseCursor step = this.inner;

        switch (attrType) {
            case 0:
                while (step.moveTo(out)) {
                    if (matchLong(out.getByte(attrIndex))) {
                        return true;
                    }
                }
                break;
            case 2:
            case 3:
                while (step.moveTo(out)) {
                    if (matchLong(out.getShort(attrIndex))) {
                        return true;
                    }
                }
                break;
            case 4:
                while (step.moveTo(out)) {
                    if (matchLong(out.getInt(attrIndex))) {
                        return true;
                    }
                }
                break;
            case 6:
                while (step.moveTo(out)) {
                    if (matchLong(out.getBoolean(attrIndex) ? 1 : 0)) {
                        return true;
                    }
                }
                break;
            case 9:
                while (step.moveTo(out)) {
                    float val = out.getFloat(attrIndex);
                    boolean match = false;
                    switch (operator) {
                        case 0:
                            match = val == (new Float(doubleValue)).floatValue();
                            break;
                        case 1:
                            match = val != (new Float(doubleValue)).floatValue();
                            break;
                        case 2:
                            match = val < (new Float(doubleValue));
                            break;
                        case 3:
                            match = val <= (new Float(doubleValue));
                            break;
                        case 4:
                            match = val > (new Float(doubleValue));
                            break;
                        case 5:
                            match = val >= (new Float(doubleValue));
                            break;
                        case 6:
                            match = val == (new Float(doubleValue)).floatValue();
                            break;
                        case 7:
                            match = inFloatList(val);
                            break;
                        case 8:
                            match = !inFloatList(val);
                            break;
                    }
                    if (match) {
                        return true;
                    }
                }
                break;
            case 10:
                while (step.moveTo(out)) {
                    double val = out.getDouble(attrIndex);
                    boolean match = false;
                    switch (operator) {
                        case 0:
                            match = val == doubleValue;
                            break;
                        case 1:
                            match = val != doubleValue;
                            break;
                        case 2:
                            match = val < doubleValue;
                            break;
                        case 3:
                            match = val <= doubleValue;
                            break;
                        case 4:
                            match = val > doubleValue;
                            break;
                        case 5:
                            match = val >= doubleValue;
                            break;
                        case 6:
                            match = val == doubleValue;
                            break;
                        case 7:
                            match = inDoubleList(val);
                            break;
                        case 8:
                            match = !inDoubleList(val);
                            break;
                    }
                    if (match) {
                        return true;
                    }
                }
                break;
            case 8:
                while (step.moveTo(out)) {
                    String val = out.getString(attrIndex);
                    boolean match = false;
                    switch (operator) {
                        case 0:
                            match = val.equalsIgnoreCase(upperValue);
                            break;
                        case 1:
                            match = !val.equalsIgnoreCase(upperValue);
                            break;
                        case 2:
                            match = val.toUpperCase().compareTo(upperValue) < 0;
                            break;
                        case 3:
                            match = val.toUpperCase().compareTo(upperValue) <= 0;
                            break;
                        case 4:
                            match = val.toUpperCase().compareTo(upperValue) > 0;
                            break;
                        case 5:
                            match = val.toUpperCase().compareTo(upperValue) >= 0;
                            break;
                        case 6:
                            match = wildcardMatch(upperValue, val.toUpperCase(), 0, 0);
                            break;
                        case 7:
                            match = inStringList(val);
                            break;
                        case 8:
                            match = !inStringList(val);
                            break;
                    }
                    if (match) {
                        return true;
                    }
                }
                break;
            default:
                throw sneakyThrow(new DataFormatException("Unsupported attribute type in AttributeFilter"));
        }
        return false;
    }

    private boolean matchLong(long val) {
        switch (operator) {
            case 0:
                return val == intValue;
            case 1:
                return val != intValue;
            case 2:
                return val < intValue;
            case 3:
                return val <= intValue;
            case 4:
                return val > intValue;
            case 5:
                return val >= intValue;
            case 6:
                return val == intValue;
            case 7:
                return inLongList(val);
            case 8:
                return !inLongList(val);
        }
        return false;
    }

    private boolean inLongList(long val) {
        for (int i = 0; i < intValues.length; i++) {
            if (val == intValues[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean inDoubleList(double val) {
        for (int i = 0; i < doubleValues.length; i++) {
            if (val == doubleValues[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean inFloatList(float val) {
        for (int i = 0; i < doubleValues.length; i++) {
            if (val == (new Float(doubleValues[i])).floatValue()) {
                return true;
            }
        }
        return false;
    }

    private boolean inStringList(String val) {
        for (int i = 0; i < stringValues.length; i++) {
            if (val.equalsIgnoreCase(stringValues[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean wildcardMatch(String pattern, String inputString, int patternIndex, int inputIndex) {
        int inputLength = inputString.length();
        int patternLength = pattern.length();
        char currentPatternChar;
        while (inputIndex != inputLength) {
            currentPatternChar = patternIndex < pattern.length() ? pattern.charAt(patternIndex) : '\u0000';
            switch (currentPatternChar) {
                case '?':
                    break;
                case '*':
                    while (true) {
                        if (++patternIndex < patternLength && pattern.charAt(patternIndex) == '*') {
                            continue;
                        }
                        if (patternIndex == patternLength) {
                            return true;
                        }
                        while (inputIndex != inputLength) {
                            if (wildcardMatch(pattern, inputString, patternIndex, inputIndex++)) {
                                return true;
                            }
                        }
                        return false;
                    }
                default:
                    if (patternIndex < patternLength && inputString.charAt(inputIndex) != pattern.charAt
                            (patternIndex)) {
                        return false;
                    }
            }
            ++patternIndex;
            ++inputIndex;
        }
        while (patternIndex < patternLength && pattern.charAt(patternIndex) == '*') {
            ++patternIndex;
        }
        return patternIndex == pattern.length();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
