/*
 * Wraps another BaseBuffer and forwards every call to it, so reads and writes act on the
 * delegate's bytes, position and mark. With no delegate, setters do nothing and getters return -1
 * or null. Because this object's own buffer field stays null, the inherited toString() reports a
 * null buffer and a mark of -1 whatever the delegate holds. The inherited remaining() still
 * computes capacity() minus position() from the delegate's values.
 */
package io.evnera.absolut.buffer;

import java.nio.ByteBuffer;

/**
 * Forwards every operation to a wrapped BaseBuffer; the inherited buffer field stays null.
 * remaining() still works, since it goes through the overridden capacity() and position().
 */
public class DelegatingBuffer extends BaseBuffer {

    /**
     * 위임 대상 buffer
     */
    private BaseBuffer delegate = null;

    private int offset = 0;

    private int limit = 0;

    /**
     * Leaves delegate null, so every method here is a no-op or returns -1 or null.
     */
    public DelegatingBuffer() {

    }

    /**
     * 생성자 인자 'delegate'를 참조하는 'delegate' 멤버 변수( private )를 갖는 인스턴스 생성
     * @param delegate
     */
    public DelegatingBuffer( BaseBuffer delegate) {

        // Only the reference is stored, so the caller and this wrapper see the same data, and
        // changes made through either one show in both.
        this.delegate = delegate;

    }

    /* ************************************************************************************************************** */

    /* public virtual functions of BaseBuffer */

    /* ************************************************************************************************************** */
    @Override
    public int capacity() {
        // With no delegate both this and position() give -1, so the inherited remaining() works
        // out to -1 - (-1) = 0.
        return this.delegate != null ? this.delegate.capacity() : -1;
    }

    @Override
    public void put( byte b) {

        if( this.delegate != null) {
            this.delegate.put( b);
        }

    }

    @Override
    public void setPosition(int position) {

        // Checked here against the delegate's capacity and then checked again by the delegate's
        // own setPosition.
        if( this.delegate != null &&
                position >= 0 &&
                position <= this.capacity()) {
            this.delegate.setPosition(position);

        }
    }

    @Override
    public void delete( int start, int length) {

        if( this.delegate != null) {
            this.delegate.delete( start, length);
        }

    }

    @Override
    public void append( BaseBuffer buffer) {

        if( this.delegate != null) {
            this.delegate.append( buffer);
        }

    }

    @Override
    public void append(BaseBuffer buffer, int start, int length) {

        if( this.delegate != null) {
            this.delegate.append( buffer, start, length);
        }

    }

    @Override
    public void append( ByteBuffer data) {

        if( this.delegate != null) {
            this.delegate.append( data);
        }

    }

    @Override
    public void append( byte[] data) {

        if( this.delegate != null) {
            this.delegate.append( data);
        }

    }

    @Override
    public int position() {
        return this.delegate != null ? this.delegate.position() : -1;
    }

    @Override
    public void setMark(int position) {

        // The upper bound is the delegate's current write end, so a mark can never point past the
        // written data.
        if( this.delegate != null &&
                position >= 0 &&
                position <= this.delegate.position()) {

            this.delegate.setMark( position);

        }
    }

    @Override
    public int mark() {
        // Reads the delegate's mark. This object's inherited mark field is never used.
        return this.delegate != null ? this.delegate.mark() : -1;
    }

    @Override
    public byte[] array() {
        return this.delegate != null ? this.delegate.array() : null;
    }

    @Override
    public ByteBuffer getBuffer() {
        // Returns the delegate's live ByteBuffer, so moving its position directly also moves the
        // position of this wrapper.
        return this.delegate != null ? this.delegate.getBuffer() : null;
    }

    @Override
    public BaseBuffer copy() {
        // The result is the delegate's own copy and is not wrapped in a new DelegatingBuffer.
        return this.delegate != null ? this.delegate.copy() : null;
    }

    @Override
    public void clear() {

        if( this.delegate != null) {
            this.delegate.clear();
        }

    }

    /* ************************************************************************************************************** */

    /* public functions of DelegatingBuffer */

    /* ************************************************************************************************************** */

    public int getOffset() {
        return this.offset;
    }

    public BaseBuffer getDelegate() {
        return this.delegate;
    }

}
