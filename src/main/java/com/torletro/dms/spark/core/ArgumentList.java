package com.torletro.dms.spark.core;

import java.util.Vector;

/**
  * The ArgumentList class is inherited from Vector data type. This class is utilized
  * as a list of Argument object.
  *
  */
public final class ArgumentList extends Vector
{
    public ArgumentList()
    {
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for i outside 0..size()-1, and ClassCastException if a
     * non-Argument was added through Vector's own methods.
     */
    public final Argument getArgument(int i)
    {
        return (Argument)this.get(i);
    }

    /**
      * @param name
      * @return the Argument with the given name if it can be found in the ArgumentList object,
      * otherwise null.
      */

    public final Argument findArgument(String name)
    {
        // Linear scan where the first match wins if names repeat. An argument with a null name
        // never matches.
        int i = 0;
        int count = this.size();
        while (i < count)
        {
            Argument arg = this.getArgument(i);
            String argname = arg.getName();
            if (argname != null && argname.equals(name))
            {
                return arg;
            }
            i++;
        }
        return null;
    }

    /**
     * Appends an Argument object into this ArgumentList.
     * @param arg Argument
     */
    public final void addArgument(Argument arg)
    {
        this.add(arg);
    }

    /**
     * Constructs an Argument object with specified name and value,
     * then appends this Argument object into this ArgumentList.
     * @param name name
     * @param value value
     */
    public final void addArgument(String name, String value)
    {
        this.add(new Argument(name, value));
    }
}
