package io.evnera.absolut.buffer;

import java.nio.ByteBuffer;

/**
 * Byte buffer that grows automatically as data is appended.
 */
public class DynamicBuffer extends BaseBuffer {

    /**
     * Defaults to a hidden member variable buffer of bytebuffer type and
     * defaults by setting a mark variable to 0.
     */
    public DynamicBuffer() {

        // 4096 is the capacity used throughout this class whenever no positive size is given.
        this.buffer = ByteBuffer.allocate( 4096);

        this.mark = 0;
    }

    /**
     * Initializes the hidden member variable buffer as a byte buffer according to the constructor parameter size.
     * And by setting the mark variable to 0
     * Initialize by default.
     * @param size
     */
    public DynamicBuffer(int size) {

        this.buffer = ByteBuffer.allocate( ( size <= 0 ? 4096 : size));

        this.mark = 0;

    }

    /**
     * 'start'가 유효할 경우 생성자 인자 'start' 부터 'length' 만큼의 데이터를 복제하여
     * 'buffer' 멤버 변수( private )에 할당, 'buffer' 멤버의 최소 크기는 4096.
     * @param buffer
     * @param start
     * @param length
     */
    public DynamicBuffer(BaseBuffer buffer, int start, int length) {

        if( start < 0) {
            start = 0;
        }

        // Copies only the source's written bytes from start, clipped to length. Example: source
        // position 10, start 4, length 100 copies 6 bytes. Capacity is at least 4096.
        if( buffer != null && length > 0 && start < buffer.position()) {

            int blength = buffer.position() - start;

            blength = blength >= length ? length : blength;

            this.buffer = ByteBuffer.allocate( 4096 < blength ? blength : 4096);

            this.buffer.put(buffer.array(), start, blength);

        } else {
            this.buffer = ByteBuffer.allocate( 4096);
        }

        this.mark = 0;
    }

    /**
     * 'start'가 유효할 경우 생성자 인자 'start' 부터 'length' 만큼의 데이터를 복제하여
     * 'buffer' 멤버 변수( private )에 할당, 'size'는 'buffer' 멤버의 초기크기.
     * 설정된 'size'와 전달된 크기, length 의 크기가 일치하지 않을 경우 차이만큼 조정됨
     * @param buffer
     * @param start
     * @param length
     * @param size
     */
    public DynamicBuffer(BaseBuffer buffer, int start, int length, int size) {

        if( size <= 0) {
            size = 4096;
        }

        if( start < 0) {
            start = 0;
        }

        if( buffer != null && length > 0 && start < buffer.position()) {

            int blength = buffer.position() - start;

            blength = blength >= length ? length : blength;

            // A size smaller than the copied data is raised to fit it. Example: size 16 with 40
            // bytes copied gives capacity 40.
            this.buffer = ByteBuffer.allocate( size < blength ? blength : size);

            this.buffer.put(buffer.array(), start, blength);

        } else {
            this.buffer = ByteBuffer.allocate( size);

        }

        this.mark = 0;
    }

    /**
     * 생성자 인자 'buffer'가 NULL이 아닐 경우 'buffer' 멤버 변수( private )를 생성자 인자 'size'에 따라 재설정하고,
     * 재설정된 'buffer' 멤버 변수( private )에 생성자 인자 'buffer'를 복제,
     * NULL일 경우 재설정된 후 초기화 되지 않은 채로 그대로 사용
     * @param buffer
     * @param size
     */
    public DynamicBuffer( ByteBuffer buffer, int size) {

        if( size <= 0) {
            size = 4096;
        }

        if( buffer != null) {

            // Copies bytes 0 up to the source's position. The source's own position is left
            // unchanged.
            size = buffer.position() > size ? buffer.position() : size;

            this.buffer = ByteBuffer.allocate( size);

            this.buffer.put(buffer.array(), 0, buffer.position());

        } else {
            this.buffer = ByteBuffer.allocate( size);

        }

        this.mark = 0;
    }

