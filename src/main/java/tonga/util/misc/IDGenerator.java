/*
 * Returns random long IDs from one shared Random; shifting right two bits keeps each within
 * -2^61..2^61-1.
 */
package tonga.util.misc;

import java.util.Random;

public class IDGenerator {
     private static Random rd = new Random();

     public static long generateID(int componentType) {
          return (rd.nextLong() >> 2);
     }

     public static long generateID() {
          return (rd.nextLong() >> 2);
     }
}
