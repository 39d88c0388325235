/*
 * A request message carrying a list of globalized numbers whose last-seen times are asked for,
 * with equality and a text form built on the parent message's.
 */
package mobi.normerio.lib.wire.control;

import java.util.List;

import mobi.normerio.lib.phone.GlobalizedNumber;

/*
  Last seen time request with a list of globalized numbers
 */
public class LastSeenTimeReqM extends TiklMessage
{
    private static final long serialVersionUID = 1L;
    
    // List of globalized numbers to query LastSeenTime for
    public List<GlobalizedNumber> gnums; 
    
    public LastSeenTimeReqM(List<GlobalizedNumber> gnums) {
        this.gnums = gnums;
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean result = true;
        if (o instanceof LastSeenTimeReqM)
        {
            LastSeenTimeReqM other = (LastSeenTimeReqM) o;
            // A null list only equals another null list; otherwise List.equals compares elements
            // in order, so the same numbers in a different order are unequal.
            if (this.gnums != null) {
                result =  super.equals(o) && (this.gnums.equals(other.gnums));
            } else {
                result =  super.equals(o) && (other.gnums == null);
            }
            
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    public String toString()
    {
        // The list's own toString is appended after the parent's text.
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(", gnums:");
        buffer.append(gnums);
        
        return buffer.toString();
    }    
}