    /**
     * 생성자 인자 'buffer'가 NULL이 아닐 경우 'buffer'멤버 변수( private )를 생성자 인자 'size'에 따라 재설정하고,
     * 생성자 인자 'buffer'가 NULL일 경우 재설정된 후 초기화 되지 않은 채로 그대로 사용,
     * 'start'가 유효할 경우 생성자 인자 'start' 부터 'length' 만큼의 데이터를 복제하여
     * 'buffer' 멤버 변수( private )에 할당, 'size'는 'buffer' 멤버의 초기크기.
     * 설정된 'size'와 전달된 크기, length 의 크기가 일치하지 않을 경우 차이만큼 조정됨
     * @param buffer
     * @param start
     * @param length
     * @param size
     */
    public DynamicBuffer( ByteBuffer buffer, int start, int length, int size) {

        if( size <= 0) {
            size = 4096;
        }

        if( start < 0) {
            start = 0;
        }

        if( buffer != null && length > 0 && start < buffer.position()) {

            int blength = buffer.position() - start;
            blength = blength >= length ? length : blength;
            this.buffer = ByteBuffer.allocate( size < blength ? blength : size);
            this.buffer.put(buffer.array(), start, blength);

        } else {
            this.buffer = ByteBuffer.allocate( size);

        }

        this.mark = 0;
    }

    /**
     * 생성자 인자 'buffer'가 NULL이 아닐 경우 'buffer' 멤버 변수( private )를 생성자 인자 'size'에 따라 재설정하고,
     * 생성자 인자 'buffer'가 NULL일 경우 재설정된 후 초기화 되지 않은 채로 그대로 사용,
     * 'offset'이 유효할 경우 생성자 인자 'offset' 부터 'length' 만큼의 데이터를 복제하여
     * 'buffer' 멤버 변수( private )에 할당, 'size'는 'buffer' 멤버의 초기크기.
     * 설정된 'size'와 전달된 크기, length 의 크기가 일치하지 않을 경우 차이만큼 조정됨
     * @param buffer
     * @param offset
     * @param length
     * @param size
     */
    public DynamicBuffer( byte[] buffer, int offset, int length, int size) {

        if( size <= 0) {
            size = 4096;
        }

        if( offset < 0) {
            offset = 0;
        }

        // For a raw array the whole array length counts as data, because there is no position to
        // bound it.
        if( buffer != null && length > 0 && offset < buffer.length) {

            int blength = buffer.length - offset;
            blength = blength >= length ? length : blength;
            this.buffer = ByteBuffer.allocate( size < blength ? blength : size);
            this.buffer.put(buffer, offset, blength);

        } else {
            this.buffer = ByteBuffer.allocate( size);

        }

        this.mark = 0;
    }

    /* ************************************************************************************************************** */

    /* public virtual functions of BaseBuffer */

    /* ************************************************************************************************************** */
    @Override
    public void put( byte b) {

        // Growth is to exactly the needed size, so a put at full capacity reallocates and copies
        // for a single byte.
        int newsize = this.position() + 1;

        if( this.capacity() < newsize) {
            this.ensureCapacity( newsize);
        }

        this.buffer.put(b);

    }

    @Override
    public void delete( int start, int length) {

        // The tail must be sliced before rewinding, because slice reads up to position().
        // Example: position 10 with delete(2, 3) copies bytes 5..9, rewinds to 2, and re-appends,
        // ending at 7. If the range reaches past the data, slice returns null and the data is cut
        // at start; a start past the data leaves it as it is.
        if( length > 0) {

            if( start < 0) {
                start = 0;
            }

            /* 삭제 구간 이후의 데이터를 복제 */
            BaseBuffer block = this.slice( start + length, this.position() - ( start + length));

            /* 위치를 삭제 시작 위치 start로 되돌림 */
            this.setPosition( Math.min( start, this.position()));

            /* 복제한 데이터를 다시 추가 */
            if( block != null) {
                this.append( block);
            }

        }

    }

    @Override
    public void append( BaseBuffer buffer) {

        if( buffer != null) {

            // Takes the source's bytes 0 up to position(). The source's position is not moved.
            int newsize = this.position() + buffer.position();

            int oldsize = this.capacity();

            if (oldsize < newsize) {
                /* 용량이 부족하면 새롭게 할당 */
                this.ensureCapacity(newsize);

            }

            /* 인자 'buffer'에 전달된 데이터를 사본으로 복제 */
            this.buffer.put(buffer.array(), 0, buffer.position());

        }

    }

