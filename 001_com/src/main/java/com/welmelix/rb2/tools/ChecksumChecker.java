/*
 * Rebuilds an 8192-entry int table from three fixed log-line strings and prints the table's 32-bit
 * sum in hex. The first eight entries come from the preamble's sixteen hex bytes. Entries from
 * index 8 up to 8190 are filled with runs of consecutive values, and each run restarts at a jump
 * line's index with that line's target. The last entry is taken from the alert line. Each step
 * writes into the shared static remap array and prints what it set.
 */
package com.welmelix.rb2.tools;

public class ChecksumChecker {

    private static final String alert = "2000-01-00 22:50:42 40 MAJOR Checksum=5E74737A. in remap=F0DF";
    private static final String preamble = "FA CE 00 00 00 0A 00 00 00 04 04 60 00 00 00 00";
    private static final String[] jumps = {
        "2000-01-00 22:50:42 44 DEBUG Jump @8 - 4008",
        "2000-01-00 22:50:42 48 DEBUG Jump @9 - 0014",
        "2000-01-00 22:50:42 48 DEBUG Jump @10 - 000A",
        "2000-01-00 22:50:42 4C DEBUG Jump @20 - 0009",
        "2000-01-00 22:50:42 4C DEBUG Jump @21 - 0015",
    };

    public static final int BLOCKS = 0x2000;

    /**
     * Shared static table of BLOCKS entries (0x2000 = 8192); main fills indices 0 to 8191 in order
     * and then sums them.
     */
    public static int[] remap = new int[BLOCKS];

    public static void main(String[] args) {
        // preamble
        String[] prefixbits = preamble.split(" ");
        for (int n=0; n < prefixbits.length/2; n++) {
            // Two tokens form one 16-bit value, high byte first: tokens AB and CD give 0xAB*0x100
            // + 0xCD = 0xABCD. Sixteen tokens fill remap[0] to remap[7], which is why filling
            // resumes at index 8.
            remap[n] = (Integer.parseInt(prefixbits[2*n],16)*0x100) + (Integer.parseInt(prefixbits[2*n+1],16));
            System.out.print(Integer.toHexString(remap[n]) + ", ");
        }
        System.out.println("");

        // fill the blocks between jumps
        int prevend = 8;
        int nextblock = 0;
        for (String contig : jumps) {

            // example: 2000-01-00 22:50:42 44 DEBUG | Jump @8 - 4008

            contig = contig.substring(contig.indexOf('@') + 1);
            // After the '@' the text reads "<index> - <target>", so the split gives the decimal
            // index in bits[0], the dash in bits[1] and the hex target in bits[2].
            String[] bits = contig.split(" ");
            
            int from = Integer.parseInt(bits[0]);
            // Entries before this jump's index continue the current run, each one greater than the
            // previous. If the index is not past prevend, nothing is filled.
            while (prevend < from) {
                remap[prevend] = nextblock++;
                System.out.println("remap[" + prevend + "]=" + Integer.toHexString(remap[prevend]));
                prevend++;
            }
            int val = Integer.parseInt(bits[2], 16);
            System.out.println(Integer.toHexString(from) + " " + Integer.toHexString(val));
            // The jump index becomes the next slot to fill and its target the value it receives,
            // so a new run starts there.
            prevend = from;
            nextblock = val;
        }

        // up to the end (-1 to account for the back pointer)
        while (prevend < 8191) {
            remap[prevend] = nextblock++;
            System.out.println("remap[" + prevend + "]=" + Integer.toHexString(remap[prevend]));
            prevend++;
        }

        // set the last one
        remap[8191] = Integer.parseInt(alert.substring(alert.lastIndexOf("=") + 1), 16);
        System.out.println("remap[8191]=" + Integer.toHexString(remap[8191]));
 
        // sum values
        int cs = 0;
        for (int rm : remap) {
            if (rm < 0) {
                System.out.println("NEG:" + Integer.toHexString(cs));
            }
            // The sum is kept in an int, so it wraps modulo 2^32, and the hex output shows those
            // 32 bits.
            cs += rm;
        }
        System.out.println("Checksum=" + Integer.toHexString(cs));

    }
}
