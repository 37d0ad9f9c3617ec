/*
 * Comparator that orders ComparableObject values element by element over their comparables arrays,
 * applying one sign per position taken from ascending.
 */
package com.evmefen.wa.render;

import java.util.Comparator;

class ObjectComparator implements Comparator  
{
    /**
     * Sign per position: 1 keeps natural order and -1 reverses it; positions beyond this array use
     * 1.
     */
    int[] ascending = {1};
    
    public int compare (Object o1, Object o2) 
    {
        ComparableObject co1 = (ComparableObject) o1;
        ComparableObject co2 = (ComparableObject) o2;
        
        // A null comparables array sorts before a non-null one under the first sign, and two null
        // arrays are equal.
        if ((co1.comparables == null) && (co2.comparables == null))
            return 0;
        else if ((co1.comparables == null) && (co2.comparables != null))
            return -ascending[0];
        else if (co2.comparables == null)
            return ascending[0];
        
        int len = co1.comparables.length;
        if (len > co2.comparables.length)
            len = co2.comparables.length;
        
        for (int j = 0; j < len; j ++)
        {
            int k = 1;
            if (j < ascending.length)
                k = ascending[j];
            
            // A null element sorts before a non-null one under the position's sign, and two null
            // elements are equal.
            if (co1.comparables[j] != null && co2.comparables[j] != null)
            {
               k *= co1.comparables[j].compareTo (co2.comparables[j]);
            }
            else if (co1.comparables[j] == null && co2.comparables[j] == null)
                k = 0;
            else if (co1.comparables[j] == null)
                k = -k;
            if (k != 0)
                return k;
        } 

        // When one array is a prefix of the other, the shorter sorts first under the next
        // position's sign: with ascending {1, -1}, [a] against [a, b] gives -1 * -1 = 1.
        if (co1.comparables.length == co2.comparables.length)
            return 0;
        
        int k = 1;
        if (len < ascending.length)
            k = ascending[len];
        
        if (co1.comparables.length < co2.comparables.length)
            return -1 * k;
        else
            return k;
    }
    
    public boolean equals (Object o)
    {
        return super.equals (o);
    }
}
