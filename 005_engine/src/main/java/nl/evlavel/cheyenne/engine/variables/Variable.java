package nl.evlavel.cheyenne.engine.variables;

public abstract class Variable
{
    public void setValue(Object pValue)
    {
        iValue = pValue;
    }
    
    public Object getValue()
    {
        return iValue;
    }
    
    public abstract int compareTo(Object pValue);
    
    /**
     * Until setValue is called, the value is Boolean false.
     */
    private Object iValue = false;
    
    public boolean isSmallerThan(Object pValue)
    {
        return compareTo(pValue) < 0;
    }

    /**
     * Equality is decided by the subclass's compareTo, not by the stored object's own equals.
     * Null, or a value that compareTo does not take, is not equal.
     */
    @Override
    public boolean equals(Object pValue)
    {
        try
        {
            return pValue != null && compareTo(pValue) == 0;
        }
        catch (ClassCastException e)
        {
            return false;
        }
    }

    public boolean isLargerThan(Object pValue)
    {
        return compareTo(pValue) > 0;
    }

    public boolean isSmallerThanOrEqualsTo(Object pValue)
    {
        return equals(pValue) || isSmallerThan(pValue);
    }

    public boolean isLargerThanOrEqualsTo(Object pValue)
    {
        return equals(pValue) || isLargerThan(pValue);
    }
}
