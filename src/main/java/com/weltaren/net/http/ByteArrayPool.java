/*
 * Recycles byte arrays to cut allocations. Returned buffers are tracked twice: lruList in return
 * order for eviction, and sortedBuffers in ascending length for lookup. The total bytes held stay
 * at or below sizeLimit. Every method is synchronized, so one pool can be shared across threads.
 */
package com.weltaren.net.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ByteArrayPool {
    private final int sizeLimit;
    private List<byte[]> lruList = new LinkedList<byte[]>(); //list of buffers ordered by last use
    private List<byte[]> sortedBuffers = new ArrayList<byte[]>(64); //list of buffers sorted by size
    private int currentSize = 0;

    public ByteArrayPool( int sizeLimit ) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * The ascending scan returns the smallest buffer that fits, which may be longer than len. For
     * example, with 128- and 512-byte buffers pooled, a request for 200 bytes gets the 512 one.
     * With no fit, it allocates a fresh array.
     */
    public synchronized byte[] getBuf( int len ) {
        for( int i = 0; i < sortedBuffers.size(); i++ ) {
            byte[] buf = sortedBuffers.get( i );
            if( buf.length >= len ) {
                currentSize -= buf.length;
                sortedBuffers.remove( i );
                lruList.remove( buf );
                return buf;
            }
        }

        return new byte[len];
    }

    public synchronized void returnBuf( byte[] buf ) {
        // Null and oversized arrays are dropped rather than pooled, so one buffer can never exceed
        // the limit by itself.
        if( buf == null || buf.length > sizeLimit ) {
            return;
        }

        lruList.add( buf );
        // A negative result is turned into the insertion point. An equal-length match inserts
        // beside it, which keeps the list sorted.
        int pos = Collections.binarySearch( sortedBuffers, buf, sizeComparator );
        if( pos < 0 ) {
            pos = -pos - 1;
        }
        sortedBuffers.add( pos, buf );

        currentSize += buf.length;
        trimToSize();
    }

    /**
     * Evicts the buffers returned longest ago first, removing each from both lists, until the
     * total is back within sizeLimit.
     */
    private synchronized void trimToSize() {
        while( currentSize > sizeLimit ) {
            byte[] buf = lruList.remove( 0 );
            sortedBuffers.remove( buf );
            currentSize -= buf.length;
        }
    }

    protected static final Comparator<byte[]> sizeComparator = new Comparator<byte[]>() {
        @Override
        public int compare( byte[] lhs, byte[] rhs ) {
            // Lengths are never negative, so subtracting them cannot overflow.
            return lhs.length - rhs.length;
        }
    };
}
