/*
 * Constants for a sync-data marker: prefix, end marker, prefix length and buffer size.
 */
package tonga.external.appsync.interfaces;

public interface Defs {
   String BASE_SYNC_DATA ="@SYNC_DATA:";
   String BASE_SYNC_DATA_END ="@";
   int BASE_LENGTH = BASE_SYNC_DATA.length(); 
   int IO_BUFF_SIZE = 10;
}
