package tonga.util.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostNameResolver {
    private static final int BUFLEN = 512;

    /**
     * Returns null only when the local host cannot be resolved. If every step fails to find a
     * domain, the short host name is returned.
     */
    public static String getCanonicalHostName() {
        String name = null;

        char[] buf = new char[BUFLEN];

        // 1. get the local host address

        InetAddress ia = null;
        try {
            ia = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return null;        // cannot resolve local host to IP
        }

        // get local host name
        if (name == null)
            name = ia.getHostName();

        // Check if the FQDN of the local host is complete or not.
        // If not, get the domain name from ipconfig (for Windows NT or 2000) or
        // domainname (for other systems)

        if (name.indexOf(".") == -1) {
            // The name is not FQDN; try to get the domain name string.

            try {
                // Runtimes that lack this method throw NoSuchMethodError, and the code then falls
                // back to the OS commands below.
                name = ia.getCanonicalHostName ();
            } catch (NoSuchMethodError e) {
            }
        }

        if (name.indexOf (".") == -1) {
            // get domain from operating system commands

            String os = System.getProperty ("os.name").toUpperCase();

            // && binds tighter than ||. The test means "starts with WIN and contains 2000", or
            // "starts with NT".
            if ((os.indexOf ("WIN") == 0) && (os.indexOf ("2000") != -1) ||
                (os.indexOf ("NT") == 0))
            {
                // if Win 2000 or NT, parse ipconfig output for DNS Suffix

                Process p = null;
                try {
                    p = Runtime.getRuntime ().exec("ipconfig");

                    BufferedReader myr = new BufferedReader (
                         new InputStreamReader (
                            p.getInputStream ()), buf.length);

                    int nIn = 0;
                    for (int n; nIn < BUFLEN && (n = myr.read(buf, nIn, BUFLEN-nIn)) != -1; nIn += n) {
                    }

                    // Only the first BUFLEN characters of the output are seen, and trim removes
                    // the unfilled NUL characters at the end.
                    String s = (new String (buf)).trim ();
                    int    i1 = s.indexOf ("DNS");

                    // A "DNS" found at position 0 is not used.
                    if (i1 > 0) {
                         int i2 = s.indexOf (":", i1 + 1);

                         // Skips the colon and the character after it, then any whitespace. The
                         // suffix runs up to the next whitespace.
                         int i3 = i2 + 2;
                         while ((i3 < s.length()) && Character.isWhitespace (s.charAt (i3))) {
                              i3 += 1;
                         }

                         int i4 = i3+1;
                         while ((i4 < s.length()) && ! Character.isWhitespace (s.charAt (i4))) {
                              i4 += 1;
                         }

                         name = name + "."+s.substring (i3, i4);
                    }
               } catch (IOException e) {
                    // failed, nothing to do
               } finally {
                    if (p != null) p.destroy ();
               }

               // On these systems, domainname is never tried.
               return name;
          }

          // try to run the command "domainname"

          Process p = null;

          try {
               p = Runtime.getRuntime ().exec ("domainname");

               BufferedReader myr = new BufferedReader
                    (new InputStreamReader(p.getInputStream ()), buf.length);

               int nIn = 0;
               for (int n; nIn < BUFLEN && (n = myr.read(buf, nIn, BUFLEN-nIn)) != -1; nIn += n) {
               }

               String s = (new String (buf)).trim ();

               // Appends everything after the first dot of the output, so "x.lab.local" adds
               // ".lab.local". Output without a dot is appended whole, because indexOf returns -1
               // and -1+1 is 0.
               String d = s.substring (s.indexOf (".") + 1);
               if (d.length () > 0 && !d.equals ("(none)"))
                    name = name + "."+d;
          } catch (IOException e) {
          } finally {
               if (p != null) p.destroy ();
          }
     }
     return name;
}
}
