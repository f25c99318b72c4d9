/*
 * A ByteArrayOutputStream whose backing array is borrowed from a ByteArrayPool and handed back
 * when it is replaced or the stream is closed. The first array is at least 256 bytes.
 */
package com.weltaren.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    private final ByteArrayPool pool;

    public PooledByteArrayOutputStream( ByteArrayPool pool, int size ) {
        this.pool = pool;
        buf = pool.getBuf( Math.max( size, 256 ) );
    }

    @Override
    public void close() throws IOException {
        // Nulling buf means a later finalize passes null, which returnBuf ignores, so the array is
        // not returned twice. Writing after close fails because buf is null.
        pool.returnBuf( buf );
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        pool.returnBuf( buf );
    }

    private void ensureCapacity( int additional ) {
        if( count + additional <= buf.length ) {
            return;
        }

        // Requests double the needed size; for example, count 300 plus 100 more asks for 800
        // bytes. The old array goes back to the pool after its bytes are copied.
        byte[] newbuf = pool.getBuf( (count + additional) * 2 );
        System.arraycopy( buf, 0, newbuf, 0, count );
        pool.returnBuf( buf );
        buf = newbuf;
    }

    @Override
    public synchronized void write( byte[] buffer, int offset, int len ) {
        ensureCapacity( len );
        super.write( buffer, offset, len );
    }

    @Override
    public synchronized void write( int oneByte ) {
        ensureCapacity( 1 );
        super.write( oneByte );
    }
}
