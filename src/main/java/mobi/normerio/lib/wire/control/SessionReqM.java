/*
 * A session request message naming a source number and either a group of string ids or an array of
 * globalized destination numbers, chosen by which constructor is used. Equality and toString
 * combine the parent's fields with these three.
 */
package mobi.normerio.lib.wire.control;

import java.util.Arrays;

import mobi.normerio.lib.phone.GlobalizedNumber;

public class SessionReqM extends TiklMessage
{    
       private static final long serialVersionUID = 1L;
    
    //source address
     public GlobalizedNumber Source = new GlobalizedNumber("us", // place holder
            "You forgot to initialize SessionReqM.Source");
     
    // destination addresses
    public GlobalizedNumber[] globalizedDestinations;
    
    
    //for local group
    public String[] Group;
    
    /**
     * Replaces the placeholder Source with srcNum and leaves globalizedDestinations null.
     */
    public SessionReqM(GlobalizedNumber srcNum,String[] groupId){
    	Source = srcNum;
    	Group=groupId;
    }
    
    /**
     * Replaces the placeholder Source with srcNum and leaves Group null.
     */
    public SessionReqM(GlobalizedNumber srcNum, GlobalizedNumber[] globalizedDestinations){
    	Source = srcNum;
    	this.globalizedDestinations = globalizedDestinations;
    }

        
     @Override
    public boolean equals(Object o)
     {
            boolean result = true;
             if (o instanceof SessionReqM)
             {
                 SessionReqM sessionReqMObj = (SessionReqM) o;
             
                // Source must be non-null here. Source, Group and destinations must all match;
                // Arrays.equals treats two null arrays as equal.
                result = result && ((super.equals(o) && this.Source.equals(sessionReqMObj.Source) && Arrays.equals(this.Group,sessionReqMObj.Group))
                        && (Arrays.equals(this.globalizedDestinations,sessionReqMObj.globalizedDestinations)));
             }
             else
             {
                result = false;
             }
             return result;
      }

      @Override
     public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString());
            buffer.append(", source:");
            buffer.append(this.Source);
            buffer.append(", group:");
            // Arrays.toString prints each element and shows null for an absent array, so the
            // address form that was not set appears as null.
            buffer.append(Arrays.toString(this.Group));
            buffer.append(", globalizedDestination:");
            buffer.append(Arrays.toString(this.globalizedDestinations));
            return buffer.toString();
      }

}
