package unnamed;

/**
 * Base script value: conversions and setMember throw, and callMethod answers with the supplied
 * default.
 */
public abstract class ScriptObject
{
    /**
     * Retrieve integer representation of this object.
     *
     * @return integer representation of this object.
     */
    public int toInt()
    {
        throw rethrow(new Exception("Object has no integer representation."));
    }

    /**
     * Retrieve double floating point representation of this object.
     *
     * @return double floating point representation of this object.
     */
    public double toDouble()
    {
        throw rethrow(new Exception("Object has no double representation."));
    }

    /**
     * Retrieve string representation of this object.
     *
     * @return string representation of this object.
     */
    public String toStr()
    {
        throw rethrow(new Exception("Object has no string representation."));
    }

    /**
     * Retrieve boolean representation of this object.
     *
     * @return boolean representation of this object.
     */
    public boolean toBoolean()
    {
        throw rethrow(new Exception("Object has no boolean representation."));
    }

    /**
     * Call the named method.
     *
     * @param sName    Name of method.
     * @param pValue   First parameter.
     * @param pDefault Value returned if the method does not exist.
     *
     * @return return value of the method.
     */
    public ScriptObject callMethod(final String sName, final ScriptObject pValue, final ScriptObject pDefault)
    {
        return pDefault;
    }

    /**
     * Retrieve named member value.
     *
     * @param sName  Name of member.
     * @param pValue Parameter.
     *
     * @return value of named member.
     */
    public final ScriptObject getMember(final String sName, final ScriptObject pValue)
    {
        final ScriptObject pResult;

        // The private undefined sentinel is passed as the default, so a missing member is told
        // apart from any real result, including null.
        if ((pResult = callMethod(sName, pValue, getUndefined())) == getUndefined())
        {
            throw rethrow(new Exception("Entry not found: " + sName + " (in ISObject type " + describe() + ")"));
        }

        return pResult;
    }

    /**
     * Set named member value.
     *
     * @param sName  Name of member.
     * @param pValue Value to set member to.
     */
    public void setMember(final String sName, final ScriptObject pValue)
    {
        throw rethrow(new Exception("Entry not found: " + sName));
    }

    public static ScriptObject getDefault()
    {
        if (defaultValue == null)
        {
            // Create the shared default value.
            defaultValue = new NullObjectDescriptor();
        }

        return defaultValue;
    }

    /**
     * Retrieve integer value of named element.
     *
     * @param sName Name of value.
     *
     * @return integer representation of value, or -1.
     */
    public final int getIntMember(final String sName)
    {
        final ScriptObject pValue;

        // Conversion failures throw a checked Exception through rethrow. Catching Exception turns
        // them into the fallback -1, which cannot be told apart from a real -1.
        try
        {
            if ((pValue = callMethod(sName, ScriptObject.getDefault(), getUndefined())) == getUndefined())
            {
                // Stop this method, the value does not exist.
                return -1;
            }

            return pValue.toInt();
        }
        catch (Exception _ex)
        { }

        return -1;
    }

    /**
     * Retrieve boolean value of named element.
     *
     * @param sName    Name of value.
     * @param bDefault Value returned on failure.
     *
     * @return boolean representation of value.
     */
    public final boolean getBooleanMember(final String sName, final boolean bDefault)
    {
        final ScriptObject pValue;

        try
        {
            if ((pValue = callMethod(sName, ScriptObject.getDefault(), getUndefined())) == getUndefined())
            {
                // Stop this method, the value does not exist.
                return bDefault;
            }

            return pValue.toBoolean();
        }
        catch (Exception _ex)
        { }

        return bDefault;
    }

    /**
     * Retrieve double value of named element.
     *
     * @param sName    Name of value.
     * @param nDefault Value returned on failure.
     *
     * @return double representation of value.
     */
    public final double getDoubleMember(final String sName, final double nDefault)
    {
        final ScriptObject pValue;

        try
        {
            if ((pValue = callMethod(sName, ScriptObject.getDefault(), getUndefined())) == getUndefined())
            {
                // Stop this method, the value does not exist.
                return nDefault;
            }

            return pValue.toDouble();
        }
        catch (Exception _ex)
        { }

        return nDefault;
    }

    /**
     * Retrieve string value of named element.
     *
     * @param sName    Name of value.
     * @param sDefault Value returned on failure.
     *
     * @return string representation of value.
     */
    public final String getStringMember(final String sName, final String sDefault)
    {
        final ScriptObject pValue;

        try
        {
            if ((pValue = callMethod(sName, ScriptObject.getDefault(), getUndefined())) == getUndefined())
            {
                // Stop this method, the value does not exist.
                return sDefault;
            }

            return pValue.toStr();
        }
        catch (Exception _ex)
        { }

        return sDefault;
    }

    /**
     * Retrieves the Java object wrapped by this object.
     *
     * @return wrapped object, or null.
     */
    public Object getValue()
    {
        // No stored Java object by default.
        return null;
    }

    /**
     * Both shared values are created lazily, and callers compare them by identity.
     */
    private static ScriptObject defaultValue;

    private static ScriptObject undefinedValue;

    private static ScriptObject getUndefined()
    {
        if (undefinedValue == null)
        {
            undefinedValue = new NoObjectDescriptor();
        }

        return undefinedValue;
    }

    public String asString()
    {
        return toStr();
    }

    protected abstract String describe();

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable pThrown) throws T
    {
        // The cast to T is erased at run time, so the checked exception propagates undeclared.
        // Callers write "throw rethrow(...)" to mark that path as ending.
        throw (T) pThrown;
    }
}