    @Override
    public void append( BaseBuffer buffer, int start, int length) {

        if( start < 0) {
            start = 0;
        }

        if( buffer != null && length > 0 && start < buffer.position()) {

            int blength = buffer.position() - start;
            blength = blength >= length ? length : blength;

            int newsize = this.position() + blength;

            int oldsize = this.capacity();

            if (oldsize < newsize) {
                /* 용량이 부족하면 새롭게 할당 */
                this.ensureCapacity(newsize);

            }

            /* 인자 'buffer'에 전달된 데이터를 사본으로 복제 */
            this.buffer.put(buffer.array(), start, blength);

        }

    }

    @Override
    public void append( ByteBuffer buffer) {

        if( buffer != null) {

            // For a ByteBuffer source, its position is taken as the data length.
            int newsize = this.position() + buffer.position();

            int oldsize = this.capacity();

            if (oldsize < newsize) {
                /* 용량이 부족하면 새롭게 할당 */
                this.ensureCapacity(newsize);

            }

            /* 인자 'buffer'에 전달된 데이터를 사본으로 복제 */
            this.buffer.put(buffer.array(), 0, buffer.position());

        }

    }

    @Override
    public void append( byte[] buffer) {

        if( buffer != null) {

            int bufferlength = buffer.length;

            int newsize = this.position() + bufferlength;

            int oldsize = this.capacity();

            if (oldsize < newsize) {
                /* 용량이 부족하면 새롭게 할당 */
                this.ensureCapacity(newsize);

            }

            /* 인자 'buffer'에 전달된 데이터를 사본으로 복제 */
            this.buffer.put(buffer, 0, bufferlength);

        }

    }

    @Override
    public BaseBuffer copy() {
        // The copy keeps the same capacity and written bytes, but its mark restarts at 0.
        return new DynamicBuffer( this.buffer, this.capacity());
    }

    @Override
    public void clear() {

        // ByteBuffer.clear only resets position and limit. Old bytes stay in the array but fall
        // outside the data range.
        if (this.buffer != null) {
            this.buffer.clear();
            this.mark = 0;

        } else {
            this.mark = -1;

        }
    }

    /* ************************************************************************************************************** */

    /* public functions of DynamicBuffer */

    /* ************************************************************************************************************** */

    /**
     * 'index'부터 최대 'length' 바이트( position() 까지 )를 복제한 새 블록을 반환.
     * 'length'가 0 이하이거나 'index'가 position() 이상이면 NULL 반환
     * @param index
     * @param length
     * @return
     */
    public BaseBuffer slice(int index, int length) {

        BaseBuffer slice = null;

        if( length > 0) {

            if( index < 0) {
                index = 0;
            }

            if( index < this.position()) {

                int blength = this.position() - index;
                blength = blength >= length ? length : blength;
                // The slice's capacity is exactly its data length. Example: position 10 with
                // slice(7, 5) gives 3 bytes and capacity 3.
                slice = new DynamicBuffer( this.buffer, index, blength, blength);

            }

        }

        return slice;

    }

    /**
     * 'buffer'를 'size'( 최소 position(), 0 이하이면 4096 ) 크기로 재 할당하고
     * 기존 데이터를 새 'buffer'로 복제.
     * @param size
     */
    public void ensureCapacity(int size) {

        if( size <= 0) {
            size = 4096;
        }

        // Capacity never drops below the written data, but it can shrink to it. Example: capacity
        // 4096, position 10 and ensureCapacity(20) give capacity 20. An equal size does not
        // reallocate.
        size = size < this.position() ? this.position() : size;

        if( this.capacity() != size) {

            ByteBuffer buffer = ByteBuffer.allocate( size);

            // After this put the new buffer's position equals the old position(), so the write
            // end is preserved.
            buffer.put( this.buffer.array(), 0, this.position());

            this.buffer = buffer;
        }

    }

}
