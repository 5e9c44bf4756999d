/*
 * Stand-in for the DM core's generic data structure (syncmlport.dm.tslDataStructures), which no
 * registry serves. The handlers create one and use none of it.
 */
package syncmlport.dm.tslDataStructures;

public class Tsldm_generic_st {
    public Tsldm_generic_st() {
    }
}
