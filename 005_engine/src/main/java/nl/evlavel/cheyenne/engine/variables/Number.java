/*
 * Holds a BigDecimal as a Variable and compares by numeric value, so scale is ignored in ordering,
 * equality and hashing: 2.0 and 2.00 compare equal. The int helpers wrap their argument in a
 * Number and reuse the Variable comparisons.
 */
package nl.evlavel.cheyenne.engine.variables;

import java.math.BigDecimal;

public class Number extends Variable
{
    public Number(BigDecimal pValue)
    {
        setBigDecimal(pValue);
    }
    
    public void setBigDecimal(BigDecimal pValue)
    {
        setValue(pValue);
    }
    
    public BigDecimal getBigDecimal()
    {
        return (BigDecimal)getValue();
    }

    public int compareTo(BigDecimal pValue)
    {
        return getBigDecimal().compareTo(pValue);
    }
    
    @Override
    public int compareTo(Object pValue)
    {
        if (pValue instanceof Number)
            return compareTo((Number)pValue);
        // An argument that is neither Number nor BigDecimal throws ClassCastException here, which
        // Variable.equals turns into false.
        return compareTo((BigDecimal)pValue);
    }

    public int compareTo(Number pValue)
    {
        return compareTo(pValue.getBigDecimal());
    }

    /**
     * Equal values have one hash code, whatever their scale.
     */
    @Override
    public int hashCode()
    {
        return getBigDecimal().stripTrailingZeros().hashCode();
    }
    
    public boolean smaller(int pValue)
    {
        return isSmallerThan(new Number(new BigDecimal(pValue)));
    }

    public boolean equals(int pValue)
    {
        return equals(new Number(new BigDecimal(pValue)));
    }

    public boolean larger(int pValue)
    {
        return isLargerThan(new Number(new BigDecimal(pValue)));
    }
}
